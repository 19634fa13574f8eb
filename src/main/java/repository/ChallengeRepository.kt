// Lookups of programs, challenges, their days and what the days hold, in the given Realm; the
// challenges' progress sent to the server.
package repository

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import models.Challenge
import models.ChallengeDay
import models.Exercise
import models.Program
import models.Routine
import models.SmartProgression

object ChallengeRepository {

    /** The program phase or challenge day that holds the routine with this reference. */
    fun findDay(realm: Realm, routineReference: String?): ChallengeDay? {
        routineReference ?: return null
        return realm.where(ChallengeDay::class.java).findAll()
            .firstOrNull { day -> day.routines.any { it.reference == routineReference } }
    }

    /** The program whose phases hold the phase with this reference. */
    fun findProgram(realm: Realm, phaseReference: String?): Program? {
        phaseReference ?: return null
        return realm.where(Program::class.java).findAll()
            .firstOrNull { program -> program.phases.any { it.reference == phaseReference } }
    }

    /** The challenge whose days hold the day with this reference. */
    fun findChallenge(realm: Realm, dayReference: String?): Challenge? {
        dayReference ?: return null
        return realm.where(Challenge::class.java).findAll()
            .firstOrNull { challenge -> challenge.days.any { it.reference == dayReference } }
    }

    fun findExercise(realm: Realm, reference: String?): Exercise? =
        realm.where(Exercise::class.java).equalTo("reference", reference).findFirst()

    /** The smart progression that has this routine among its routines or as its test routine. */
    fun findSmartProgression(realm: Realm, routine: Routine?): SmartProgression? {
        val reference = routine?.reference ?: return null
        return realm.where(SmartProgression::class.java).findAll().firstOrNull { progression ->
            progression.testRoutine?.reference == reference || progression.routines.any { it.reference == reference }
        }
    }

    /** Completes the phase in its program; the next phase becomes current and its sessions open. */
    fun markPhaseCompleted(realm: Realm, phase: ChallengeDay?) {
        if (phase == null || phase.isCompleted) return
        val program = findProgram(realm, phase.reference)
        realm.executeTransaction {
            phase.isCompleted = true
            program ?: return@executeTransaction
            program.completedPhases += 1
            program.currentPhase += 1
            program.unlockedSessions = maxOf(program.unlockedSessions, program.currentPhase)
        }
    }

    /** The share of the challenge's days marked completed, from 0 to 1; 0 for an unknown or empty challenge. */
    fun progress(realm: Realm, challengeReference: String?): Double {
        val days = realm.where(Challenge::class.java).equalTo("reference", challengeReference).findFirst()?.days
        if (days.isNullOrEmpty()) return 0.0
        return days.count { it.isCompleted }.toDouble() / days.size
    }

    /** Marks every day of the challenge not completed. */
    fun resetProgress(realm: Realm, challenge: Challenge?) {
        val days = challenge?.days ?: return
        realm.executeTransaction { days.forEach { it.isCompleted = false } }
    }

    /**
     * Writes the start date of each challenge started here to the signed-in user's joined
     * challenges (users/<uid>/challenges, read back by ChallengeTimer.start); without a user
     * nothing is written. After each challenge it reports its share of 100 to onProgress.
     */
    fun syncAll(realm: Realm, context: Context, onProgress: (Int) -> Unit) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        val challenges = realm.where(Challenge::class.java).findAll()
        challenges.forEachIndexed { index, challenge ->
            val startDate = challenge.startDate
            if (uid != null && startDate != null) {
                FirebaseDatabase.getInstance().reference.child("users").child(uid).child("challenges")
                    .child(challenge.reference).setValue(startDate.time)
            }
            onProgress((index + 1) * 100 / challenges.size - index * 100 / challenges.size)
        }
    }
}
