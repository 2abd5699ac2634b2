package math.fraction;

/**
 * The fraction x/y, as RationalApproximation builds and returns it.
 */
public final class SdkNameUtil {
	public final int x;
	public final int y;

	public SdkNameUtil(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** x/y in lowest terms. */
	public static SdkNameUtil of(long x, long y) {
		long a = Math.abs(x), b = Math.abs(y);
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		if (a > 1) {
			x /= a;
			y /= a;
		}
		return new SdkNameUtil((int) x, (int) y);
	}

	public double doubleValue() {
		return (double) x / y;
	}

	public SdkNameUtil negate() {
		return new SdkNameUtil(-x, y);
	}

	@Override
	public String toString() {
		return x + "/" + y;
	}
}
