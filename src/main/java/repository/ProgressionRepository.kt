// The routines of a smart progression: the starting routine a test level sets, the step each
// session's results take, and each exercise's state against the routine before it.
package repository

import io.realm.Realm
import models.Routine
import models.RoutineExercise
import models.SmartProgression
import session.WorkoutType
import java.util.Date
import java.util.UUID

object ProgressionRepository {

    /** How an entry of the current routine compares with the same entry of the routine before. */
    enum class ProgressionState { NEW, UPDATED, EQUAL, ROLLBACK }

    /** The levels the test offers: level n starts at (n + 1) quarters of the test's values. */
    const val LEVEL_COUNT = 3
    private const val STARTING_SETS = "3"
    /** The current routine and the one before it, so that each entry has a state. */
    private const val KEPT_ROUTINES = 2

    /**
     * Replaces the progression's routines with a starting routine: the test routine's exercises at
     * the share of the test's values that the level picks, each in STARTING_SETS sets.
     */
    fun applyProgression(realm: Realm, progression: SmartProgression?, level: Int) {
        val test = progression?.testRoutine ?: return
        val share = level.coerceIn(0, LEVEL_COUNT - 1) + 1
        realm.executeTransaction {
            val routine = newRoutine(progression)
            test.exercises.forEach { entry ->
                routine.exercises.add(RoutineExercise().apply {
                    reference = entry.reference
                    sets = STARTING_SETS
                    reps = mapValues(entry.reps) { value -> maxOf(1, value * share / (LEVEL_COUNT + 1)) }
                    units = entry.units
                })
            }
            progression.routines.clear()
            progression.routines.add(it.copyToRealm(routine))
        }
    }

    /** Clears the progression's routines, so that it starts again from its test. */
    fun reset(progression: SmartProgression?) {
        progression ?: return
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { progression.routines.clear() }
        }
    }

    /**
     * Puts a new current routine before the played one, one result per entry: a completed entry
     * moves up a step, a failed one keeps its values, and fails again at a kept or rolled-back
     * value roll it back a step. Only the routine before the current one is kept.
     */
    fun saveProgression(realm: Realm, progression: SmartProgression, results: Array<Boolean>) {
        val current = progression.routines.firstOrNull() ?: return
        realm.executeTransaction {
            val routine = newRoutine(progression)
            current.exercises.forEachIndexed { index, entry ->
                val step = when (results.getOrNull(index)) {
                    true -> 1
                    false -> when (getState(entry, progression)) {
                        ProgressionState.EQUAL, ProgressionState.ROLLBACK -> -1
                        else -> 0
                    }
                    null -> 0
                }
                routine.exercises.add(RoutineExercise().apply {
                    reference = entry.reference
                    sets = entry.sets
                    reps = mapValues(entry.reps) { value -> maxOf(1, value + step) }
                    units = entry.units
                })
            }
            progression.routines.add(0, it.copyToRealm(routine))
            while (progression.routines.size > KEPT_ROUTINES) {
                progression.routines.removeAt(progression.routines.size - 1).deleteFromRealm()
            }
        }
    }

    /** NEW when the routine before has no such entry, else how the entry's values changed. */
    fun getState(entry: RoutineExercise?, progression: SmartProgression?): ProgressionState {
        val routines = progression?.routines ?: return ProgressionState.NEW
        val index = routines.firstOrNull()?.exercises?.indexOfFirst { it === entry } ?: -1
        val previous = routines.getOrNull(1)?.exercises?.getOrNull(index)
        if (entry == null || previous == null || previous.reference != entry.reference) {
            return ProgressionState.NEW
        }
        val now = values(entry.reps).sum()
        val before = values(previous.reps).sum()
        return when {
            now > before -> ProgressionState.UPDATED
            now < before -> ProgressionState.ROLLBACK
            else -> ProgressionState.EQUAL
        }
    }

    private fun newRoutine(progression: SmartProgression) = Routine().apply {
        reference = "${WorkoutType.SmartRoutine.keyword()}-${progression.reference}-${UUID.randomUUID()}"
        name = progression.name
        level = progression.level
        createdAt = Date()
    }

    /** The numbers of a value list such as "8" or, for a superset, "8,10". */
    private fun values(reps: String?): List<Int> =
        reps?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()

    /** Applies the change to each number of the value list and keeps any other part as it is. */
    private fun mapValues(reps: String?, change: (Int) -> Int): String? =
        reps?.split(",")?.joinToString(",") { part -> part.trim().toIntOrNull()?.let(change)?.toString() ?: part }
}
