/*
 * Shows one shared routine post and lets the user save it locally and vote for its author.
 * onCreate inflates the layout, opens a Realm, sets up the toolbar and hides the content. It then
 * passes the reference extra and a RoutineLoadCallback to ChallengeTimer.loadRoutinePost. When the
 * callback runs, it stores the routine and user, fills the views and rebuilds the exercise list.
 * With a user, it also reads the author's name and photo from Firebase and wires a one-time vote.
 * The Realm opened in onCreate is shared by the saved-check query, the adapter and
 * RoutineManager.addOrUpdateRoutine, and it is closed in onDestroy.
 */
package me.brinelin.calisteniapp.social

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView


import repository.ChallengeTimer
import repository.RoutineManager

import com.afollestad.materialdialogs.MaterialDialog

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import adapters.SessionAdapter

import io.realm.OrderedRealmCollection
import io.realm.Realm

import java.util.Locale

import utils.ColorHelper

import adapters.ExerciseItem

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity

import models.Routine
import models.RoutineExercise
import models.User
import si.ViewIds

class PostDetailsActivity : AppCompatActivity() {

    /**
     * Stays null until RoutineLoadCallback runs, and stays null if the load returns no routine.
     */
    private var routine: Routine? = null
    private var user: User? = null
    /**
     * The loaded routine's exercises, set by the callback just before setupExerciseList reads
     * them.
     */
    private var items: OrderedRealmCollection<RoutineExercise>? = null
    private var adapter: SessionAdapter? = null
    /**
     * Limits the vote card to one score increment per activity instance; it is a plain field, so a
     * recreated activity starts at false again.
     */
    private var voted = false
    /**
     * Assigned in onCreate before setupExerciseList or any callback can use it.
     */
    private lateinit var realm: Realm

    /**
     * getOrPut treats a stored null as absent, so an id whose lookup returned null is looked up
     * again on the next call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    /**
     * Must only be called after setContentView, or the lookup finds nothing.
     */
    private fun cachedView(@IdRes viewId: Int): View? {
        return viewCache.getOrPut(viewId) { findViewById(viewId) }
    }

    private fun setupToolbar() {
        val toolbar = cachedView(ViewIds.toolbar) as Toolbar?
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    /**
     * Fills the header views from the loaded routine; muscles are stored comma-separated, so
     * "chest,back" is shown as "chest, back".
     */
    private fun renderRoutine() {
        (cachedView(ViewIds.titleView) as TextView).text = routine?.name
        (cachedView(ViewIds.levelText) as TextView).text = routine?.level?.uppercase(Locale.getDefault())
        (cachedView(ViewIds.musclesText) as TextView).text = routine?.muscleGroups?.replace(",", ", ")
        (cachedView(ViewIds.descriptionText) as TextView).text = routine?.description
        // An empty or null muscles text hides the whole muscles row rather than showing a blank
        // label.
        if ((cachedView(ViewIds.musclesText) as TextView).text.isNullOrEmpty()) {
            (cachedView(ViewIds.musclesLayout) as LinearLayout).visibility = View.GONE
        } else {
            (cachedView(ViewIds.musclesLayout) as LinearLayout).visibility = View.VISIBLE
        }
        // A null vote count counts as 0, so the card appears only from 2 votes up; 0 or 1 keeps it
        // hidden.
        if ((routine?.voteCount ?: 0) > 1) {
            (cachedView(ViewIds.votesCard) as CardView).visibility = View.VISIBLE
            (cachedView(ViewIds.votesText) as TextView).text = routine?.voteCount?.toString()
        } else {
            (cachedView(ViewIds.votesCard) as CardView).visibility = View.GONE
        }
        (cachedView(ViewIds.levelText) as TextView).background = ColorHelper.buttonBackground(routine?.level, this)
        (cachedView(ViewIds.saveButton) as Button).background = ColorHelper.buttonBackground(routine?.level, this)
        // disable saving if the routine is already stored locally
        val routineFirRef = intent.extras?.getString(REFERENCE_EXTRA)
        // Any local Routine whose firReferenceURL matches the extra means it is already saved; a
        // missing or empty extra skips the query and leaves the button enabled.
        var alreadySaved = false
        if (!routineFirRef.isNullOrEmpty()) {
            val routineList = realm.where(Routine::class.java).equalTo("firReferenceURL", routineFirRef).findAll()
            alreadySaved = routineList.size != 0
            Log.d("DEBUG", "la segunda -> ${routine?.firReferenceURL}")
        }
        if (alreadySaved) {
            (cachedView(ViewIds.saveButton) as Button).text = getString(R.string.saved)
            (cachedView(ViewIds.saveButton) as Button).isEnabled = false
        }
        (cachedView(ViewIds.saveButton) as Button).setOnClickListener {
            // The lambda passed to onPositive runs saveRoutine and then, if it stored the routine and
            // an author was loaded, adds 5 to that author's score.
            MaterialDialog.Builder(this@PostDetailsActivity)
                .title(this@PostDetailsActivity.getString(R.string.community_save_routine_dialog_message))
                .positiveText(R.string.save)
                .negativeText(R.string.cancel)
                .backgroundColorRes(R.color.surface)
                .positiveColorRes(R.color.material_white)
                .contentColorRes(R.color.material_white)
                .onPositive { _, _ ->
                    if (saveRoutine()) this@PostDetailsActivity.user?.let { user -> ChallengeTimer.addUserScore(user, 5) }
                }
                .show()
        }
    }

    /**
     * Runs twice: from onCreate, where items is still null so it returns early, and from the
     * callback once items is set.
     */
    private fun setupExerciseList() {
        val exerciseList = cachedView(ViewIds.exerciseList) as RecyclerView?
        val exercises = items ?: return
        // map builds a new list, so the adapter holds the exercises present at this call.
        adapter = SessionAdapter(exercises.map { ExerciseItem(it) }, realm = realm)
        exerciseList?.adapter = adapter
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        exerciseList?.layoutManager = layoutManager
    }

    /**
     * Checks the free-routine limit before saving; when the limit is reached, nothing is stored
     * and BillingActivity opens with present_as_modal set to true. Returns whether it stored the
     * routine.
     */
    private fun saveRoutine(): Boolean {
        if (!RoutineManager.isAbleToCreateRoutine(this)) {
            Toast.makeText(this, getString(R.string.max_free_routines_reached), Toast.LENGTH_LONG)
                .show()
            startActivity(Intent(this, BillingActivity::class.java).apply {
                putExtra("present_as_modal", true)
            })
        } else {
            if (routine != null) {
                // Uses the activity's shared Realm, then marks the button the same way
                // renderRoutine does for an already saved routine.
                RoutineManager.addOrUpdateRoutine(realm, routine ?: return false)
                (cachedView(ViewIds.saveButton) as Button).text = getString(R.string.saved)
                (cachedView(ViewIds.saveButton) as Button).isEnabled = false
                Toast.makeText(
                    this,
                    getString(R.string.saved),
                    Toast.LENGTH_LONG
                ).show()
                return true
            } else {
                // Reached when no routine has been loaded yet.
                Toast.makeText(
                    this,
                    getString(R.string.error_while_saving),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any cachedView call.
        setContentView(R.layout.activity_post_details)
        // Opened before setupExerciseList, whose adapter takes this Realm.
        realm = Realm.getDefaultInstance()
        setupToolbar()
        setupExerciseList()
        (cachedView(ViewIds.contentScroll) as NestedScrollView).visibility = View.INVISIBLE
        // Without a reference extra, no load starts and the content stays invisible.
        intent.extras?.getString(REFERENCE_EXTRA)?.let {
            ChallengeTimer.loadRoutinePost(this, it, RoutineLoadCallback())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened in onCreate.
        realm.close()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * An inner class, so invoking it writes the activity's routine, user and items fields.
     */
    private inner class RoutineLoadCallback : (Routine?, User?) -> Unit {
        override fun invoke(loadedRoutine: Routine?, loadedUser: User?) {
            routine = loadedRoutine
            user = loadedUser
            // Only render the info if it exists
            loadedRoutine?.let {
                (cachedView(ViewIds.progressBar) as ProgressBar?)?.visibility = View.GONE
                // items must be set before setupExerciseList below, which returns early while it
                // is null.
                items = loadedRoutine.exercises
                renderRoutine()
                (cachedView(ViewIds.contentScroll) as NestedScrollView).visibility = View.VISIBLE
                setupExerciseList()
            }
            // With an author, two separate reads fill the name and avatar from the user's
            // displayName and photoURL entries under users keyed by the user's id.
            if (loadedUser != null) {
                FirebaseDatabase.getInstance()
                    .reference
                    .child("users")
                    .child(loadedUser.id)
                    .child("displayName")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(e: DatabaseError) {
                            // TODO handle error
                        }
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // A null value becomes an empty name; a non-string value is shown
                            // through toString, so 42 displays as "42".
                            val dbResult = dataSnapshot.value ?: ""
                            (cachedView(ViewIds.userNameText) as TextView?)?.text = dbResult.toString()
                        }
                    })
                FirebaseDatabase.getInstance()
                    .reference
                    .child("users")
                    .child(loadedUser.id)
                    .child("photoURL")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(e: DatabaseError) {
                            // TODO handle error
                        }
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // A null or non-string value becomes empty, so no image load starts
                            // and the avatar keeps its layout image.
                            val photoURL = dataSnapshot.value as? String ?: ""
                            if (photoURL.isNotEmpty()) {
                                Picasso.get().load(photoURL).placeholder(R.drawable.user).into(cachedView(ViewIds.userAvatar) as CircleImageView?)
                            }
                        }
                    })
                (cachedView(ViewIds.voteCount) as TextView?)?.text = loadedUser.score.toString()
                (cachedView(ViewIds.voteCard) as CardView).setOnClickListener {
                    // voted is set at the end of the first tap, so later taps return here.
                    if (voted) return@setOnClickListener
                    // Adds 1 to the author's score through ChallengeTimer, while the displayed
                    // count is bumped locally without a reload.
                    ChallengeTimer.addUserScore(loadedUser, 1)
                    // increment the local value
                    if (cachedView(ViewIds.voteCount) != null) {
                        // Text that does not parse counts as 0, so "12" becomes "13" and ""
                        // becomes "1".
                        val localScore = (cachedView(ViewIds.voteCount) as TextView?)?.text?.toString()?.toIntOrNull() ?: 0
                        (cachedView(ViewIds.voteCount) as TextView?)?.text = (localScore + 1).toString()
                    }
                    voted = true
                }
            } else {
                // Without a user, hide the author and vote views
                (cachedView(ViewIds.userLayout) as LinearLayout).visibility = View.GONE
                (cachedView(ViewIds.userDetailsLayout) as LinearLayout).visibility = View.GONE
                (cachedView(ViewIds.voteCard) as CardView).visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * The same key is written by createIntent and read in onCreate.
         */
        private val REFERENCE_EXTRA = "reference"

        /**
         * Builds the intent this activity expects, carrying the reference that onCreate passes to
         * loadRoutinePost.
         */
        fun createIntent(context: Context, firebaseReferenceUrl: String): Intent {
            return Intent(context, PostDetailsActivity::class.java).apply {
                putExtra(REFERENCE_EXTRA, firebaseReferenceUrl)
            }
        }

        private const val TAG = "PostDetailsActivity"
    }
}
