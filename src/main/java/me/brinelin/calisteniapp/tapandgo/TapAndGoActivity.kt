/*
 * Runs a three-step wizard whose fragments report a muscle list, an index and a level back through
 * listener callbacks, then shows a result fragment fed with routine references drawn at random
 * from RoutineFinder. The step field counts fragments already shown: advanceStep shows the
 * fragment for the current step and then increments it. The next card is dimmed on every advance
 * and re-enabled by each selection callback, so a step must be answered before moving on.
 * pickNextRef relaxes the search through the FilterMode values in declaration order, skipping
 * references already fetched under stricter modes.
 */
package me.brinelin.calisteniapp.tapandgo

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import core.Muscle
import core.SeedProvider

import io.realm.Realm

import java.util.Random

import kotlinx.android.synthetic.main.activity_tap_and_go.*

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.routines.RoutineDetailsActivity

import search.FilterMode
import search.RoutineFinder

import steps.FirstStepFragment
import steps.ResultFragment
import steps.SecondStepFragment
import steps.ThirdStepFragment

class TapAndGoActivity : AppCompatActivity(), FirstStepFragment.Listener, ThirdStepFragment.Listener, SecondStepFragment.Listener,
    ResultFragment.Listener {

    /**
     * The chosen reference goes to the details screen under the "routine" extra.
     */
    override fun onRoutineSelected(routineRef: String) {
        val intent = Intent(this, RoutineDetailsActivity::class.java)
        intent.putExtra("routine", routineRef)
        this.startActivity(intent)
    }


    /**
     * Set by onTimeSelected and passed unchanged to RoutineFinder.find.
     */
    private var timeIndex: Int = 0
    private var muscles: java.util.ArrayList<Muscle>? = null
    /**
     * References still available under the current filter mode; null means none have been fetched
     * yet, which forces a fresh strict query.
     */
    private var candidates: MutableList<String>? = null
    private var step = 0
    private val totalSteps = 3
    private var level = ""
    /**
     * Every reference fetched during the current result session, used to drop repeats once the
     * mode is relaxed.
     */
    private var usedRefs: MutableList<String> = mutableListOf()
    private var filterMode = FilterMode.STRICT
    private fun advanceStep() {
        nextCard.setVisibility(View.VISIBLE)
        progressBar.setVisibility(View.VISIBLE)

        when(step) {
            0 -> supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.rootLayout, FirstStepFragment())
                .commit()
            1 -> supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.rootLayout, SecondStepFragment())
                .commit()
            2 -> supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.rootLayout, ThirdStepFragment())
                .commit()
            // Entering the result screen resets the search state, so each visit starts again from
            // the strictest mode.
            3 -> {
                candidates = null
                usedRefs.clear()
                filterMode = FilterMode.STRICT
                supportFragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .replace(R.id.rootLayout, ResultFragment.newInstance(pickNextRef()))
                    .runOnCommit {
                        // The controls are hidden only once the result fragment has actually been
                        // committed.
                        nextCard.setVisibility(View.GONE)
                        progressBar.setVisibility(View.GONE)
                    }
                    .commit()
            }
        }

        // After the result screen, step is 4 and no branch matches.
        step += 1

        // Example: showing SecondStepFragment leaves step at 2, so the bar reads 2/3 ≈ 0.67.
        progressBar.setProgress(step.toFloat() / totalSteps)
        nextCard.alpha = 0.2F
        nextCard.isClickable = false
    }

    /**
     * step is one past the visible fragment. On the first fragment step is 1, so the activity
     * finishes. On the third fragment step goes 3 → 1, and advanceStep shows SecondStepFragment
     * and sets it back to 2. From the result screen it goes 4 → 2, which shows the third fragment
     * again.
     */
    private fun onBackClicked(view: android.view.View) {
        if (step == 1) {
            finish()
        } else {
            step -= 2
            advanceStep()
        }
    }

    private fun onNextClicked(view: android.view.View) {
        advanceStep()
    }

    private fun pickNextRef() : String {
        // Without the muscle list from the first step no search can run, so the empty string is
        // returned.
        if(muscles == null) return ""
        // First call of a session: run the query in the current mode and record every result as
        // used.
        if(candidates == null) muscles?.let {
            realm.let {r ->
                RoutineFinder.find(r, this, it, timeIndex, level, filterMode)
            }.run {
                candidates = this?.toMutableList()
                usedRefs.addAll(candidates ?: emptyList())
            }
        }

        // Nothing left for the current filter mode: move on to the next, less strict one
        if(candidates?.isEmpty() == true) muscles?.let {
            // If the least strict mode has already been tried, give up with the empty string.
            if((FilterMode.values().indexOf(filterMode)+1) >= FilterMode.values().size) return ""
            filterMode = FilterMode.values()[FilterMode.values().indexOf(filterMode)+1]

            realm.let {r ->
                RoutineFinder.find(r, this, it, timeIndex, level, filterMode)
            }.run {
                candidates = this?.toMutableList()
                // Example: strict returned A and B and the next mode returns A, B and C, so only C
                // remains.
                candidates?.removeAll(usedRefs)
                usedRefs.addAll(candidates ?: emptyList())
            }
        }

        if(candidates?.isEmpty() == true) return pickNextRef()
        // Shuffles with a seed from SeedProvider and takes the first element. It is then removed,
        // so later calls cannot return it again.
        val randomPick = candidates?.shuffled(Random(SeedProvider.seed().toLong()))?.firstOrNull()
        candidates?.remove(randomPick)
        return randomPick ?: ""
    }

    /**
     * Called by the result fragment to draw another reference.
     */
    override fun nextRef(): String {
        return pickNextRef()
    }

    /**
     * Opened in onCreate, closed in onDestroy and read by pickNextRef.
     */
    private lateinit var realm: Realm

    override fun onMusclesSelected(muscles: java.util.ArrayList<Muscle>) {
        this.muscles = muscles
        nextCard.alpha = if (muscles.isEmpty()) 0.2F else 1F
        nextCard.isClickable = muscles.isNotEmpty()
    }

    /**
     * Lets fragments see which mode produced the current candidates.
     */
    override fun currentFilterMode(): FilterMode = filterMode


    override fun onLevelSelected(level: String) {
        this.level = level
        nextCard.alpha = 1F
        nextCard.isClickable = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tap_and_go)

        realm = Realm.getDefaultInstance()
        backButton.setOnClickListener {
            onBackClicked(it)
        }
        nextCard.setOnClickListener {
            onNextClicked(it)
        }
        // Shows the first fragment at once, leaving step at 1.
        advanceStep()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    override fun onTimeSelected(index: Int) {
        this.timeIndex = index
        nextCard.alpha = 1F
        nextCard.isClickable = true
    }


}
