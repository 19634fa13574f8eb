// The work interval of a timed set (Tabata, EMOM, HIIT).
package session

import android.content.Context
import android.os.Bundle
import me.brinelin.calisteniapp.R

/**
 * Adds no view code of its own. It only forwards the end of the work interval to the host
 * activity.
 */
class TimerFragment : CountdownFragment() {
    interface Listener {
        fun onTimerFinished()
    }

    private var listener: Listener? = null

    override val layout = R.layout.fragment_timer

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host is not a Listener, this stays null and the end of the interval goes
        // unreported.
        listener = context as? Listener
    }

    override fun onCountdownFinished() {
        listener?.onTimerFinished()
    }

    companion object {
        /**
         * The base class reads both arguments; durationMillis is in milliseconds.
         */
        fun newInstance(durationMillis: Long, sound: Boolean) = TimerFragment().apply {
            arguments = Bundle().apply {
                putLong(DURATION, durationMillis)
                putBoolean(SOUND, sound)
            }
        }
    }
}
