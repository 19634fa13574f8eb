/*
 * The app's screens written in Flutter (workout summary, exercise demo and info, the debug home),
 * opened full screen. Each intent names the Flutter route to show and hands its arguments to Dart
 * as one JSON entrypoint argument.
 */
package me.brinelin.calisteniapp.flutter

import android.content.Context
import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import org.json.JSONArray
import org.json.JSONObject

class FullscreenFlutterActivity : FlutterActivity() {

    companion object {
        private fun intent(context: Context, route: String, arguments: JSONObject? = null): Intent =
            NewEngineIntentBuilder(FullscreenFlutterActivity::class.java)
                .initialRoute(route)
                .dartEntrypointArgs(arguments?.let { listOf(it.toString()) })
                .build(context)

        /** The Flutter home, reached from the settings' debug entry. */
        fun newIntent(context: Context): Intent = intent(context, "/")

        /** The summary of a finished workout: its time in seconds and one id per repetition done. */
        fun workoutFinishedIntent(
            userId: String,
            routineId: String,
            routineDetails: JSONObject,
            timeSpent: Long,
            exerciseIds: List<String>,
            context: Context
        ): Intent = intent(
            context, "/workoutFinished", JSONObject()
                .put("userId", userId)
                .put("routineId", routineId)
                .put("routine", routineDetails)
                .put("timeSpent", timeSpent)
                .put("exerciseIds", JSONArray(exerciseIds))
        )

        /** The demo of an exercise, or of each exercise of a circuit ("a,b"). */
        fun exerciseDemoIntent(reference: String, context: Context): Intent =
            intent(context, "/exerciseDemo", JSONObject().put("exercises", JSONArray(reference.split(","))))

        /** The details of one exercise. */
        fun exerciseInfoIntent(reference: String, context: Context): Intent =
            intent(context, "/exerciseInfo", JSONObject().put("exercise", reference))

        /** The exercise screen of one exercise of a list. */
        fun createExerciseIntent(reference: String, context: Context): Intent =
            intent(context, "/exercise", JSONObject().put("exercise", reference))
    }
}
