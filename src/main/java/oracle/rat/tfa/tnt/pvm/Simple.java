/*
 * An immutable holder for one string, possibly null, that SimpleMapper builds from a row's first
 * column.
 */
package oracle.rat.tfa.tnt.pvm;

/**
 * One value of a query row.
 */
public class Simple
{
  private String value;

  public Simple(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return this.value;
  }
}
