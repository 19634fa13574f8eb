// The views of activity_workout as Kotlin's synthetic properties named them: each its findViewById.
package kotlinx.android.synthetic.main.activity_workout

import android.app.Activity
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import me.brinelin.calisteniapp.R

/**
 * Each property searches the activity's current view tree on every read, with no caching, so it
 * gives activity_workout's views only after setContentView has installed that layout.
 */
val Activity.bottomSheetLayout: LinearLayout get() = findViewById(R.id.bottomSheetLayout)
/**
 * chronometer and restChronometer resolve different ids, so starting or stopping one leaves the
 * other as it is.
 */
val Activity.chronometer: Chronometer get() = findViewById(R.id.chronometer)
val Activity.closeImageView: ImageView get() = findViewById(R.id.closeImageView)
val Activity.closeRestButtonContainer: LinearLayout get() = findViewById(R.id.closeRestButtonContainer)
val Activity.commandBarContainer: LinearLayout get() = findViewById(R.id.commandBarContainer)
val Activity.exerciseArrowImageView: ImageView get() = findViewById(R.id.exerciseArrowImageView)
val Activity.exerciseDetailsContainer: LinearLayout get() = findViewById(R.id.exerciseDetailsContainer)
val Activity.exerciseImageView: ImageView get() = findViewById(R.id.exerciseImageView)
/**
 * The FrameLayout, LinearLayout and CardView types must match the classes in the layout; a
 * mismatch shows up as a cast error on the first read.
 */
val Activity.fullscreenContainerLayout: FrameLayout get() = findViewById(R.id.fullscreenContainerLayout)
/**
 * repsTextView, setTextView and setsTextView are three separate ids whose names differ by a letter
 * or two, so the property name alone decides which view is changed.
 */
val Activity.repsTextView: TextView get() = findViewById(R.id.repsTextView)
val Activity.restChronometer: Chronometer get() = findViewById(R.id.restChronometer)
val Activity.roundCardView: CardView get() = findViewById(R.id.roundCardView)
val Activity.roundTextView: TextView get() = findViewById(R.id.roundTextView)
val Activity.setCardView: CardView get() = findViewById(R.id.setCardView)
val Activity.setTextView: TextView get() = findViewById(R.id.setTextView)
val Activity.setsTextView: TextView get() = findViewById(R.id.setsTextView)
/**
 * These card properties return bare views; no click handling is attached here, so it must come
 * from the code that reads them.
 */
val Activity.skipCardView: CardView get() = findViewById(R.id.skipCardView)
val Activity.timeCardView: CardView get() = findViewById(R.id.timeCardView)
val Activity.timerContainer: FrameLayout get() = findViewById(R.id.timerContainer)
val Activity.topBarLayout: LinearLayout get() = findViewById(R.id.topBarLayout)
val Activity.unilateralCardView: CardView get() = findViewById(R.id.unilateralCardView)
val Activity.upcomingExercisesRecyclerView: RecyclerView get() = findViewById(R.id.upcomingExercisesRecyclerView)
val Activity.workoutContainer: LinearLayout get() = findViewById(R.id.workoutContainer)
