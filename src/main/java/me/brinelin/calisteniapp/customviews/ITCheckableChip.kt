/*
 * A chip built from an inflated text view that switches between two looks. When checked, it shows
 * a configured background drawable with shadow_50 text. When unchecked, it shows a flat shadow_40
 * fill with white text. The initial look and the text come from XML styled attributes, read once
 * in init. setChecked later rebuilds the checked look from the drawable stored during init.
 */
package me.brinelin.calisteniapp.customviews

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import utils.DrawableHelper
import utils.ColorHelper
import java.util.Locale
import me.brinelin.calisteniapp.R
import si.ViewIds

class ITCheckableChip: LinearLayout {
  
  /**
   * Drawable read from the chipTextBackground attribute and kept for setChecked. It stays null
   * when no attributes were given, so the checked look then has no background.
   */
  private var backgroundDrawable: Drawable? = null
  private var isChecked = false
  
  /**
   * Used for XML inflation. It passes zero for both the default style attribute and the default
   * style resource.
   */
  constructor(
    context: Context,
    attrs: AttributeSet?
  ): this(context, attrs, 0, 0)
  
  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
  ): super(context, attrs, defStyleAttr, defStyleRes) {
    init(attrs)
  }
  
  private fun init(
    attrs: AttributeSet?
  ) {
    LayoutInflater.from(context).inflate(R.layout.it_checkeable_chip, this, true)
    orientation = LinearLayout.VERTICAL
    
    if (attrs != null) {
      val attributes = context.obtainStyledAttributes(attrs, R.styleable.ITCheckableChip, 0, 0)
      // Text comes from the chipText resource id, falling back to default_value. It is
      // uppercased with the device's default locale.
      val chipText = resources.getText(
        attributes.getResourceId(
          R.styleable.ITCheckableChip_chipText,
          R.string.default_value
        )
      )
      
      findViewById<TextView>(ViewIds.chipTextView).text = chipText.toString().uppercase(Locale.getDefault())
      
      val checked = attributes.getBoolean(
        R.styleable.ITCheckableChip_chipChecked,
        false
      )
      
      val chipBackGroundDrawableId = attributes.getResourceId(R.styleable.ITCheckableChip_chipTextBackground, R.drawable.gradient_main)
      val chipBackgroundDrawable = DrawableHelper.getDrawable(context, chipBackGroundDrawableId)
      
      if (checked) {
        findViewById<TextView>(ViewIds.chipTextView).background = chipBackgroundDrawable
        findViewById<TextView>(ViewIds.chipTextView).setTextColor(ColorHelper.getColor(R.color.shadow_50, context))
      } else {
        findViewById<TextView>(ViewIds.chipTextView).setBackgroundColor(ColorHelper.getColor(R.color.shadow_40, context))
        findViewById<TextView>(ViewIds.chipTextView).setTextColor(ColorHelper.getColor(R.color.material_white, context))
      }
      
      backgroundDrawable = chipBackgroundDrawable
      
      // Recycled only after the last read, because the typed array must not be used after this
      // call.
      attributes.recycle()
    }
  }
  
  fun setChecked(isSelected: Boolean) {
    isChecked = isSelected
    if (isSelected) {
      // Building a fresh, mutated drawable from the constant state keeps changes to this
      // background from reaching other drawables that share that state.
      findViewById<TextView>(ViewIds.chipTextView).background = backgroundDrawable?.constantState?.newDrawable()?.mutate()
      findViewById<TextView>(ViewIds.chipTextView).setTextColor(ColorHelper.getColor(R.color.shadow_50, context))
    } else {
      findViewById<TextView>(ViewIds.chipTextView).setBackgroundColor(ColorHelper.getColor(R.color.shadow_40, context))
      findViewById<TextView>(ViewIds.chipTextView).setTextColor(ColorHelper.getColor(R.color.material_white, context))
    }
  }
  
}
