// What WorkoutTrackerService hands to a client that binds it.
package unnamed

import android.os.Binder
import me.brinelin.calisteniapp.services.WorkoutTrackerService

class WorkoutTrackerBinder(val service: WorkoutTrackerService) : Binder()
