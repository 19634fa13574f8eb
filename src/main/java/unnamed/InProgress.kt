/*
 * Progress state holding the latest event; equality and hash depend only on that event, and the
 * text always reports direction -1.
 */
package unnamed

class InProgress(val latestEvent: LatestEvent) : ProgressState() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The javaClass check means a subclass instance never equals an InProgress.
        if (other == null || javaClass != other.javaClass) return false
        other as InProgress
        return latestEvent == other.latestEvent
    }

    // The direction is always -1
    override fun hashCode(): Int = latestEvent.hashCode() - 31

    override fun toString(): String = "InProgress(latestEvent=$latestEvent, direction=-1)"
}
