/*
 * Holds the inputs of an aggregate query: data types, time range, period and grouping.
 * Construction rejects a period finer than whole minutes when the range's c is set, and equality
 * and hashing use all four fields.
 */
package unnamed

import java.time.Duration

class AggregateRequest(
    val dataTypes: Set<*>,
    val timeRange: oe7,
    val period: Duration,
    val groupBy: Set<*>
) {
    
    init {
        if (timeRange.c != null) {
            // Truncating to minutes and comparing catches any sub-minute part: 90 seconds becomes
            // 1 minute, the two differ, and require throws IllegalArgumentException.
            require(period == Duration.ofMinutes(period.toMinutes())) {
                "Either set Duration with at least MINUTE units or use AggregateGroupByPeriodRequest"
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AggregateRequest
        return dataTypes == other.dataTypes && timeRange == other.timeRange &&
            period == other.period && groupBy == other.groupBy
    }

    override fun hashCode(): Int {
        var result = dataTypes.hashCode()
        result = 31 * result + timeRange.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + groupBy.hashCode()
        return result
    }
}
