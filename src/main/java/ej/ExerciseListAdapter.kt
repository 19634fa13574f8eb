// The rows of a routine's exercises: for each entry the catalogue's names and first image, and
// its sets with each exercise's value and unit (a superset joins its exercises with commas).
package ej

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import kj.ExerciseItem
import me.brinelin.calisteniapp.R
import repository.ChallengeRepository
import utils.ImageLoader

class ExerciseListAdapter(private val items: List<ExerciseItem>, private val realm: Realm) :
    RecyclerView.Adapter<ExerciseListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.exerciseImage)
        val name: TextView = view.findViewById(R.id.exerciseName)
        val detail: TextView = view.findViewById(R.id.exerciseDetail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_exercise_list, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = items[position].exercise
        val exercises = entry.reference.orEmpty().split(",").map { ChallengeRepository.findExercise(realm, it) to it }
        holder.name.text = exercises.joinToString(" + ") { (exercise, reference) -> exercise?.name ?: reference }
        val reps = entry.reps.orEmpty().split(",")
        val units = entry.units.orEmpty().split(",")
        holder.detail.text = "${entry.sets} x " + reps.indices.joinToString(" + ") { "${reps[it]} ${units.getOrElse(it) { "" }}".trim() }
        exercises.first().first?.image?.let {
            ImageLoader.loadImage(holder.itemView.context, holder.image, ImageLoader.exerciseImagesUrl() + it)
        }
    }
}
