package net.talveren.asdk.core.analytics.performance;

public class PerformanceIndexMap {
	/** The flows whose marks are timed. */
	public enum PerformanceFlowIndex {
		/**
		 * Constant names appear in the log lines.
		 */
		LOGIN, PAYMENT_DEPOSIT_IAB, PAYMENT_HISTORY
	}
}
