/*
 * Runs one suspend task picked by an integer case, first casting the untyped payload to the type
 * that case expects, so a payload of the wrong type fails at the cast before any work starts. The
 * cases cover a widget refresh with a retry policy, emitting an event, starting a list session,
 * revoking permissions, awaiting values, reading preferences, recording installed widget
 * providers, opening a workout screen on connected watches and loading config sections. The result
 * depends on the case: a worker outcome, an awaited value, a preferences map or Unit. Any index
 * above 12 falls to the config-loading branch.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import me.brinelin.calisteniapp.widgets.CalendarWidgetRefreshWorker
import java.util.concurrent.Executor

/** Runs one of several background suspend tasks on [payload], chosen by [caseIndex]. */
public class BackgroundJobCoroutine(private val caseIndex: Int, private val payload: Any?) {
    public suspend fun run(): Any? = when (caseIndex) {
        0 -> {
            payload as CalendarWidgetRefreshWorker
            try {
                WidgetUpdates.updateAll(CalendarWidget(), payload.applicationContext)
                WidgetUpdates.updateAll(CalendarWidgetVariant(2), payload.applicationContext)
                WidgetUpdates.updateAll(CalendarWidgetVariant(0), payload.applicationContext)
                WidgetUpdates.updateAll(CalendarWidgetVariant(1), payload.applicationContext)
                // The four widget kinds update one after another, so an exception in any of them
                // skips the rest and goes to the retry decision.
                WorkerSuccess(WorkData.EMPTY)
            } catch (e: Exception) {
                val attempt = payload.getRunAttemptCount()
                // Attempt counts 0, 1 and 2 log a warning and ask for a retry, while 3 or more
                // gives a permanent failure.
                if (attempt < 3) {
                    Log.w("CalendarWidgetRefresh", "Calendar widget refresh failed. Retrying attempt ${attempt + 1}", e)
                    WorkerRetry()
                } else {
                    Log.e("CalendarWidgetRefresh", "Calendar widget refresh failed permanently after $attempt attempts", e)
                    WorkerFailure()
                }
            }
        }
        1 -> {
            payload as EventSink
            payload.emit(Tick.INSTANCE)
            Unit
        }
        2 -> {
            payload as ListItemsFactory
            // The session is keyed by the widget id, so each widget instance gets its own session.
            val sessionKey = SessionKey(payload.appWidgetId)
            try {
                ListItemsFactory.startSession(payload, sessionKey)
                Unit
            } catch (e: SessionException) {
                Log.e("GlanceRemoteViewService", "Error when trying to start session for list items", e)
            }
        }
        3 -> {
            payload as HealthPluginHandler
            Log.i("FLUTTER_HEALTH", "Revoking all Health Connect permissions")
            (payload.client as HealthClient).permissionController().revokeAll()
            Unit
        }
        4 -> {
            payload as SuspendAction
            payload.invoke()
            Unit
        }
        5 -> {
            payload as PendingTask
            payload.execute()
            Unit
        }
        6 -> {
            payload as PreferencesHolder
            // Only the first value emitted by the store is read, and an empty flow gives null,
            // which maps to the empty preferences object.
            val snapshot = Flows.firstOrNull(payload.dataStore.data) as PreferenceSnapshot?
            if (snapshot != null) snapshot.asMap() else EmptyPreferences.INSTANCE
        }
        7 -> {
            payload as ValueHolder
            payload.source.await()
        }
        8 -> {
            payload as Context
            // Only providers whose package matches this app are kept, and their class names go
            // into a set, so duplicates collapse before the store update.
            val registry = WidgetProviderRegistry(payload)
            val packageName = payload.packageName
            // Class names of this app's own widget providers
            val providerClassNames = registry.appWidgetManager.installedProviders
                .filter { it.provider.packageName == packageName }
                .map { it.provider.className }
                .toSet()
            (registry.store.value as PreferenceStore).update(KnownProvidersUpdate(providerClassNames, null, 0))
            Unit
        }
        9 -> {
            val context = (payload as WearLauncher).context as Context
            try {
                val apiClient = WearableApi(context, WearApiOptions.DEFAULT, 9).apiClient
                val request = NodesRequest(apiClient, 1)
                apiClient.dispatcher.enqueue(0, request)
                val task = ResultTasks.toTask(request, NodesConverter())
                // Waits for the list of connected watches, and a failure here or earlier is caught
                // and logged below.
                val nodes = (TaskAwaiting.await(task) as NodesResult).connectedNodes()
                val uri = Uri.parse("calisteniapp-wear://workout")
                val intent = Intent("android.intent.action.VIEW", uri)
                    .addCategory("android.intent.category.BROWSABLE")
                val dispatcher = BackgroundDispatchers.shared
                val executor: Executor = ExecutorConversions.asExecutor(IoDispatchers.pool)
                val launcher = RemoteLauncher(context, executor)
                // With no connected nodes the loop does nothing, and each launch future is only
                // given a listener rather than awaited, so a failed launch never reaches the catch
                // block.
                for (node in nodes) {
                    val future = launcher.startRemoteActivity(intent, node.id)
                    val listener = FutureListener(future, 17)
                    val listenerExecutor: Executor = ExecutorConversions.asExecutor(IoDispatchers.pool)
                    future.listeners.addListener(listener, listenerExecutor)
                }
            } catch (e: Exception) {
                Log.w("WearWorkout", "Could not find a watch to open", e)
            }
            Unit
        }
        10 -> {
            payload as UpdateLoop
            UpdateLoop.awaitUpdates(payload)
            Unit
        }
        11 -> {
            payload as CompletableValue
            payload.await()
        }
        12 -> {
            payload as SyncJob
            payload.sync()
            Unit
        }
        else -> {
            payload as ConfigSectionLoader
            // The two sections load in this order, each with its own task variant, 0 and then 1.
            ConfigSectionLoader.loadSection(payload, "ui_config", ConfigSectionTask(payload, null, 0))
            ConfigSectionLoader.loadSection(payload, "workflows", ConfigSectionTask(payload, null, 1))
            Unit
        }
    }
}
