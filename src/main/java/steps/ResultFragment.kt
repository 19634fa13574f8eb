/*
 * Last tap and go step: shows the routine drawn for the answers. "Another one" asks the listener
 * for the next reference; "Go" hands the shown one to the listener. When the listener's filter
 * mode is no longer strict, a note says the routine only fits some of the answers.
 */
package steps

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.Routine
import search.FilterMode

/**
 * The buttons and the note all go through the host activity as a Listener. If the host is not one,
 * the buttons do nothing.
 */
class ResultFragment : Fragment(R.layout.fragment_result) {

    interface Listener {
        fun onRoutineSelected(routineRef: String)
        fun nextRef(): String
        fun currentFilterMode(): FilterMode
    }

    private var routineRef = ""
    /**
     * Opened in onViewCreated and closed in onDestroyView, so the routine read from it is only
     * used while the view exists.
     */
    private lateinit var realm: Realm

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realm = Realm.getDefaultInstance()
        // A missing argument becomes an empty reference, which finds no routine and shows the
        // nothing-found title.
        routineRef = requireArguments().getString(ROUTINE_KEY).orEmpty()
        showRoutine(view)
        view.findViewById<View>(R.id.anotherButton).setOnClickListener {
            // An empty or unknown next reference takes the same path as a missing one: the title
            // says nothing was found and both buttons are hidden.
            routineRef = (activity as? Listener)?.nextRef().orEmpty()
            showRoutine(view)
        }
        view.findViewById<View>(R.id.startButton).setOnClickListener {
            (activity as? Listener)?.onRoutineSelected(routineRef)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        realm.close()
    }

    private fun showRoutine(view: View) {
        val routine = realm.where(Routine::class.java).equalTo("reference", routineRef).findFirst()
        val found = routine != null
        view.findViewById<TextView>(R.id.resultTitle).text = routine?.name ?: getString(R.string.tap_and_go_nothing_found)
        view.findViewById<TextView>(R.id.resultSubtitle).text = routine?.subtitle.orEmpty()
        view.findViewById<TextView>(R.id.resultDetails).text = routine?.let {
            // Joins only the parts that are present. For example, level Beginner, duration "20
            // min" and groups "chest,back" give "Beginner · 20 min · chest, back".
            listOfNotNull(it.level, it.duration, it.muscleGroups?.replace(",", ", ")).joinToString(" · ")
        }.orEmpty()
        // A host that is not a Listener yields null, which is not STRICT, so the note then shows
        // for any routine found.
        val relaxed = found && (activity as? Listener)?.currentFilterMode() != FilterMode.STRICT
        view.findViewById<View>(R.id.relaxedText).visibility = if (relaxed) View.VISIBLE else View.GONE
        // Go is hidden when nothing was found, so an unknown reference is never handed on.
        view.findViewById<View>(R.id.startButton).visibility = if (found) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.anotherButton).visibility = if (found) View.VISIBLE else View.GONE
    }

    companion object {
        private const val ROUTINE_KEY = "routine"

        fun newInstance(routineRef: String): ResultFragment {
            return ResultFragment().apply {
                arguments = Bundle().apply { putString(ROUTINE_KEY, routineRef) }
            }
        }
    }
}
