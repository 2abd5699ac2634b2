/*
 * Finds a fraction close to a double. It places the absolute value between two simple fractions,
 * then repeatedly takes their mediant and replaces the bound on the same side, keeping the
 * candidate with the smallest error. Candidate pairs a fraction with its absolute error. The sign
 * is removed first and restored at the end.
 */
package math.fraction;

public abstract class RationalApproximation extends Number {

	private static class Candidate {
		public final SdkNameUtil fraction;
		public final double error;

		private Candidate(SdkNameUtil fraction, double error) {
			this.fraction = fraction;
			this.error = error;
		}

		public static final Candidate of(SdkNameUtil fraction, double d) {
			return new Candidate(fraction, Math.abs(fraction.doubleValue() - d));
		}

		@Override
		public String toString() {
			return this.fraction.toString();
		}
	}

	public static final SdkNameUtil approximate(double d) {
		// Values of 2147483647 or more in size become that integer over 1.
		if (d >= 2147483647.0D)
			return new SdkNameUtil(2147483647, 1);
		if (d <= -2147483647.0D) {
			return new SdkNameUtil(-2147483647, 1);
		}
		int i = 0;

		if (d < 0.0D) {
			d = Math.abs(d);
			i = 1;
		}

		if (d == 0.0D) {
			return new SdkNameUtil(0, 1);
		}
		SdkNameUtil lower;
		SdkNameUtil upper;
		if (d >= 1.0D) {
			int j = (int) d;

			if (j < d) {
				lower = new SdkNameUtil(j, 1);
				upper = new SdkNameUtil(j + 1, 1);
			} else {
				lower = new SdkNameUtil(j - 1, 1);
				upper = new SdkNameUtil(j, 1);
			}
		} else {
			// Example: d of 0.3 gives j = 3. 1/3 is not below 0.3, so the bounds are 1/4 and 1/3,
			// and best starts at 1/3.
			int j = (int) (1.0D / d);

			if (1.0D / j < d) {
				lower = new SdkNameUtil(1, j);
				upper = new SdkNameUtil(1, j - 1);
			} else {
				lower = new SdkNameUtil(1, j + 1);
				upper = new SdkNameUtil(1, j);
			}
		}

		Candidate low = Candidate.of(lower, d);
		Candidate high = Candidate.of(upper, d);
		Candidate best;

		if (low.error < high.error) {
			best = low;
		} else {
			best = high;
		}
		// Narrow the bracketing fractions with their mediant until close enough
		for (int k = 0; (best.error > 1.0E-08D) && (k < 100); k++) {
			SdkNameUtil mediant = SdkNameUtil.of((long) low.fraction.x + high.fraction.x,
					(long) low.fraction.y + high.fraction.y);

			Candidate candidate = Candidate.of(mediant, d);

			if (d < mediant.doubleValue()) {
				if (high.error <= candidate.error)
					break;
				high = candidate;
			} else {
				if (low.error <= candidate.error)
					break;
				low = candidate;
			}

			if (candidate.error < best.error) {
				best = candidate;
			}

		}

		if (i != 0)
			return best.fraction.negate();
		return best.fraction;
	}
}
