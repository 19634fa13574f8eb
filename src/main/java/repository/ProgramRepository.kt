// Starts, pauses and resets the user's run of a program in the given Realm.
package repository

import io.realm.Realm
import models.Program

object ProgramRepository {

    /** Runs the program; a first start makes its first phase current and opens its sessions. */
    fun start(realm: Realm, program: Program?) {
        program ?: return
        realm.executeTransaction {
            program.isRunning = true
            program.isStarted = true
            if (program.currentPhase == 0) program.currentPhase = 1
            program.unlockedSessions = maxOf(program.unlockedSessions, program.currentPhase)
        }
    }

    fun pause(realm: Realm, program: Program?) {
        program ?: return
        realm.executeTransaction { program.isRunning = false }
    }

    /** Back to never started: no phase completed or current, no session open. */
    fun reset(realm: Realm, program: Program?) {
        program ?: return
        realm.executeTransaction {
            program.isRunning = false
            program.isStarted = false
            program.completedPhases = 0
            program.currentPhase = 0
            program.unlockedSessions = 0
            program.phases.forEach { it.isCompleted = false }
        }
    }
}
