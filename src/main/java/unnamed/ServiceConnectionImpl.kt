/*
 * Routes bound-service callbacks for several unrelated services through one ServiceConnection,
 * where kind picks both the type target is cast to and what each callback does. Kind 0 links a
 * geolocation service to its plugin. Kinds 1 and 2 give a workout tracker service to one of two
 * activity types and replay a call left in pendingCall. Kind 4 stores a billing override service
 * on its client. Kind 3 and every other value post the event as a task on a session's handler. On
 * connect the service is stored on the target, and on disconnect kinds 0, 1, 2 and 4 clear it
 * again.
 */
package unnamed

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.baseflow.geolocator.GeolocatorLocationService
import kotlinx.coroutines.launch
import me.brinelin.calisteniapp.MainActivityDefault
import me.brinelin.calisteniapp.MainActivityWithoutImpeller
import me.brinelin.calisteniapp.services.WorkoutTrackerService

/**
 * target is the object that owns the binding, and kind decides its type; both are fixed at
 * construction, so one instance only ever runs one branch of each callback.
 */
class ServiceConnectionImpl(
    val target: Any,
    val kind: Int,
) : ServiceConnection {
    /**
     * Most branches cast target and binder without checks, so pairing a kind with the wrong target
     * or binder type throws a cast exception.
     */
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        when (kind) {
            0 -> {
                // A binder of any other type, including null, is ignored and plugin.d stays unset.
                if (binder is GeolocatorBinder) {
                    val plugin = target as GeolocatorPlugin
                    val locationService: GeolocatorLocationService = binder.locationService
                    // Stores the service on the plugin, copies plugin.b onto the service's f, and
                    // increments c, the value the log line reports.
                    plugin.d = locationService
                    locationService.f = plugin.b
                    locationService.c += 1
                    Log.d("FlutterGeolocator", "Flutter engine connected. Connected engine count ${locationService.c}")
                    // Only a stream handler that already exists receives the service in its e
                    // field.
                    val streamHandler = plugin.f
                    if (streamHandler != null) {
                        streamHandler.e = locationService
                    }
                }
            }
            // A null binder, another binder type or another activity type throws at these casts.
            1 -> {
                val trackerBinder = binder as WorkoutTrackerBinder
                val activity = target as MainActivityDefault
                val service: WorkoutTrackerService = trackerBinder.service
                // Stored first, so the steps below can read the service back through
                // activity.workoutService.
                activity.workoutService = service
                val map = activity.pendingMap
                // The start notification is shown and the activity's method channel is handed to
                // the service only when pendingMap is set; otherwise the service's channel is left
                // as it was.
                if (map != null) {
                    service.showStartNotification(map)
                    val currentService = activity.workoutService
                    if (currentService != null) {
                        currentService.methodChannel = activity.methodChannel
                    }
                }
                // Both flags are set before the queued call is replayed, so code run during the
                // replay sees serviceBound true and connecting false.
                activity.serviceBound = true
                activity.connecting = false
                // pendingCall holds a method name and an argument map; only that one call is
                // replayed against the new service.
                val pair = activity.pendingCall
                if (pair != null) {
                    val method = pair.first as String
                    // A non-null second value that is not a Map throws here, and a null one makes
                    // every method below do nothing.
                    val arguments = pair.second as Map<*, *>?
                    when (method) {
                        "warmUp" -> {
                            // warmUp, pause and segmentTransition all turn the map into a plan and
                            // run WorkoutAction in the service's scope, differing only in the last
                            // argument: 3, 0 and 1.
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                if (currentService != null) {
                                    val plan = WorkoutPlanMapper.fromMap(arguments)
                                    // launch returns at once, so the action may still be running
                                    // when pendingCall is cleared below.
                                    currentService.scope.launch {
                                        WorkoutAction(currentService, plan, null, 3).invoke()
                                    }
                                }
                            }
                        }
                        "rest" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                // rest, updateWorkout and getReady pass the raw map straight to a
                                // notification method without building a plan.
                                currentService?.showRestNotification(arguments)
                            }
                        }
                        "updateWorkout" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                currentService?.showNextNotification(arguments)
                            }
                        }
                        "pause" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                if (currentService != null) {
                                    val plan = WorkoutPlanMapper.fromMap(arguments)
                                    currentService.scope.launch {
                                        WorkoutAction(currentService, plan, null, 0).invoke()
                                    }
                                }
                            }
                        }
                        "getReady" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                currentService?.showGetReadyNotification(arguments)
                            }
                        }
                        "segmentTransition" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                if (currentService != null) {
                                    val plan = WorkoutPlanMapper.fromMap(arguments)
                                    currentService.scope.launch {
                                        WorkoutAction(currentService, plan, null, 1).invoke()
                                    }
                                }
                            }
                        }
                    }
                }
                // Cleared whether or not the method matched, so an unknown method name or null
                // arguments are dropped, not retried.
                activity.pendingCall = null
            }
            // Same steps as kind 1 for the other activity type; any change to either branch,
            // including the replayed method names, has to be repeated in the other.
            2 -> {
                val trackerBinder = binder as WorkoutTrackerBinder
                val activity = target as MainActivityWithoutImpeller
                val service: WorkoutTrackerService = trackerBinder.service
                activity.workoutService = service
                val map = activity.pendingMap
                if (map != null) {
                    service.showStartNotification(map)
                    val currentService = activity.workoutService
                    if (currentService != null) {
                        currentService.methodChannel = activity.methodChannel
                    }
                }
                activity.serviceBound = true
                activity.connecting = false
                val pair = activity.pendingCall
                if (pair != null) {
                    val method = pair.first as String
                    val arguments = pair.second as Map<*, *>?
                    when (method) {
                        "warmUp" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                if (currentService != null) {
                                    val plan = WorkoutPlanMapper.fromMap(arguments)
                                    currentService.scope.launch {
                                        WorkoutAction(currentService, plan, null, 3).invoke()
                                    }
                                }
                            }
                        }
                        "rest" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                currentService?.showRestNotification(arguments)
                            }
                        }
                        "updateWorkout" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                currentService?.showNextNotification(arguments)
                            }
                        }
                        "pause" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                if (currentService != null) {
                                    val plan = WorkoutPlanMapper.fromMap(arguments)
                                    currentService.scope.launch {
                                        WorkoutAction(currentService, plan, null, 0).invoke()
                                    }
                                }
                            }
                        }
                        "getReady" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                currentService?.showGetReadyNotification(arguments)
                            }
                        }
                        "segmentTransition" -> {
                            if (arguments != null) {
                                val currentService = activity.workoutService
                                if (currentService != null) {
                                    val plan = WorkoutPlanMapper.fromMap(arguments)
                                    currentService.scope.launch {
                                        WorkoutAction(currentService, plan, null, 1).invoke()
                                    }
                                }
                            }
                        }
                    }
                }
                activity.pendingCall = null
            }
            // Logs the event and then posts a task holding this connection and the binder to the
            // session's handler, so the binder is dealt with there, not inside this callback.
            3 -> {
                val session = target as PaymentSession
                session.logger.debug("ServiceConnectionImpl.onServiceConnected(%s)", name)
                session.handler().post(PaymentConnectedTask(this, binder))
            }
            4 -> {
                BillingLog.debug("BillingClientTesting", "Billing Override Service connected.")
                val client = target as BillingOverrideClient
                var overrideService: IBillingOverrideService? = null
                // A null binder leaves overrideService null, but the client still gets
                // connectionState 2 and the notifyState call.
                if (binder != null) {
                    // queryLocalInterface returns the service object itself when it lives in this
                    // process; otherwise the binder is wrapped in a proxy for the given interface
                    // descriptor.
                    val localInterface = binder.queryLocalInterface("com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideService")
                    overrideService = if (localInterface is IBillingOverrideService) {
                        localInterface
                    } else {
                        BillingOverrideServiceProxy(binder, "com.google.android.apps.play.billingtestcompanion.aidl.IBillingOverrideService", 6)
                    }
                }
                client.billingOverrideService = overrideService
                client.connectionState = 2
                client.notifyState(26)
            }
            else -> {
                val session = target as ReceiverSession
                session.logger.debug("ServiceConnectionImpl.onServiceConnected(%s)", name)
                session.handler().post(ReceiverConnectedTask(this, binder))
            }
        }
    }

    /**
     * Android calls this when the bound service's process is lost, not on an explicit unbind.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        when (kind) {
            0 -> {
                val plugin = target as GeolocatorPlugin
                val locationService = plugin.d
                // Acts only if a service was recorded: it clears that service's e field and drops
                // the plugin's reference.
                if (locationService != null) {
                    locationService.e = null
                    plugin.d = null
                }
            }
            // Only the bound flag and the service reference are reset; pendingMap, pendingCall and
            // connecting keep their values.
            1 -> {
                val activity = target as MainActivityDefault
                activity.serviceBound = false
                activity.workoutService = null
            }
            2 -> {
                val activity = target as MainActivityWithoutImpeller
                activity.serviceBound = false
                activity.workoutService = null
            }
            // Posts a task holding this connection and 0 to the session's handler instead of
            // changing state here; the fallback branch does the same with its own task and 1.
            3 -> {
                val session = target as PaymentSession
                session.logger.debug("ServiceConnectionImpl.onServiceDisconnected(%s)", name)
                session.handler().post(PaymentSessionTask(this, 0))
            }
            // Clears the stored service and sets connectionState back to 0, without the
            // notifyState call that the connect branch makes.
            4 -> {
                BillingLog.warn("BillingClientTesting", "Billing Override Service disconnected.")
                val client = target as BillingOverrideClient
                client.billingOverrideService = null
                client.connectionState = 0
            }
            else -> {
                val session = target as ReceiverSession
                session.logger.debug("ServiceConnectionImpl.onServiceDisconnected(%s)", name)
                session.handler().post(ReceiverSessionTask(this, 1))
            }
        }
    }
}
