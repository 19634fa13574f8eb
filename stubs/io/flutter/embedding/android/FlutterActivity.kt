// Stand-in for Flutter's FlutterActivity: no Flutter engine runs here (it is a host), so the
// activity shows, as plain text, the initial route and the Dart entrypoint arguments its intent
// was built with by NewEngineIntentBuilder.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

open class FlutterActivity : Activity() {

    open class NewEngineIntentBuilder(private val activityClass: Class<out FlutterActivity>) {
        private var initialRoute = "/"
        private var dartEntrypointArgs: List<String>? = null

        fun initialRoute(initialRoute: String): NewEngineIntentBuilder = apply { this.initialRoute = initialRoute }

        fun dartEntrypointArgs(dartEntrypointArgs: List<String>?): NewEngineIntentBuilder =
            apply { this.dartEntrypointArgs = dartEntrypointArgs }

        fun build(context: Context): Intent = Intent(context, activityClass)
            .putExtra(EXTRA_INITIAL_ROUTE, initialRoute)
            .putStringArrayListExtra(EXTRA_DART_ENTRYPOINT_ARGS, dartEntrypointArgs?.let { ArrayList(it) })
    }

    open fun getInitialRoute(): String = intent.getStringExtra(EXTRA_INITIAL_ROUTE) ?: "/"

    open fun getDartEntrypointArgs(): List<String>? = intent.getStringArrayListExtra(EXTRA_DART_ENTRYPOINT_ARGS)

    /**
     * Lists the route and arguments as text views; Flutter's activity would instead start an
     * engine and draw the Dart UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).apply { text = "Flutter route: ${getInitialRoute()}" })
        getDartEntrypointArgs()?.forEach { arg -> layout.addView(TextView(this).apply { text = arg }) }
        setContentView(layout)
    }

    companion object {
        const val EXTRA_INITIAL_ROUTE = "route"
        const val EXTRA_DART_ENTRYPOINT_ARGS = "dart_entrypoint_args"
    }
}
