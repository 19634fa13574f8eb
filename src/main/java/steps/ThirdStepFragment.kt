/*
 * Third tap and go step: the level. The listener gets the level as the routines store it.
 */
package steps

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.customviews.SimpleCheckCardView

class ThirdStepFragment : Fragment(R.layout.fragment_third_step) {

    interface Listener {
        fun onLevelSelected(level: String)
    }

    /**
     * Maps each card's view id to the level string the listener receives.
     */
    private val levels = mapOf(
        R.id.levelBeginner to "beginner",
        R.id.levelIntermediate to "intermediate",
        R.id.levelAdvanced to "advanced"
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Swaps each id for its card view and keeps the level as the value, so a click listener
        // can look up both.
        val cards = levels.mapKeys { view.findViewById<SimpleCheckCardView>(it.key) }
        for ((card, level) in cards) {
            card.setOnClickListener {
                // Leaves only the tapped card checked. The listener is called only when the
                // hosting activity implements Listener.
                cards.keys.forEach { it.setChecked(it == card) }
                (activity as? Listener)?.onLevelSelected(level)
            }
        }
    }
}
