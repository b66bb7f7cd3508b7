/*
 * Times a flow: createData starts its clock and recordData stamps each named mark.
 */
package net.talveren.asdk.core.analytics.performance;

public interface IPerformanceManager {
	PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flow);

	void recordData(PerformanceData data, String mark);
}
