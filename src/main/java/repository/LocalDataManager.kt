// The user's data kept on the device: progress through programs and challenges, own routines and
// favourites.
package repository

import io.realm.Realm
import models.Challenge
import models.ChallengeDay
import models.Program
import models.Routine

object LocalDataManager {

    /** Puts every program, phase, challenge and challenge day back to not started. */
    fun resetProgress(realm: Realm) {
        realm.executeTransaction {
            for (program in it.where(Program::class.java).findAll()) {
                program.isRunning = false
                program.isStarted = false
                program.completedPhases = 0
                program.currentPhase = 0
                program.unlockedSessions = 0
            }
            for (day in it.where(ChallengeDay::class.java).findAll()) day.isCompleted = false
            for (challenge in it.where(Challenge::class.java).findAll()) challenge.startDate = null
        }
    }

    /** Resets the progress, deletes the user's own routines and clears the favourites. */
    fun deleteData(realm: Realm) {
        resetProgress(realm)
        realm.executeTransaction {
            it.where(Routine::class.java).equalTo("isCustom", true).findAll().deleteAllFromRealm()
            for (routine in it.where(Routine::class.java).equalTo("isFavorite", true).findAll()) routine.isFavorite = false
        }
    }
}
