// The signed-in user's account on the server: profile, role, billing set-up and the challenges
// joined; the community's shared routine posts and their authors' scores.
package repository

import android.content.Context
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import models.Routine
import models.ShareRole
import io.realm.RealmList
import models.RoutineExercise
import models.User
import models.UserRole
import purchasing.ProAccess
import java.util.Date

object ChallengeTimer {
    /** Start date (epoch millis) of each challenge the user joined, by challenge reference. */
    val startDates = mutableMapOf<String, Long>()

    private fun userReference(): DatabaseReference? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return null
        return FirebaseDatabase.getInstance().reference.child("users").child(uid)
    }

    /** Writes the user's name and photo under users/<uid>, then calls done. */
    fun setUser(context: Context, name: String?, photoUrl: Uri?, done: (() -> Unit)?) {
        val user = userReference() ?: return
        user.updateChildren(mapOf("displayName" to name, "photoURL" to photoUrl?.toString()))
            .addOnCompleteListener { done?.invoke() }
    }

    /** Sets up the billing service for the signed-in user. */
    fun initialize(context: Context) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        ProAccess.initialize(uid, context)
    }

    /** Follows the user's joined challenges (users/<uid>/challenges/<reference> = start date). */
    fun start() {
        userReference()?.child("challenges")?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val before = HashMap(startDates)
                startDates.clear()
                for (challenge in snapshot.children) {
                    val date = challenge.getValue(Long::class.java) ?: continue
                    startDates[challenge.key ?: continue] = date
                }
                (before.keys + startDates.keys).filter { before[it] != startDates[it] }.forEach { notifyObservers(it) }
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /** Calls back with the signed-in user's share role: PARTNER when users/<uid>/role says so, else USER. */
    fun resolveRole(callback: (ShareRole) -> Unit) {
        val user = userReference() ?: return
        user.child("role").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val role = snapshot.getValue(String::class.java)
                callback(if (ShareRole.PARTNER.name.equals(role, true)) ShareRole.PARTNER else ShareRole.USER)
            }

            override fun onCancelled(error: DatabaseError) = callback(ShareRole.USER)
        })
    }

    /**
     * Publishes the user's own routine as a shared post (routines/<reference>, with its author under
     * "user", as loadRoutinePost reads it, and a starting vote count), then calls back whether it was stored.
     */
    fun publishRoutine(routine: Routine, voteCount: Int, callback: (Boolean) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return callback(false)
        val post = FirebaseDatabase.getInstance().reference.child("routines").child(routine.reference)
        post.setValue(routine)
            .continueWithTask { post.updateChildren(mapOf("user" to uid, "voteCount" to voteCount)) }
            .addOnCompleteListener { callback(it.isSuccessful) }
    }

    /** Who follows the start date of each challenge, by challenge reference. */
    private val observers = mutableMapOf<String, MutableList<(Date?) -> Unit>>()

    private fun startDate(reference: String): Date? = startDates[reference]?.let { Date(it) }

    private fun notifyObservers(reference: String) {
        observers[reference]?.forEach { it(startDate(reference)) }
    }

    /**
     * Joins the challenge now: its start date is stored under users/<uid>/challenges and passed to
     * its observers on the main thread, as the database's own events are.
     */
    fun join(reference: String?) {
        reference ?: return
        val now = System.currentTimeMillis()
        startDates[reference] = now
        userReference()?.child("challenges")?.child(reference)?.setValue(now)
        Handler(Looper.getMainLooper()).post { notifyObservers(reference) }
    }

    /** Calls observer with the challenge's start date (null while not joined) now and on each change. */
    fun observeStartDate(reference: String?, observer: (Date?) -> Unit) {
        reference ?: return
        observers.getOrPut(reference) { mutableListOf() }.add(observer)
        observer(startDate(reference))
    }

    /** Ticks the seconds left until the challenge's start date, once a second, while that date is ahead. */
    fun startCountdown(reference: String?, tick: (Long) -> Unit) {
        observeStartDate(reference) { date ->
            val left = (date?.time ?: 0L) - System.currentTimeMillis()
            if (left > 0) object : CountDownTimer(left, 1000) {
                override fun onTick(millisUntilFinished: Long) = tick(millisUntilFinished / 1000)
                override fun onFinish() = tick(0)
            }.start()
        }
    }

    /** Sets the signed-in user's name and photo on the account and under users/<uid>, then calls done. */
    fun updateProfile(context: Context, name: String?, photoUrl: Uri?, done: (() -> Unit)?) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val request = UserProfileChangeRequest.Builder().setDisplayName(name).setPhotoUri(photoUrl).build()
        user.updateProfile(request).addOnCompleteListener { setUser(context, name, photoUrl, done) }
    }

    /** The signed-in user's role (users/<uid>/role); null without a user or a known role. */
    fun fetchRole(callback: (UserRole?) -> Unit) {
        val user = userReference() ?: return callback(null)
        user.child("role").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val role = snapshot.getValue(String::class.java)
                callback(UserRole.values().firstOrNull { it.name.equals(role, ignoreCase = true) })
            }

            override fun onCancelled(error: DatabaseError) = callback(null)
        })
    }

    /** Adds points to the author's score (users/<id>/score). */
    fun addUserScore(user: User, points: Int) {
        FirebaseDatabase.getInstance().reference.child("users").child(user.id).child("score")
            .runTransaction(object : Transaction.Handler {
                override fun doTransaction(currentData: MutableData): Transaction.Result {
                    currentData.value = (currentData.getValue(Long::class.java) ?: 0L) + points
                    return Transaction.success(currentData)
                }

                override fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?) {}
            })
    }

    /**
     * Reads the shared routine post at the database URL (the routine's fields, its exercises and
     * the author's id under "user"), then its author's score, and calls back with the routine
     * (its firReferenceURL the URL) and the author; null for what is not there.
     */
    fun loadRoutinePost(context: Context, reference: String, callback: (Routine?, User?) -> Unit) {
        val database = FirebaseDatabase.getInstance()
        database.getReferenceFromUrl(reference).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val routine = snapshot.getValue(Routine::class.java) ?: return callback(null, null)
                routine.reference = routine.reference ?: snapshot.key
                routine.firReferenceURL = reference
                routine.exercises = snapshot.child("exercises").children
                    .mapNotNullTo(RealmList()) { it.getValue(RoutineExercise::class.java) }
                val authorId = snapshot.child("user").getValue(String::class.java) ?: return callback(routine, null)
                database.reference.child("users").child(authorId).child("score")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(score: DataSnapshot) {
                            callback(routine, User().apply {
                                id = authorId
                                this.score = score.getValue(Int::class.java) ?: 0
                            })
                        }

                        override fun onCancelled(error: DatabaseError) = callback(routine, null)
                    })
            }

            override fun onCancelled(error: DatabaseError) = callback(null, null)
        })
    }
}
