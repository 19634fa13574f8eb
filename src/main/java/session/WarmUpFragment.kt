// The settings asked before a workout starts: the rests (in seconds), the sound between rests and
// whether to warm up first.
package session

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment
import me.brinelin.calisteniapp.R

class WarmUpFragment : Fragment() {
    interface Listener {
        /**
         * restTimeBetweenExercises and restTimeBetweenSets in milliseconds, soundAlarmBetweenRest
         * and warmUpBefore.
         */
        fun onWarmUpSettings(params: Bundle)
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that is not a Listener gets no settings, and the start button then only removes
        // this screen.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_warm_up, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.startWorkoutButton).setOnClickListener {
            // The keys are the ones named in Listener's doc. Both rests are turned from typed
            // seconds into milliseconds; for example, "30" becomes 30000.
            val params = Bundle()
            params.putLong("restTimeBetweenExercises", seconds(view, R.id.restBetweenExercisesEditText) * 1000)
            params.putLong("restTimeBetweenSets", seconds(view, R.id.restBetweenSetsEditText) * 1000)
            params.putBoolean("soundAlarmBetweenRest", view.findViewById<CompoundButton>(R.id.soundSwitch).isChecked)
            params.putBoolean("warmUpBefore", view.findViewById<CompoundButton>(R.id.warmUpSwitch).isChecked)
            // This screen removes itself before the settings go out, so a second tap cannot start
            // the workout twice.
            parentFragmentManager.beginTransaction().remove(this).commit()
            listener?.onWarmUpSettings(params)
        }
    }

    /**
     * Reads the field as whole seconds. A blank entry or a non-integer such as "1.5" counts as 0,
     * so that rest takes no time.
     */
    private fun seconds(view: View, id: Int): Long =
        view.findViewById<EditText>(id).text.toString().toLongOrNull() ?: 0
}
