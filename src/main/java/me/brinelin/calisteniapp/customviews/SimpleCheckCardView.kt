/*
 * Vertical card inflated from simple_check_card_view that shows a capitalised title and subtitle
 * from XML attributes and a checked state. The checked state is shown by a background drawable and
 * an icon's visibility. init reads the attributes once, applies the initial state and keeps the
 * checked drawable. setChecked later switches between a copy of that drawable and the flat black
 * colour. Every child lookup goes through findCachedViewById.
 */
package me.brinelin.calisteniapp.customviews

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import utils.DrawableHelper
import utils.ColorHelper
import me.brinelin.calisteniapp.R
import si.ViewIds
import java.util.Locale

class SimpleCheckCardView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
): LinearLayout(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Maps a view id to a found child; only non-null results are stored, so a missing id is
     * searched again on each call.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Assigned only when attributes are supplied; setChecked copies it for the checked background.
     */
    private var checkedDrawable: Drawable? = null
    private var checked: Boolean = false
    
    init {
        LayoutInflater.from(context).inflate(R.layout.simple_check_card_view, this, true)
        orientation = VERTICAL
        if (attrs != null) {
            // The first character is title-cased in the default locale, so "push ups" becomes
            // "Push ups".
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleCheckCardView, 0, 0)
            (findCachedViewById(ViewIds.title) as TextView).text = resources.getText(typedArray.getResourceId(R.styleable.SimpleCheckCardView_cardTitle, R.string.default_value)).toString().replaceFirstChar { it.titlecase(Locale.getDefault()) }
            (findCachedViewById(ViewIds.subtitle) as TextView).text = resources.getText(typedArray.getResourceId(R.styleable.SimpleCheckCardView_cardSubtitle, R.string.default_value)).toString().replaceFirstChar { it.titlecase(Locale.getDefault()) }
            val isChecked = typedArray.getBoolean(R.styleable.SimpleCheckCardView_cardChecked, false)
            val checkedBackground = DrawableHelper.getDrawable(context, typedArray.getResourceId(R.styleable.SimpleCheckCardView_cardTickDrawable, R.drawable.gradient_flat_black_to_clear))
            // When checked, the icon gets a mutated copy from constantState, so its state is
            // separate from the background drawable. When unchecked, the icon holds the drawable
            // but stays hidden.
            if (isChecked) {
                (findCachedViewById(ViewIds.checkBackground) as FrameLayout).background = checkedBackground
                (findCachedViewById(ViewIds.checkIcon) as FrameLayout).background = checkedBackground?.constantState?.newDrawable()?.mutate()
                (findCachedViewById(ViewIds.checkIcon) as FrameLayout).visibility = VISIBLE
            } else {
                (findCachedViewById(ViewIds.checkBackground) as FrameLayout).setBackgroundColor(ColorHelper.getColor(R.color.flatBlackBackground, context))
                (findCachedViewById(ViewIds.checkIcon) as FrameLayout).background = checkedBackground
                (findCachedViewById(ViewIds.checkIcon) as FrameLayout).visibility = GONE
            }
            checkedDrawable = checkedBackground
            // Recycled only after every attribute has been read.
            typedArray.recycle()
        }
    }
    
    // Looks up a child view by id, caching the result.
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        // Cache miss: falls back to findViewById and stores only a non-null result.
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            } else {
                return null
            }
        }
        return view
    }
    
    fun setChecked(checked: Boolean) {
        this.checked = checked
        // Each check builds a fresh mutated copy, so the background never shares mutable state
        // with the stored checkedDrawable.
        if (checked) {
            (findCachedViewById(ViewIds.checkBackground) as FrameLayout).background = checkedDrawable?.constantState?.newDrawable()?.mutate()
            (findCachedViewById(ViewIds.checkIcon) as FrameLayout).visibility = VISIBLE
        } else {
            (findCachedViewById(ViewIds.checkBackground) as FrameLayout).setBackgroundColor(ColorHelper.getColor(R.color.flatBlackBackground, context))
            (findCachedViewById(ViewIds.checkIcon) as FrameLayout).visibility = GONE
        }
    }
}
