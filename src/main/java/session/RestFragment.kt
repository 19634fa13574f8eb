// The rest between sets and exercises, and the countdown before the first exercise.
package session

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import me.brinelin.calisteniapp.R

class RestFragment : CountdownFragment() {
    interface Listener {
        /** The rest now runs for [time] more milliseconds. */
        fun onRestTimeChanged(time: Long)

        fun onRestDone()
    }

    private var listener: Listener? = null

    override val layout = R.layout.fragment_rest

    val isCountdown get() = requireArguments().getBoolean(IS_COUNTDOWN)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    override fun format(millis: Long): String =
        if (isCountdown) "${(millis + 999) / 1000}" else super.format(millis)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.restTitleTextView).setText(
            if (isCountdown) R.string.get_ready else R.string.rest
        )
        // A restored rest is handed on by the activity once it reconnects to the service.
        if (savedInstanceState == null) listener?.onRestTimeChanged(remainingMillis())
    }

    override fun onCountdownFinished() {
        listener?.onRestDone()
    }

    companion object {
        private const val IS_COUNTDOWN = "isCountdown"

        fun newInstance(durationMillis: Long, sound: Boolean, isCountdown: Boolean) = RestFragment().apply {
            arguments = Bundle().apply {
                putLong(DURATION, durationMillis)
                putBoolean(SOUND, sound)
                putBoolean(IS_COUNTDOWN, isCountdown)
            }
        }
    }
}
