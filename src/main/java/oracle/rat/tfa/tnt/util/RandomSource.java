/*
 * Supplies random integers within an inclusive range, behind an interface.
 */
package oracle.rat.tfa.tnt.util;

public interface RandomSource {

	/**
	 * @return a number from start to end, both included.
	 */
	public int randomInt(int start, int end);
}
