// A timed exercise's duration counted down over the whole screen; it closes when the time is up or
// when tapped.
package session

import android.os.Bundle
import android.view.View
import me.brinelin.calisteniapp.R

class FullscreenTimerFragment : CountdownFragment() {
    override val layout = R.layout.fragment_fullscreen_timer

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnClickListener { close() }
    }

    override fun onCountdownFinished() {
        close()
    }

    private fun close() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        fun newInstance(durationMillis: Long, sound: Boolean) = FullscreenTimerFragment().apply {
            arguments = Bundle().apply {
                putLong(DURATION, durationMillis)
                putBoolean(SOUND, sound)
            }
        }
    }
}
