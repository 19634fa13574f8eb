/*
 * The test of a smart progression: shows the test routine's exercises and lets the user pick the
 * level reached; the host (Listener) applies the progression at that level, and the fragment
 * removes itself.
 */
package me.brinelin.calisteniapp.smartprogressions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import me.brinelin.calisteniapp.R
import models.SmartProgression
import repository.ChallengeRepository
import si.ViewIds

class RoutineFragment : Fragment() {

    interface Listener {
        fun applySmartProgression(intensityLevel: Int)
    }

    /**
     * Set in onAttach only when the host Activity implements Listener; otherwise a level tap still
     * removes the fragment but applies nothing.
     */
    private var listener: Listener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_smart_progression_routine, container, false)
        // This Realm is closed before onCreateView returns, so everything the rows show is copied
        // into their text here and never read later.
        val realm = Realm.getDefaultInstance()
        // The progression is found by the "reference" argument that newInstance sets; an unknown
        // reference leaves the name blank and adds no exercise rows, but still shows the level
        // buttons.
        val test = realm.where(SmartProgression::class.java)
                .equalTo("reference", arguments?.getString("reference"))
                .findFirst()?.testRoutine

        view.findViewById<TextView>(ViewIds.testNameTextView).text = test?.name
        val exercisesLayout = view.findViewById<LinearLayout>(ViewIds.testExercisesLayout)
        test?.exercises?.forEach { entry ->
            val name = ChallengeRepository.findExercise(realm, entry.reference)?.name
            exercisesLayout.addView(TextView(context).apply {
                // The smart_test_exercise format takes sets, reps, units and the exercise name in
                // that order; an exercise missing from the catalogue passes a null name.
                text = getString(R.string.smart_test_exercise, entry.sets, entry.reps, entry.units, name)
                setTextColor(resources.getColor(R.color.white, null))
            })
        }

        // Each level's button hands its index to the host, which applies the progression.
        val levelsLayout = view.findViewById<LinearLayout>(ViewIds.levelsLayout)
        // The level handed on is the label's index in smart_test_levels, counted from 0, so
        // reordering that array changes which level each button applies.
        resources.getStringArray(R.array.smart_test_levels).forEachIndexed { level, label ->
            levelsLayout.addView(Button(context).apply {
                text = label
                setOnClickListener {
                    listener?.applySmartProgression(level)
                    // The host is told first, then the removal is committed, and commit runs
                    // asynchronously.
                    parentFragmentManager.beginTransaction().remove(this@RoutineFragment).commit()
                }
            })
        }
        realm.close()
        return view
    }

    companion object {
        /**
         * The reference goes into the arguments Bundle, so it is still there when the fragment is
         * recreated.
         */
        fun newInstance(reference: String): RoutineFragment {
            return RoutineFragment().apply {
                arguments = Bundle().apply { putString("reference", reference) }
            }
        }
    }
}
