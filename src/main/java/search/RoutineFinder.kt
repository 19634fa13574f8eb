/*
 * Finds the references of the routines that fit the tap and go answers: the muscles picked (by
 * their labels, against the routine's comma-separated muscleGroups), the index of the second
 * step's time answer (against the minutes the routine's duration starts with) and the level.
 * Only routines that name their muscle groups take part; the mode says which answers count.
 */
package search

import android.content.Context
import core.Muscle
import io.realm.Realm
import models.Routine
import java.util.Locale

object RoutineFinder {

    /** The minutes each answer of the second step allows, by its index. */
    private val timeRanges = listOf(0..10, 11..20, 21..Int.MAX_VALUE)

    fun find(realm: Realm, context: Context, muscles: List<Muscle>, timeIndex: Int, level: String, mode: FilterMode): List<String> {
        val names = muscles.map { context.getString(it.label).lowercase(Locale.ROOT) }
        return realm.where(Routine::class.java).findAll().filter { routine ->
            val groups = routine.muscleGroups?.split(",")?.map { it.trim().lowercase(Locale.ROOT) }
                ?: return@filter false
            val minutes = routine.duration?.trim()?.takeWhile { it.isDigit() }?.toIntOrNull()
            val musclesMatch = when (mode) {
                FilterMode.STRICT -> groups.containsAll(names)
                FilterMode.ANY -> true
                else -> groups.any { it in names }
            }
            val timeMatches = mode > FilterMode.SOME_MUSCLES || (minutes != null && timeRanges.getOrNull(timeIndex)?.contains(minutes) == true)
            val levelMatches = mode > FilterMode.ANY_TIME || routine.level.equals(level, ignoreCase = true)
            musclesMatch && timeMatches && levelMatches
        }.mapNotNull { it.reference }
    }
}
