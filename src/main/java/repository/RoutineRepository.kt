// Changes to one stored routine: its favourite flag and its removal.
package repository

import io.realm.Realm
import models.Routine

object RoutineRepository {

    fun setFavorite(realm: Realm, routine: Routine?, isFavorite: Boolean) {
        routine ?: return
        realm.executeTransaction { routine.isFavorite = isFavorite }
    }

    fun deleteRoutine(realm: Realm, routine: Routine?) {
        routine ?: return
        realm.executeTransaction { routine.deleteFromRealm() }
    }
}
