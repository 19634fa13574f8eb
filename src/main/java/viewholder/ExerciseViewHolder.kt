// A row of the workout's upcoming list: the entry's exercise (or the circuit's exercises), its sets
// and reps, and the first exercise's image.
package viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.brinelin.calisteniapp.R
import repository.ChallengeRepository
import session.ExerciseRow
import utils.ImageLoader

class ExerciseViewHolder(itemView: View, private val realm: Realm) : RecyclerView.ViewHolder(itemView) {
    private val imageView: ImageView = itemView.findViewById(R.id.exerciseItemImageView)
    private val nameTextView: TextView = itemView.findViewById(R.id.exerciseItemNameTextView)
    private val detailsTextView: TextView = itemView.findViewById(R.id.exerciseItemDetailsTextView)

    fun bind(row: ExerciseRow) {
        val exercises = row.reference.split(",").map { ChallengeRepository.findExercise(realm, it) }
        nameTextView.text = exercises.mapIndexed { index, e -> e?.name ?: row.reference.split(",")[index] }
            .joinToString(" + ")
        val units = row.units.split(",")
        // "10,30" with units "reps,sec" reads "x10 + 30"" after the sets.
        val reps = row.reps.split(",").mapIndexed { index, value ->
            if (units.getOrNull(index)?.contains("reps") == true) "x$value" else "$value\""
        }.joinToString(" + ")
        detailsTextView.text = itemView.context.getString(R.string.sets_and_reps, row.sets, reps)
        ImageLoader.loadImage(itemView.context, imageView, ImageLoader.baseUrl() + exercises.firstOrNull()?.image)
    }
}
