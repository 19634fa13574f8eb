// The signed-in user's account on the server: profile, billing set-up and the challenges joined.
package repository

import android.content.Context
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import models.Routine
import models.ShareRole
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
     * Publishes the user's own routine as a shared post (routines/<reference>, with its author and
     * starting vote count), then calls back whether it was stored.
     */
    fun confirmAction(routine: Routine, voteCount: Int, callback: (Boolean) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return callback(false)
        val post = FirebaseDatabase.getInstance().reference.child("routines").child(routine.reference)
        post.setValue(routine)
            .continueWithTask { post.updateChildren(mapOf("userId" to uid, "voteCount" to voteCount)) }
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
}
