/*
 * First tap and go step: which muscles to train. Each chip toggles its muscle, and the listener
 * gets the picked muscles in the order they were tapped, none when the last one is un-picked.
 */
package steps

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import core.Muscle
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.customviews.ITCheckableChip

class FirstStepFragment : Fragment(R.layout.fragment_first_step) {

    interface Listener {
        fun onMusclesSelected(muscles: java.util.ArrayList<Muscle>)
    }

    private val chips = mapOf(
        R.id.muscleChest to Muscle.CHEST,
        R.id.muscleBack to Muscle.BACK,
        R.id.muscleShoulders to Muscle.SHOULDERS,
        R.id.muscleBiceps to Muscle.BICEPS,
        R.id.muscleTriceps to Muscle.TRICEPS,
        R.id.muscleCore to Muscle.CORE,
        R.id.muscleLegs to Muscle.LEGS,
        R.id.muscleFullBody to Muscle.FULL_BODY
    )
    private val selected = LinkedHashSet<Muscle>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for ((id, muscle) in chips) {
            val chip = view.findViewById<ITCheckableChip>(id)
            chip.setOnClickListener {
                if (!selected.remove(muscle)) selected.add(muscle)
                chip.setChecked(muscle in selected)
                (activity as? Listener)?.onMusclesSelected(ArrayList(selected))
            }
        }
    }
}
