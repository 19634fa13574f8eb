// Rows of a routine's entries (single exercises and supersets): the exercises' names and, per
// row, the sets and each exercise's value and unit. A tap reports the row's position.
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.Exercise
import models.SupersetOrExercise
import si.ViewIds

/**
 * items is read by position on every bind, so the list must not change without a matching notify
 * call; realm must stay open while rows bind, because each bind queries it.
 */
class RoutineExercisesAdapter(
    private val items: List<SupersetOrExercise>,
    private val includeReps: Boolean,
    private val includeSets: Boolean = false,
    private val realm: Realm
) : RecyclerView.Adapter<RoutineExercisesAdapter.ViewHolder>() {

    /**
     * Null until setOnItemClickListener runs; taps before that do nothing.
     */
    private var onItemClick: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(ViewIds.routineExerciseName)
        val detailView: TextView = itemView.findViewById(ViewIds.routineExerciseDetail)

        init {
            // The position is read when the tap happens, so a moved row reports its current index,
            // or RecyclerView.NO_POSITION (-1) while a layout is pending.
            itemView.setOnClickListener { onItemClick?.invoke(adapterPosition) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.routine_exercise_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The three fields are parallel comma lists: "a,b" with "10,30" and "reps,sec" gives "10
        // reps + 30 sec".
        val refs = item.exerciseReference.split(",")
        val values = item.trackedValue.split(",")
        val units = item.measureUnit.split(",")
        // A reference with no Exercise in the catalogue shows as its own text.
        holder.nameView.text = refs.joinToString(" + ") { ref ->
            realm.where(Exercise::class.java).equalTo("reference", ref).findFirst()?.name ?: ref
        }
        // Indices follow refs, so short value or unit lists pad with blanks instead of throwing.
        val reps = refs.indices.joinToString(" + ") { "${values.getOrElse(it) { "" }} ${units.getOrElse(it) { "" }}" }
        // With both flags set a row reads "3 x 10 reps"; with neither, the detail is blank.
        holder.detailView.text = when {
            includeSets && includeReps -> "${item.numberOfActions} x $reps"
            includeSets -> "${item.numberOfActions}"
            includeReps -> reps
            else -> ""
        }
    }

    override fun getItemCount(): Int = items.size
}
