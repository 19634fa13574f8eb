// Shows markdown text (a string or a raw resource) in a TextView, in the colour given.
package utils

import android.text.Html
import android.widget.TextView
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

object MarkdownRenderer {
    private val parser = Parser.builder().build()
    private val renderer = HtmlRenderer.builder().build()

    fun render(markdown: String, textView: TextView, color: Int) {
        val html = renderer.render(parser.parse(markdown))
        textView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).trimEnd()
        textView.setTextColor(color)
    }

    fun render(rawRes: Int, textView: TextView, color: Int) {
        val markdown = textView.resources.openRawResource(rawRes).bufferedReader().use { it.readText() }
        render(markdown, textView, color)
    }
}
