// The views of header_workout_item_recycler_view_layout as Kotlin's synthetic properties named them.
package kotlinx.android.synthetic.main.header_workout_item_recycler_view_layout.view

import android.view.View
import android.widget.TextView
import me.brinelin.calisteniapp.R

val View.headerLabel: TextView get() = findViewById(R.id.headerLabel)
