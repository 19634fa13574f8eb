// The user's own routines: the free plan's limit on them and their saving.
package repository

import android.content.Context
import io.realm.Realm
import models.Routine
import purchasing.ProAccess

object RoutineManager {
    /** How many own routines a free user may keep. */
    const val FREE_ROUTINES_LIMIT = 3

    /** A pro user may always add one; a free user while below the free limit. */
    fun isAbleToCreateRoutine(context: Context): Boolean =
        ProAccess.isPro(context) || Realm.getDefaultInstance().use {
            it.where(Routine::class.java).equalTo("isCustom", true).findAll().size < FREE_ROUTINES_LIMIT
        }

    /** Stores the routine as one of the user's own, replacing the stored one with its reference. */
    fun addOrUpdateRoutine(realm: Realm, routine: Routine) {
        realm.executeTransaction {
            routine.isCustom = true
            it.copyToRealmOrUpdate(routine)
        }
    }
}
