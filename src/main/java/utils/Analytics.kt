// Product analytics: events and the signed-in user, logged to Android's log.
package utils

import android.content.Context
import android.util.Log

/**
 * Each constant carries the event name that logEvent writes to the log.
 */
enum class AnalyticsEvent(val eventName: String) {
    ContentView("select_content"),
    SharedContent("share"),
    UserLogin("login"),
    UserSignUp("sign_up"),
    ProUnlockIntention("pro_unlock_intention"),
    ProContentStarted("pro_content_started"),
    ProgramPaused("program_paused"),
    JoinedChallenge("joined_challenge"),
    FavoriteSessionSaved("favorite_session_saved"),
    SmartProgressReset("smart_progress_reset"),
    NewCustomRoutineIntention("new_custom_routine_intention"),
    CustomRoutineCreated("custom_routine_created"),
    SubscribeIntention("subscribe_intention")
}

/**
 * These names replace the enum keys in the parameter map that logEvent logs.
 */
enum class AnalyticsParam(val paramName: String) {
    SubjectId("item_id"),
    ContentType("content_type"),
    ProUnlockIntentionSource("source"),
    SubscriptionPeriodInMonths("period_months"),
    SubscriptionOfferingId("offering_id")
}

object Analytics {
    private const val TAG = "Analytics"

    /**
     * Logs the event name, then the parameters keyed by their names. For example, SharedContent
     * with SubjectId to 42 gives "share {item_id=42}".
     */
    fun logEvent(context: Context, event: AnalyticsEvent, params: Map<AnalyticsParam, Any?> = emptyMap()) {
        Log.i(TAG, "${event.eventName} ${params.mapKeys { it.key.paramName }}")
    }

    fun setUserId(context: Context, uid: String?) {
        Log.i(TAG, "user $uid")
    }

    /**
     * Clears the user by logging "user null".
     */
    fun onLogout(context: Context) {
        setUserId(context, null)
    }
}
