/*
 * Second tap and go step: how much time there is. The listener gets the index of the tapped card
 * (0 up to 10 minutes, 1 up to 20, 2 longer), which RoutineFinder reads as a time range.
 */
package steps

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.customviews.SimpleCheckCardView

class SecondStepFragment : Fragment(R.layout.fragment_second_step) {

    interface Listener {
        fun onTimeSelected(index: Int)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cards = listOf(R.id.timeShort, R.id.timeMedium, R.id.timeLong).map { view.findViewById<SimpleCheckCardView>(it) }
        cards.forEachIndexed { index, card ->
            card.setOnClickListener {
                cards.forEach { it.setChecked(it == card) }
                (activity as? Listener)?.onTimeSelected(index)
            }
        }
    }
}
