// The warm-up moves to do before the workout; done, it asks for the countdown.
package session

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import me.brinelin.calisteniapp.R

class WarmUpExercisesFragment : Fragment() {
    interface Listener {
        fun onCountdownRequested()
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host activity is not a Listener; then the done button only removes this
        // screen.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_warm_up_exercises, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One warm-up move per line, taken from the string array resource.
        view.findViewById<TextView>(R.id.warmUpExercisesTextView).text =
            resources.getStringArray(R.array.warm_up_exercises).joinToString("\n")
        view.findViewById<View>(R.id.warmUpDoneButton).setOnClickListener {
            // The removal is committed before the listener is told, so the countdown the listener
            // starts follows this screen rather than running alongside it. commit() is
            // asynchronous, so the removal only takes effect later.
            parentFragmentManager.beginTransaction().remove(this).commit()
            listener?.onCountdownRequested()
        }
    }
}
