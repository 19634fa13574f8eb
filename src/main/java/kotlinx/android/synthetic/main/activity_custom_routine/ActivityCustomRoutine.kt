// The views of layout activity_custom_routine, as the Kotlin Android Extensions named them: one
// property per view, each its findViewById.
package kotlinx.android.synthetic.main.activity_custom_routine

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import me.brinelin.calisteniapp.R

/**
 * Each read runs findViewById again on the activity's window, with no caching, so these properties
 * give the layout's views only after setContentView has installed activity_custom_routine.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.linear_layout_main: LinearLayout get() = findViewById(R.id.linear_layout_main)
val Activity.et_custom_routine_name: EditText get() = findViewById(R.id.et_custom_routine_name)
/**
 * The declared type must match the view's class in the layout; a mismatch fails with a cast error
 * when the property is read, not at compile time.
 */
val Activity.spinner_custom_routine_level: Spinner get() = findViewById(R.id.spinner_custom_routine_level)
val Activity.spinner_custom_routine_duration: Spinner get() = findViewById(R.id.spinner_custom_routine_duration)
val Activity.spinner_custom_routine_mode: Spinner get() = findViewById(R.id.spinner_custom_routine_mode)
val Activity.tv_description: TextView get() = findViewById(R.id.tv_description)
/**
 * The HIIT row and its field are looked up separately, and findViewById also finds views that are
 * hidden, so the field can be read whatever the row's visibility.
 */
val Activity.ll_hiit_duration: LinearLayout get() = findViewById(R.id.ll_hiit_duration)
val Activity.et_hiit_duration: EditText get() = findViewById(R.id.et_hiit_duration)
val Activity.categories_container: LinearLayout get() = findViewById(R.id.categories_container)
val Activity.tv_categories: TextView get() = findViewById(R.id.tv_categories)
val Activity.muscle_groups_container: LinearLayout get() = findViewById(R.id.muscle_groups_container)
val Activity.tv_muscle_groups: TextView get() = findViewById(R.id.tv_muscle_groups)
val Activity.laps_container: LinearLayout get() = findViewById(R.id.laps_container)
val Activity.tv_laps: TextView get() = findViewById(R.id.tv_laps)
/**
 * Every read repeats the tree search, so code that uses a view often should keep it in a local.
 */
val Activity.rv_custom_routine_exercises: RecyclerView get() = findViewById(R.id.rv_custom_routine_exercises)
val Activity.add_exercise: CardView get() = findViewById(R.id.add_exercise)
val Activity.exercise_selector: CardView get() = findViewById(R.id.exercise_selector)
