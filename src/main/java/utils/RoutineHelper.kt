// What the workout screens need to know of a routine: its type, its id in the workout history and
// the details the workout summary shows.
package utils

import io.realm.Realm
import models.Routine
import org.json.JSONArray
import org.json.JSONObject
import repository.ChallengeRepository

object RoutineHelper {

    /** Program and challenge routines are named after them ("program-basics-1-a", "challenge-10-days-1-routine"). */
    fun routineType(routine: Routine?): RoutineType = when {
        routine?.reference?.startsWith("program-") == true -> RoutineType.Program
        routine?.reference?.startsWith("challenge-") == true -> RoutineType.Challenge
        routine?.isCustom == true -> RoutineType.CustomSession
        else -> RoutineType.Session
    }

    /** The reference as a database key: "." "#" "$" "[" "]" and "/" become "_". */
    fun toRoutineId(reference: String): String = reference.replace(Regex("[.#$\\[\\]/]"), "_")

    /** The routine's name and type, and each entry with its exercises' names. */
    fun routineDetails(routine: Routine, realm: Realm): JSONObject {
        val exercises = JSONArray()
        routine.exercises.forEach { entry ->
            val names = entry.reference.orEmpty().split(",").map { ChallengeRepository.findExercise(realm, it)?.name ?: it }
            exercises.put(
                JSONObject()
                    .put("reference", entry.reference)
                    .put("names", JSONArray(names))
                    .put("sets", entry.sets)
                    .put("reps", entry.reps)
                    .put("units", entry.units)
            )
        }
        return JSONObject()
            .put("name", routine.name)
            .put("type", routineType(routine).name)
            .put("laps", routine.laps)
            .put("exercises", exercises)
    }
}
