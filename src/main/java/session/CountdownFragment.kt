// What the workout's countdowns share (rest, timed set, fullscreen timer): the time left, counted
// down on screen from an end moment that survives recreation, with a beep on each of the last
// three seconds when sound is on.
package session

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.brinelin.calisteniapp.R

/**
 * Subclasses supply a layout that holds countdownTextView and say what happens at zero. The
 * arguments must carry DURATION in milliseconds and SOUND, because onCreate reads both through
 * requireArguments.
 */
abstract class CountdownFragment : Fragment() {
    /** elapsedRealtime at which the countdown ends. */
    private var endsAt = 0L
    /**
     * A new timer is made for each view and cancelled with it, so it never outlives the text view
     * it writes to.
     */
    private var timer: CountDownTimer? = null
    private var toneGenerator: ToneGenerator? = null

    protected abstract val layout: Int

    protected abstract fun onCountdownFinished()

    protected open fun format(millis: Long): String {
        // Rounds up to whole seconds, so the display reaches zero only at the end: 1500 ms gives 2
        // s and "00:02", and 0 gives "00:00".
        val seconds = (millis + 999) / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Clamped at zero, so a countdown whose end passed while the screen was away reads as
     * finished, not negative.
     */
    fun remainingMillis(): Long = (endsAt - SystemClock.elapsedRealtime()).coerceAtLeast(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the saved end moment is kept, so time spent destroyed still counts.
        // Only a first creation starts the full duration from now.
        endsAt = savedInstanceState?.getLong(ENDS_AT)
            ?: (SystemClock.elapsedRealtime() + requireArguments().getLong(DURATION))
        if (requireArguments().getBoolean(SOUND)) {
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val countdownTextView = view.findViewById<TextView>(R.id.countdownTextView)
        countdownTextView.text = format(remainingMillis())
        // Starts from what is left rather than from DURATION, so a recreated view carries on where
        // the countdown stands.
        timer = object : CountDownTimer(remainingMillis(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countdownTextView.text = format(millisUntilFinished)
                // Uses the same rounding as format, so a beep sounds while 3, 2 or 1 is shown:
                // 2400 ms rounds to 3 and beeps, and 3001 ms rounds to 4 and stays silent.
                if ((millisUntilFinished + 999) / 1000 <= 3) {
                    toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                }
            }

            override fun onFinish() {
                // The last tick may have left a non-zero value on screen, so zero is written
                // before the subclass reacts.
                countdownTextView.text = format(0)
                onCountdownFinished()
            }
        }.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the end moment rather than the time left, so onCreate can work out the remaining
        // time after recreation.
        outState.putLong(ENDS_AT, endsAt)
    }

    override fun onDestroyView() {
        timer?.cancel()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The tone generator lives from onCreate to onDestroy, longer than any one view, and is
        // released here.
        toneGenerator?.release()
        super.onDestroy()
    }

    companion object {
        private const val ENDS_AT = "endsAt"
        const val DURATION = "duration"
        const val SOUND = "sound"
    }
}
