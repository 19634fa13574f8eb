// The start command (see README): runs the app under Robolectric as a device would. Launches an
// activity (-Dactivity, default the launcher) with string extras (-Dextras="k=v;k2=v2"), performs
// -Dsteps ("click:id;type:id=text;menu:id;back;wait:seconds;longclick:id;select:id=text", in order;
// click also takes a view's text, and id#N or text#N the N-th match), follows the activities it
// opens and closes through their lifecycles, then prints the activity in front and every visible
// text (its dialogs and toasts too) and writes a PNG.
package me.brinelin.calisteniapp

import android.app.Activity
import android.app.Dialog
import android.app.Instrumentation
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    private val out = StringBuilder()
    private val stack = ArrayDeque<Pair<ActivityController<out Activity>, Intent>>()
    private val started = ArrayDeque<Intent>()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity").orEmpty()
        val intent = if (name.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }
            .forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        // The app's sounds play as on a device. Robolectric's media player names a sound opened as a
        // file descriptor (as the workout's are) by that opening, so it is told each source is playable.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // Every activity start passes the instrumentation's monitors, startActivities (TaskStackBuilder) too.
        InstrumentationRegistry.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? = null.also { started.addLast(intent) }
        })
        open(intent)
        for (step in System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }) {
            val top = stack.last().first.get()
            val kind = step.substringBefore(':')
            val arg = step.substringAfter(':')
            // "name" is an id of the app, "android:name" one of the framework (a dialog's button1);
            // digits are a text (a challenge day), not an id.
            fun idOf(name: String) = if (name.all { it.isDigit() }) 0 else app.resources.getIdentifier(name.substringAfter(':'), "id",
                if (':' in name) name.substringBefore(':') else app.packageName)
            // A name that is no id is looked up as a view's text (the home screen's buttons); "#N"
            // takes the N-th visible match, on the screen, then in its dialogs.
            fun view(name: String): View {
                val key = name.substringBefore('#')
                val id = idOf(key)
                return (listOf(top.window.decorView) + dialogs(top).map { it.window!!.decorView })
                    .flatMap { views(it) { v -> v.isShown && if (id != 0) v.id == id else v is TextView && v.text.toString() == key } }
                    .getOrNull(name.substringAfter('#', "1").toInt() - 1) ?: error("no view $name on ${top.javaClass.simpleName}")
            }
            // A finger hits the nearest clickable view holding the one found (a list row); a disabled one does nothing.
            fun touched(name: String) = generateSequence(view(name)) { it.parent as? View }.firstOrNull { it.isClickable }?.takeIf { it.isEnabled }
            out.append("> $step\n")
            when (kind) {
                "click" -> touched(arg)?.performClick()
                "longclick" -> view(arg).takeIf { it.isEnabled }?.performLongClick()
                "type" -> (view(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
                "select" -> (view(arg.substringBefore('=')) as Spinner).let { spinner ->
                    spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString() == arg.substringAfter('=') })
                }
                "menu" -> shadowOf(top).clickMenuItem(idOf(arg))
                "back" -> top.onBackPressed()
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(arg.toLong()))
                else -> error("unknown step $step")
            }
            settle()
        }
        report()
    }

    // Opens an activity over the one in front, which is paused and then stopped, as on a device.
    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val below = stack.lastOrNull()?.first?.pause()
        stack.addLast(Robolectric.buildActivity(cls, intent).setup() to intent)
        below?.stop()
        settle()
    }

    // Idles the main thread, follows activities that were started (startActivities too) and drops
    // those that finished: the one below the finished front one gets its result and is resumed.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val next = started.removeFirstOrNull()
        if (next != null) {
            if (next.component != null) open(next) else out.append("started intent: $next\n")
            return settle()
        }
        val i = stack.indexOfLast { it.first.get().isFinishing }
        if (stack.size > 1 && i >= 0) {
            val (done, intent) = stack.removeAt(i)
            if (i == stack.size) {
                val below = stack.last().first
                done.pause()
                shadowOf(below.get()).receiveResult(intent, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent)
                below.restart().resume()
                done.stop()
            }
            done.destroy()
            settle()
        }
    }

    // The dialogs shown by this activity.
    private fun dialogs(activity: Activity): List<Dialog> = ShadowDialog.getShownDialogs()
        .filter { dialog -> dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity } }

    private fun views(view: View, match: (View) -> Boolean): List<View> =
        listOfNotNull(view.takeIf(match)) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), match) } } ?: emptyList())

    private fun texts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
    }

    private fun report() {
        val top = stack.last().first.get()
        out.append("activity: ${top.javaClass.name}${if (top.isFinishing) " (finishing)" else ""}\n")
        val lines = mutableListOf<String>()
        texts(top.window.decorView, lines)
        dialogs(top).forEach { lines.add("[dialog]"); texts(it.window!!.decorView, lines) }
        ShadowToast.getTextOfLatestToast()?.let { lines.add("[toast] $it") }
        lines.forEach { out.append(it).append('\n') }
        val root = top.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("png") ?: "target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out.append("png: ${png.absolutePath}\n")
        print(out)
        File("target/start.txt").writeText(out.toString())
    }
}
