package net.talveren.asdk.core.analytics.performance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One timed flow: when it began and the time of each mark since then, in milliseconds.
 */
public class PerformanceData {
	final PerformanceIndexMap.PerformanceFlowIndex mFlow;
	/**
	 * Wall-clock time, so a clock change during the flow skews the marks.
	 */
	final long mStart = System.currentTimeMillis();
	/**
	 * Insertion order; re-putting a mark keeps its first position.
	 */
	final Map<String, Long> mMarks = new LinkedHashMap<String, Long>();

	PerformanceData(PerformanceIndexMap.PerformanceFlowIndex flow) {
		mFlow = flow;
	}
}
