package oracle.rat.tfa.tnt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gathers statistics into one StatisticalSummary per statistic name.
 */
public class StatisticalTotals {

  private Map totals = new HashMap();

  public StatisticalTotals(ArrayList statistics) {
    for (int i = 0; i < statistics.size(); i++) {
      Statistic statistic = (Statistic) statistics.get(i);
      StatisticalSummary summary = (StatisticalSummary) totals.get(statistic.getName());
      if (summary == null) {
        summary = new StatisticalSummary(statistic.getName());
        totals.put(statistic.getName(), summary);
      }
      summary.addStatistic(statistic);
    }
  }

  /**
   * @return statistic name to its StatisticalSummary
   */
  public Map getTotals() {
    return totals;
  }
}
