// Colour lookups shared by the screens and custom views: resources, a level's colour, a named
// colour, and the rounded backgrounds and text tints built from them.
package utils

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.brinelin.calisteniapp.R

object ColorHelper {
    fun getColor(colorRes: Int, context: Context): Int = ContextCompat.getColor(context, colorRes)

    /** Beginner lime, intermediate orange, advanced red (English or Spanish level names); else grey. */
    fun levelColor(level: String?, context: Context): Int {
        val name = level.orEmpty().lowercase()
        val colorRes = when {
            name.startsWith("begin") || name.startsWith("princip") -> R.color.flatLime
            name.startsWith("inter") -> R.color.flatOrange
            name.startsWith("advan") || name.startsWith("avanz") -> R.color.flatRed
            else -> R.color.white70
        }
        return getColor(colorRes, context)
    }

    /** The colour resource of that name (a program's colour name or a category), else the fallback (grey). */
    fun colorFor(colorName: String?, context: Context, fallback: Int = R.color.white70): Int {
        val id = colorName?.let { context.resources.getIdentifier(it.lowercase(), "color", context.packageName) } ?: 0
        return getColor(if (id != 0) id else fallback, context)
    }

    fun buttonBackground(level: String?, context: Context): Drawable = rounded(levelColor(level, context), null, context)

    /** A list of categories such as "cardio,hiit" takes its first category's colour; one with no colour of its own, category_other. */
    fun getBackground(category: String?, context: Context): Drawable =
        rounded(colorFor(category?.substringBefore(",")?.trim(), context, R.color.category_other), null, context)

    fun borderDrawable(colorName: String?, context: Context): Drawable = rounded(Color.TRANSPARENT, colorFor(colorName, context), context)

    fun filledBorderDrawable(colorName: String?, context: Context): Drawable =
        colorFor(colorName, context).let { rounded(it, it, context) }

    fun applyColor(textView: TextView, color: Int) {
        textView.setTextColor(color)
    }

    /** The colour with its alpha set to a fraction (0..1) of full opacity. */
    fun withAlpha(color: Int, fraction: Float): Int =
        Color.argb((fraction.coerceIn(0f, 1f) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /** Paints the text with a left-to-right gradient through the colours. */
    fun setGradient(textView: TextView, colors: IntArray) {
        val width = textView.paint.measureText(textView.text.toString())
        textView.paint.shader = LinearGradient(0f, 0f, width, textView.textSize, colors, null, Shader.TileMode.CLAMP)
        textView.invalidate()
    }

    private fun rounded(fill: Int, stroke: Int?, context: Context) = GradientDrawable().apply {
        val density = context.resources.displayMetrics.density
        cornerRadius = 8 * density
        setColor(fill)
        stroke?.let { setStroke((2 * density).toInt(), it) }
    }
}
