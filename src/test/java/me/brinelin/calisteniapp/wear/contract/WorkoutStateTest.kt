/*
 * Checks WorkoutState as plain data, without Android: transition sets the state and session from
 * the workout information and raises revision only on a real change, and isActionAllowed decides
 * which watch actions each state accepts. Expected action lists follow the order of the candidate
 * list, since they come from filtering it.
 */
package me.brinelin.calisteniapp.wear.contract

import org.junit.Assert.assertEquals
import org.junit.Test

class WorkoutStateTest {
    private val info = WorkoutInformation(healthContext = HealthContext("s1", "r1"), screen = "main")

    @Test
    fun revisionGoesUpOnlyWhenSomethingChanges() {
        val rest = WorkoutState().transition("rest", info, sentAt = 1)
        // The session id comes from the information's health context, and the first change sets
        // revision to 1.
        assertEquals("s1" to 1L, rest.sessionId to rest.revision)
        // Same state and information with a later sentAt keeps revision 1; a new state, or changed
        // information such as another screen, raises it to 2.
        assertEquals(1L, rest.transition("rest", info, sentAt = 2).revision)
        assertEquals(2L, rest.transition("pause", info, sentAt = 2).revision)
        assertEquals(2L, rest.transition("rest", info.copy(screen = "warmUp"), sentAt = 2).revision)
    }

    @Test
    fun stopWithoutSessionTurnsIdle() {
        // A stop with no session turns idle; with a session it stays stop.
        assertEquals("idle", WorkoutState().transition("stop", WorkoutInformation(), sentAt = 1).state)
        assertEquals("stop", WorkoutState().transition("stop", info, sentAt = 1).state)
    }

    @Test
    fun actionsAllowedPerState() {
        // other is never allowed in any case below.
        val actions = listOf("pause", "resume", "addRestTime", "subtractRestTime", "next", "previous",
            "logSmartAssistantEffort", "endAndSave", "endAndDiscard", "skipSegment", "finishSegment",
            "continueToNextSegment", "other")
        fun allowed(state: WorkoutState) = actions.filter(state::isActionAllowed)
        val rest = WorkoutState(sessionId = "s1", state = "rest", information = info)

        // Rest allows pausing, rest-time changes, moving between exercises and both ends.
        assertEquals(listOf("pause", "addRestTime", "subtractRestTime", "next", "previous", "endAndSave", "endAndDiscard"), allowed(rest))
        // Pause allows only resume and the two ends.
        assertEquals(listOf("resume", "endAndSave", "endAndDiscard"), allowed(rest.copy(state = "pause")))
        assertEquals(listOf("endAndSave", "endAndDiscard", "continueToNextSegment"), allowed(rest.copy(state = "segmentTransition")))
        // Incomplete smart-routine feedback swaps next and previous for logSmartAssistantEffort.
        assertEquals(listOf("pause", "addRestTime", "subtractRestTime", "logSmartAssistantEffort", "endAndSave", "endAndDiscard"),
            allowed(rest.copy(information = info.copy(isSmartRoutineFeedbackIncomplete = true))))
        // An exercise on the warm-up screen drops endAndSave and rest-time changes and adds the
        // segment actions.
        assertEquals(listOf("pause", "next", "previous", "endAndDiscard", "skipSegment", "finishSegment"),
            allowed(rest.copy(state = "exercise", information = info.copy(screen = "warmUp"))))
        // Idle, finalizing, stop and an unavailable state allow nothing.
        for (state in listOf(rest.copy(state = "idle"), rest.copy(state = "finalizing"), rest.copy(state = "stop"), rest.copy(available = false))) {
            assertEquals(emptyList<String>(), allowed(state))
        }
    }
}
