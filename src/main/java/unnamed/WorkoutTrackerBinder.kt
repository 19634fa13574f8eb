// What WorkoutTrackerService hands to a client that binds it, and the channel it reports taps on.
package unnamed

import android.os.Binder
import io.flutter.plugin.common.MethodChannel
import me.brinelin.calisteniapp.services.WorkoutTrackerService

typealias PlatformChannel = MethodChannel

class WorkoutTrackerBinder(val service: WorkoutTrackerService) : Binder()
