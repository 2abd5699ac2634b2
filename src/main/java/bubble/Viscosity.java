/*
 * Pairs each viscosity level with a string resource for its summary and a multiplier factor, from
 * 0.5 for HIGH up to 1.5 for LOW.
 */
package bubble;

import org.dalvero.zipperplus.R;

public enum Viscosity {
	HIGH(R.string.bubble_viscosity_high_summary, 0.5), MEDIUM(R.string.bubble_viscosity_medium_summary, 1), LOW(R.string.bubble_viscosity_low_summary, 1.5);

	private int summaryRes;
	private double factor;

	Viscosity(int summaryRes, double factor) {
		this.summaryRes = summaryRes;
		this.factor = factor;
	}

	public double getFactor() {
		return factor;
	}

	public int getSummaryRes() {
		return summaryRes;
	}
}
