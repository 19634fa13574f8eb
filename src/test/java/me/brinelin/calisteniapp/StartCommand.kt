// The start command (see README): runs the app under Robolectric as a device would. Launches an
// activity (-Dactivity, default the launcher) with string extras (-Dextras="k=v;k2=v2"), performs
// -Dsteps ("click:id;type:id=text;menu:id;back", in order; click also takes a button's text),
// follows the activities it opens, then prints the activity in front and every visible text
// (dialogs and toasts too) and writes a PNG.
package me.brinelin.calisteniapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCommand {
    private val out = StringBuilder()
    private val stack = ArrayDeque<Pair<Activity, Intent>>()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity").orEmpty()
        val intent = if (name.isEmpty()) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        System.getProperty("extras").orEmpty().split(';').filter { '=' in it }
            .forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        open(intent)
        for (step in System.getProperty("steps").orEmpty().split(';').filter { it.isNotBlank() }) {
            val top = stack.last().first
            val kind = step.substringBefore(':')
            val arg = step.substringAfter(':')
            // "name" is an id of the app, "android:name" one of the framework (a dialog's button1).
            fun idOf(name: String) = app.resources.getIdentifier(name.substringAfter(':'), "id",
                if (':' in name) name.substringBefore(':') else app.packageName)
            // A name that is no id is looked up as a view's text (the home screen's buttons).
            fun view(id: String): View = (if (idOf(id) != 0) top.findViewById(idOf(id)) else withText(top.window.decorView, id))
                ?: ShadowDialog.getShownDialogs().filter { it.isShowing }.firstNotNullOfOrNull { it.findViewById<View>(idOf(id)) }
                ?: error("no view $id on ${top.javaClass.simpleName}")
            out.append("> $step\n")
            when (kind) {
                "click" -> view(arg).performClick()
                "type" -> (view(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
                "menu" -> shadowOf(top).clickMenuItem(idOf(arg))
                "back" -> top.onBackPressed()
                else -> error("unknown step $step")
            }
            settle()
        }
        report()
    }

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        stack.addLast(Robolectric.buildActivity(cls, intent).setup().get() to intent)
        settle()
    }

    // Idles the main thread, follows activities that were started and drops those that finished,
    // handing their result back to the one below.
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        val top = stack.lastOrNull()?.first ?: return
        val next = shadowOf(top).nextStartedActivity
        if (next != null) {
            if (next.component != null) open(next) else out.append("started intent: $next\n")
        }
        while (stack.size > 1 && stack.last().first.isFinishing) {
            val (done, intent) = stack.removeLast()
            shadowOf(stack.last().first).receiveResult(intent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
            settle()
        }
    }

    private fun withText(view: View, text: String): View? =
        if (view is TextView && view.text.toString() == text) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { withText(group.getChildAt(it), text) } }

    private fun texts(view: View, into: MutableList<String>) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), into)
    }

    private fun report() {
        val top = stack.last().first
        out.append("activity: ${top.javaClass.name}${if (top.isFinishing) " (finishing)" else ""}\n")
        val lines = mutableListOf<String>()
        texts(top.window.decorView, lines)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { lines.add("[dialog]"); texts(it.window!!.decorView, lines) }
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
