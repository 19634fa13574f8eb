/*
 * Holds a workout snapshot on the watch that can be serialized, and decides from it which remote
 * actions are allowed. Each new snapshot comes from transition, which carries the session id
 * forward, raises revision only on a meaningful change and turns a stopped state with no session
 * into idle. isActionAllowed and hasOtherSession only read the snapshot.
 */
package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.Serializable

@Serializable
data class WorkoutState(
    val version: Int = 1,
    val sessionId: String = "",
    val revision: Long = 0,
    val state: String = "idle",
    val information: WorkoutInformation = WorkoutInformation(),
    val sentAt: Long = 0L,
    val available: Boolean = true,
) {
    /**
     * Both stop and endAndDiscard count as stopped, which blocks every action and clears
     * hasSession.
     */
    val isStopped: Boolean
        get() = state == "stop" ||
            state == "endAndDiscard"

    val hasSession: Boolean
        get() = !isStopped &&
            state !in listOf("idle", "start")

    fun transition(
        status: String,
        information: WorkoutInformation,
        sentAt: Long,
    ): WorkoutState {
        // The health context's session id wins when present; otherwise start clears the id and any
        // other status keeps the current one.
        val nextSessionId = information.healthContext?.sessionId
            ?: if (status == "start") "" else sessionId
        // Revision stays the same only when status, session, step, screen and feedback flag all
        // match; for example, revision 4 with only the screen changed becomes 5.
        val increment = if (
            status == state &&
            nextSessionId == sessionId &&
            information.currentStep == this.information.currentStep &&
            information.screen == this.information.screen &&
            information.isSmartRoutineFeedbackIncomplete ==
            this.information.isSmartRoutineFeedbackIncomplete
        ) 0 else 1
        return WorkoutState(
            sessionId = nextSessionId,
            revision = revision + increment,
            state = status,
            information = information,
            sentAt = sentAt,
            available = true,
        ).let {
            // A stopped state without a known session falls back to idle
            if (it.isStopped && nextSessionId.isEmpty()) it.copy(state = "idle") else it
        }
    }

    fun isActionAllowed(action: String): Boolean {
        // Unavailable, stopped, idle, start and finalizing snapshots reject every action before
        // the per-action checks run.
        if (!available || isStopped) return false
        if (state in listOf("idle", "start")) return false
        if (state == "finalizing") return false

        return when (action) {
            "pause" -> state != "pause" &&
                state != "segmentTransition"

            "resume" -> state == "pause"

            "addRestTime",
            "subtractRestTime",
            -> state == "rest"

            "next",
            "previous",
            -> state != "pause" &&
                state != "segmentTransition" &&
                !information.isSmartRoutineFeedbackIncomplete

            "logSmartAssistantEffort" ->
                information.isSmartRoutineFeedbackIncomplete

            "endAndSave" ->
                information.screen != "warmUp"

            "endAndDiscard" -> true
            "skipSegment" -> canManageSegment
            "finishSegment" -> canManageSegment
            "continueToNextSegment" ->
                state == "segmentTransition"
            else -> false
        }
    }

    /**
     * True only for an active session with a known id whose id differs from the incoming one,
     * which includes a null incoming id.
     */
    fun hasOtherSession(incomingSessionId: String?): Boolean {
        return hasSession &&
            sessionId.isNotEmpty() &&
            sessionId != incomingSessionId
    }

    // Segment actions apply outside the main segment or while warming up
    private val canManageSegment: Boolean
        get() = !(information.screen == "main" &&
            state != "warmUp") &&
            state != "segmentTransition"
}
