// The rows of a routine's exercise entries: the entry's exercises by name from the catalogue, the
// first one's image, and the sets times each exercise's value and unit (a superset joins its parts).
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.brinelin.calisteniapp.R
import repository.ChallengeRepository
import si.ViewIds
import utils.ImageLoader

/**
 * The realm must stay open while rows bind, because each bind looks up every reference of its row.
 */
class SessionAdapter(private val items: List<ExerciseItem>, private val realm: Realm) :
    RecyclerView.Adapter<SessionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(ViewIds.exerciseImage)
        val name: TextView = view.findViewById(ViewIds.exerciseName)
        val amount: TextView = view.findViewById(ViewIds.exerciseAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.session_exercise_item, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = items[position].exercise
        // A null reference, reps or units field becomes an empty list; with no references the name
        // is blank and the amount is just the sets and " x ".
        val references = entry.reference?.split(",").orEmpty()
        val values = entry.reps?.split(",").orEmpty()
        val units = entry.units?.split(",").orEmpty()
        // exercises lines up with references by index and holds null where the catalogue has no
        // match, so the name falls back to the reference text.
        val exercises = references.map { ChallengeRepository.findExercise(realm, it) }
        holder.name.text = references.indices.joinToString(" + ") { exercises[it]?.name ?: references[it] }
        // trim drops the joining space when a value or unit is missing.
        holder.amount.text = "${entry.sets} x " + references.indices.joinToString(" + ") {
            "${values.getOrNull(it).orEmpty()} ${units.getOrNull(it).orEmpty()}".trim()
        }
        // Only the first exercise's image is loaded, as the image base URL plus its image field;
        // when that exercise or its image is missing, no load starts.
        exercises.firstOrNull()?.image?.let {
            ImageLoader.loadImage(holder.itemView.context, holder.image, ImageLoader.exerciseImagesUrl() + it)
        }
    }
}
