/*
 * Gives random ints in an inclusive range through a swappable static RandomSource: the default
 * uses java.util.Random, setFakeRandom pins a fixed value, and reset restores the default.
 */
package oracle.rat.tfa.tnt.util;

import java.util.Random;

public class RandomNumberFactory {

	private static final RandomSource defaultSrc = new RandomSource() {
		private Random random = new Random();
		
		public int randomInt(int start, int end) {
			if (start > end) throw new IllegalArgumentException("Bad range, start must not be more than end.");
			// Computed in long so the full int span, 2^32 values, cannot overflow; for 3..5 range
			// is 3.
			long range = end - (long) (start) + 1;
			// compute a fraction of the range, 0 <= frac < range
			long fraction = (long) (range * random.nextDouble());
			// With range 3 the fraction is 0, 1 or 2, giving 3, 4 or 5.
			return (int) (fraction + start);
		}
	};
	
	private static RandomSource source = null;
	
	public static int randomInt(int start, int end) {
		return getRandomSource().randomInt(start, end);
	}
	
	public static void reset() {
		setRandomSource(null);
	}
	
	public static void setFakeRandom(final int fakeInt) {
		setRandomSource(new RandomSource() {
			public int randomInt(int start, int end) {
				// Ignores start and end, so the value may lie outside the requested range.
				return fakeInt;
			}
		});
	}
	
	public static void setRandomSource(RandomSource aSource) {
		source = aSource;
	}
	
	private static RandomSource getRandomSource() {
		return (source != null) ? source : defaultSrc;
	}
}
