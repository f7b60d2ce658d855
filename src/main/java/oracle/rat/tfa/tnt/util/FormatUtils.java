/*
 * Right-aligns numbers for text reports by formatting them and padding on the left; text wider
 * than width comes back unpadded.
 */
package oracle.rat.tfa.tnt.util;

import java.text.DecimalFormat;

public class FormatUtils {

	/**
	 * 1234 in width 8 gives "   1,234".
	 */
	public static String getIndentedCommaInt(int value, int width) {
		return org.apache.commons.lang.StringUtils.leftPad(new DecimalFormat("#,##0").format(value), width);
	}

	/**
	 * The part as a percentage of the total with one decimal, right-aligned in width: 1 of 8 in
	 * width 7 gives "  12.5%". A zero total gives 0.0%.
	 */
	public static String getIndentedPercent(int part, int total, int width) {
		// Multiplying by 100.0 makes the arithmetic double, so a large part cannot overflow int; 1
		// of 3 gives 33.333..., printed "33.3%".
		double percent = (total == 0) ? 0 : (part * 100.0) / total;
		return org.apache.commons.lang.StringUtils.leftPad(new DecimalFormat("0.0").format(percent) + "%", width);
	}
}
