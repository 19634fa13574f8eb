// Asks, after the last set of a smart routine's exercise, whether every set was completed.
package smartroutine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import me.brinelin.calisteniapp.R

/**
 * Gives one answer for every set of the exercise: true if all were completed, false if not.
 */
class SmartRoutineFragment : Fragment() {
    interface Listener {
        fun onSetCompleted(success: Boolean)
    }

    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host is not a Listener; the answer is then dropped and the screen still
        // closes.
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_smart_routine, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.setsCompletedButton).setOnClickListener { answer(true) }
        view.findViewById<View>(R.id.setsFailedButton).setOnClickListener { answer(false) }
    }

    /**
     * Both buttons end here. The question is removed first, so it is answered once, and then the
     * result is passed on.
     */
    private fun answer(success: Boolean) {
        parentFragmentManager.beginTransaction().remove(this).commit()
        listener?.onSetCompleted(success)
    }
}
