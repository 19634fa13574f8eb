// Colour lookups shared by the screens and custom views.
package utils

import android.content.Context
import androidx.core.content.ContextCompat

object ColorHelper {
    fun getColor(colorRes: Int, context: Context): Int = ContextCompat.getColor(context, colorRes)
}
