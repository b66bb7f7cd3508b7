package net.talveren.asdk.core.analytics.performance;

import net.talveren.asdk.core.GLog;

/**
 * Records each mark with its time since createData, and logs it.
 */
public class PerformanceManager implements IPerformanceManager {
	private static final String TAG = PerformanceManager.class.getSimpleName();

	@Override
	public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flow) {
		return new PerformanceData(flow);
	}

	@Override
	public void recordData(PerformanceData data, String mark) {
		// Each mark is measured from the flow's start, not from the previous mark.
		long elapsed = System.currentTimeMillis() - data.mStart;
		// Recording a mark name again overwrites its time but keeps its first position, because
		// the map is a LinkedHashMap.
		data.mMarks.put(mark, elapsed);
		GLog.d(TAG, data.mFlow + " " + mark + ": " + elapsed + " ms");
	}
}
