/*
 * Runs one of eighteen suspend bodies as a single hand-built state machine, picked by `kind`. The
 * bodies cover app widget sessions and broadcasts, health record and permission calls, workout
 * commands and notifications, remote config and JSON fetches, a timeout watchdog,
 * table-invalidation tracking, and foreground work updates. A caller builds an instance with one
 * of the constructors, and `invoke` calls `create` to make a fresh copy bound to the new
 * completion and receiver. It then runs `invokeSuspend`, which branches on `kind` and resumes from
 * `label`. Values needed after a suspension are parked in `state`, and `label` is set before each
 * suspending call so the next resume enters at the right step.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.glance.appwidget.GlanceRemoteViewsService
import com.google.common.util.concurrent.ListenableFuture
import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.Instant
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.CoroutineContext
import me.brinelin.calisteniapp.services.WorkoutTrackerService
import me.brinelin.calisteniapp.wear.HealthJob
import me.brinelin.calisteniapp.wear.WearHealthWorker
import me.brinelin.calisteniapp.wear.contract.CommandAck
import me.brinelin.calisteniapp.wear.contract.HealthSyncPolicy
import me.brinelin.calisteniapp.wear.contract.WorkoutCommand
import me.brinelin.calisteniapp.wear.contract.WorkoutProtocol
import org.json.JSONObject

/**
 * Raised through `Failures.illegalState` whenever a body is resumed with a `label` it never sets,
 * for example label 2 in a body whose only suspension point is label 1.
 */
private const val RESUME_ERROR = "call to 'resume' before 'invoke' with coroutine"

/**
 * Suspend block shared by widget sessions, health sync, remote config and worker code;
 * [kind] selects which body runs.
 */
class WorkerCoroutine : SuspendLambdaBase, Function2<Any?, Any?, Any?> {
    /**
     * Fixed per instance and copied unchanged into every block built by `create`. It selects the
     * `invokeSuspend` branch; values from 0 to 16 have their own branch, and every other value
     * runs the notification body.
     */
    @JvmField
    val kind: Int

    /**
     * `argument`, `target` and `extra` hold the captured inputs of a body. Their meaning depends
     * on `kind`, so each branch casts them to the types its constructor stored.
     */
    @JvmField
    val argument: Any?

    @JvmField
    val target: Any?

    @JvmField
    val extra: Any?

    // Receiver of the block, or a value kept across a suspension point.
    @JvmField
    var state: Any? = null

    // Resume point of the state machine; the fetch generation for kind 9.
    @JvmField
    var label: Int = 0

    /**
     * Remote-config apply block (kind 9). The fetch generation is kept in `label`, not in a field
     * of its own, and that value is read again both as the generation check and as the
     * `finishFetch` argument.
     */
    constructor(
        response: FetchResponse,
        repository: RemoteConfigRepository,
        generation: Int,
        origin: ConfigOrigin,
        fetchedAt: Date,
        completion: CoroutineContinuation
    ) : super(2, completion) {
        // Kind 9 never suspends, so reusing `label` for the generation does not clash with the
        // resume-point role it has in other bodies.
        kind = 9
        state = response
        target = repository
        // For example, generation 4 stored here makes the block apply its payload only if the
        // repository's current generation is still 4.
        label = generation
        argument = origin
        extra = fetchedAt
    }

    /**
     * Foreground-update block (kind 16). Unlike the generic constructors, the context goes into
     * `argument` and the updater into `extra`.
     */
    constructor(
        worker: ManagedWorker,
        workSpec: WorkSpecRecord,
        updater: ForegroundUpdater,
        context: Context,
        completion: CoroutineContinuation
    ) : super(2, completion) {
        // The worker sits in `state` from the start, so it survives the suspension on its
        // foreground-info future.
        kind = 16
        state = worker
        target = workSpec
        extra = updater
        argument = context
    }

    /**
     * Composition-error block (kind 12). The error is stored in `state` because the body reads it
     * after resuming.
     */
    constructor(
        session: WidgetSession,
        context: Context,
        error: Throwable,
        watchdog: WatchdogJob,
        completion: CoroutineContinuation
    ) : super(2, completion) {
        // `create` for kind 12 passes `state` back into this constructor, so copies keep the same
        // error.
        kind = 12
        target = session
        argument = context
        state = error
        extra = watchdog
    }

    /**
     * Receiver-registration block (kind 7). The coroutine scope arrives later as the `create`
     * value and is stored in `state`.
     */
    constructor(
        context: Context,
        action: SuspendAction,
        listener: StateListener,
        completion: CoroutineContinuation
    ) : super(2, completion) {
        // `target` holds the action to run while the status receiver is registered.
        kind = 7
        argument = context
        target = action
        extra = listener
    }

    /**
     * Generic constructor for bodies whose receiver is supplied later through `create`. `state`
     * stays null here and `create` fills it with the receiver value.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        completion: CoroutineContinuation,
        kind: Int
    ) : super(2, completion) {
        // The `kind` parameter comes last so all generic call sites share one signature.
        this.kind = kind
        target = first
        argument = second
        extra = third
    }

    /**
     * Generic constructor for bodies whose first captured object is already known. It goes
     * straight into `state`, and `create` copies it forward rather than taking the receiver value.
     */
    constructor(
        receiver: Any?,
        first: Any?,
        second: Any?,
        third: Any?,
        completion: CoroutineContinuation,
        kind: Int
    ) : super(2, completion) {
        // `state` here is a captured owner object (health client owner, messenger, repository,
        // fetcher, watchdog, service), not a suspension slot.
        this.kind = kind
        state = receiver
        target = first
        argument = second
        extra = third
    }

    /**
     * Builds a fresh block for one run. Kinds 0, 1, 2, 3, 7 and 14 take `value` as their receiver
     * and store it in `state`. The other kinds ignore `value` and carry over `state` or `label`
     * from this instance.
     */
    override fun create(value: Any?, completion: CoroutineContinuation): CoroutineContinuation {
        val kind = this.kind
        val extra = this.extra
        val argument = this.argument
        val target = this.target
        // Each branch casts the captured fields back to the types the matching constructor
        // received. A mismatch between construction and `kind` would fail here with a
        // `ClassCastException`.
        when (kind) {
            0 -> {
                // The widget-state body needs the produced-state scope as its receiver, so `value`
                // is placed into `state` after construction.
                val block = WorkerCoroutine(target as WidgetSession, argument as Context, extra as SizeState, completion, 0)
                block.state = value
                return block
            }
            1 -> {
                val block = WorkerCoroutine(
                    target as Function2<*, *, *>,
                    argument as ReceiverScope,
                    extra as BroadcastReceiver.PendingResult,
                    completion,
                    1
                )
                block.state = value
                return block
            }
            2 -> {
                val block = WorkerCoroutine(target as WidgetReceiverHost, argument as Context, extra as IntArray, completion, 2)
                block.state = value
                return block
            }
            3 -> {
                val block = WorkerCoroutine(
                    target as RemoteViewsBinding,
                    argument as WidgetId,
                    extra as AppWidgetDefinition,
                    completion,
                    3
                )
                block.state = value
                return block
            }
            // Health delete: the client owner is taken from this instance's `state`, not from
            // `value`.
            4 -> return WorkerCoroutine(
                state as HealthClientOwner,
                target as RecordType,
                argument as String,
                extra as ResultCallback,
                completion,
                4
            )
            5 -> return WorkerCoroutine(target as ResultCallback, argument as HealthClientOwner, extra as ArrayList<*>, completion, 5)
            6 -> return WorkerCoroutine(
                state as StepsClientOwner,
                target as Instant,
                argument as Instant,
                extra as ResultCallback,
                completion,
                6
            )
            7 -> {
                val block = WorkerCoroutine(argument as Context, target as SuspendAction, extra as StateListener, completion)
                block.state = value
                return block
            }
            8 -> return WorkerCoroutine(
                state as WearMessenger,
                target as String,
                argument as CommandAck,
                extra as WorkoutCommand,
                completion,
                8
            )
            // Passes `label` as the generation argument, so a copy keeps the same fetch generation
            // the original was built with.
            9 -> return WorkerCoroutine(
                state as FetchResponse,
                target as RemoteConfigRepository,
                label,
                argument as ConfigOrigin,
                extra as Date,
                completion
            )
            10 -> return WorkerCoroutine(
                state as RemoteConfigRepository,
                target as ConfigRequest,
                argument as Collection<*>,
                extra as SnapshotConsumer,
                completion,
                10
            )
            11 -> return WorkerCoroutine(
                state as RemoteJsonFetcher,
                target as Map<*, *>,
                argument as JsonHandler,
                extra as ErrorHandler,
                completion,
                11
            )
            // Argument order follows the dedicated kind-12 constructor, with the stored error
            // passed third.
            12 -> return WorkerCoroutine(target as WidgetSession, argument as Context, state as Throwable, extra as WatchdogJob, completion)
            13 -> return WorkerCoroutine(
                state as WatchdogJob,
                target as ClockSource,
                argument as CoroutineScopeHandle,
                extra as Function2<*, *, *>,
                completion,
                13
            )
            14 -> {
                val block = WorkerCoroutine(target as TableTracker, argument as IntArray, extra as Array<*>, completion, 14)
                block.state = value
                return block
            }
            15 -> return WorkerCoroutine(target as MethodInvocation, argument as ResultCallback, extra as HealthSyncBridge, completion, 15)
            // Uses the kind-16 constructor, whose parameter order differs from the fields it
            // fills.
            16 -> return WorkerCoroutine(state as ManagedWorker, target as WorkSpecRecord, extra as ForegroundUpdater, argument as Context, completion)
            else -> return WorkerCoroutine(
                state as WorkoutTrackerService,
                target as TrackerSnapshot,
                argument as String,
                extra as PendingIntent,
                completion,
                17
            )
        }
    }

    /**
     * Entry point for the `Function2` form: `p1` is the receiver value and `p2` the completion. A
     * new block is always created, so one instance can be started more than once.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            // The table-tracking body only ends by suspending in `collect` or by throwing. Its
            // return value is dropped and suspension is reported to the caller instead.
            14 -> {
                (create(p1, p2 as CoroutineContinuation) as WorkerCoroutine).invokeSuspend(Unit)
                // Any exception from the body still propagates, because it is thrown before this
                // return is reached.
                return SuspendMarker.COROUTINE_SUSPENDED
            }
            else -> return (create(p1, p2 as CoroutineContinuation) as WorkerCoroutine).invokeSuspend(Unit)
        }
    }

    // Keeps the tracked tables observed while invalidations are collected; releases them on failure.
    private fun trackTables(result: Any?): Any? {
        // `argument` holds table ids used directly as indexes into the observer count array.
        // `extra` holds the table names handed to the forwarder.
        val tableIds = argument as IntArray
        val tracker = target as TableTracker
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        val failure: Throwable
        // A failed resume from the context lookup (label 1) or the trigger sync (label 2) comes
        // after the counts were raised, so it is released below like a failure at label 3.
        var resumeFailure: Throwable? = null
        // Labels 1 and 2 are resumes that happen after the counts were raised. A failed result
        // there must still reach the release loop below, so it is captured instead of thrown.
        if (label == 1 || label == 2) {
            try {
                ResultChecks.throwOnFailure(result)
            } catch (e: Throwable) {
                resumeFailure = e
            }
        }
        // Label 3 is the resume from `collect`. Since collection is not expected to finish, even a
        // successful result is turned into an exception, and both outcomes release the counts.
        if (label == 3) {
            try {
                ResultChecks.throwOnFailure(result)
                // Thrown on purpose inside the `try` so that the catch records it as `failure` and
                // the counts are released.
                throw UnexpectedReturnException(0)
            } catch (e: Throwable) {
                failure = e
            }
        } else if (resumeFailure != null) {
            failure = resumeFailure
        } else {
            // Any label other than 0 to 3 is rejected, with no counts touched.
            if (label != 0 && label != 1 && label != 2) {
                Failures.illegalState(RESUME_ERROR)
                return null
            }
            val sink: FlowSink
            // Label 2 resumes after the trigger sync, so only the sink needs restoring before
            // collection starts.
            if (label == 2) {
                sink = state as FlowSink
                ResultChecks.throwOnFailure(result)
            } else {
                var context: Any? = null
                var needsSync = true
                // Label 1 resumes after obtaining the database context. `needsSync` stays true, so
                // the trigger sync runs with the resumed context.
                if (label == 1) {
                    sink = state as FlowSink
                    ResultChecks.throwOnFailure(result)
                    context = result
                } else {
                    // First entry: the receiver placed in `state` by `create` is the flow sink.
                    ResultChecks.throwOnFailure(result)
                    sink = state as FlowSink
                    // Counts are changed under the tracker's lock so concurrent observers see
                    // consistent per-table totals.
                    val counter = tracker.observerCounts
                    val lock = counter.lock as ReentrantLock
                    lock.lock()
                    var added = false
                    try {
                        for (tableId in tableIds) {
                            val counts = counter.counts as LongArray
                            // Only a 0 to 1 transition marks a sync as needed. For example, ids
                            // [2, 5] with counts 0 and 3 become 1 and 4, and only table 2 sets
                            // `needsSync`.
                            if (counts[tableId]++ == 0L) {
                                counter.needsSync = true
                                added = true
                            }
                        }
                    } finally {
                        lock.unlock()
                    }
                    // If every table already had observers, no trigger change is required, so the
                    // context lookup and the sync are both skipped.
                    if (added) {
                        state = sink
                        label = 1
                        // The sink is saved in `state` and `label` is set first, because this call
                        // may suspend and resume at label 1.
                        context = DatabaseContexts.obtain(tracker.database, this)
                        if (context === suspended) {
                            return suspended
                        }
                    }
                    // A false value here sends the flow straight to collection; a true one runs
                    // the sync with the context just obtained.
                    needsSync = added
                }
                // When `needsSync` is true, `context` is always non-null: either it came from the
                // label 1 resume or it was set after raising a count.
                if (needsSync) {
                    // The sync block runs on the database context so the trigger updates happen
                    // off the caller's dispatcher.
                    val block = SyncTablesBlock(tracker, null, 12)
                    state = sink
                    label = 2
                    // If the switch suspends, the resume arrives at label 2 with the sink restored
                    // from `state`.
                    if (CoroutineSupport.switchContext(context as CoroutineContext, block, this) === suspended) {
                        return suspended
                    }
                }
            }
            // Any exception from building the forwarder or starting collection falls into the
            // release path below.
            try {
                val ref = ResultRef(0)
                val source = tracker.invalidations
                // The forwarder pairs the shared `ResultRef` with the sink, the table names and
                // the ids, so invalidations for these tables reach the sink.
                val forwarder = InvalidationForwarder(ref, sink, extra as Array<String>, tableIds)
                // `state` is cleared before the long-lived suspension so the sink is not held by
                // this slot during collection.
                state = null
                label = 3
                // The return value of `collect` is ignored. The block reports suspension, and
                // completion is only expected as a resume at label 3.
                source.collect(forwarder, this)
                return suspended
            } catch (e: Throwable) {
                failure = e
            }
        }
        // Release path: every count raised at label 0 is lowered once, under the same lock.
        val counter = tracker.observerCounts
        val lock = counter.lock as ReentrantLock
        lock.lock()
        try {
            for (tableId in tableIds) {
                val counts = counter.counts as LongArray
                // A 1 to 0 transition means no observer is left on that table, so a sync is
                // requested again. For example, counts 1 and 4 go to 0 and 3, and only table 2
                // flags the sync.
                if (counts[tableId]-- == 1L) {
                    counter.needsSync = true
                }
            }
        } finally {
            lock.unlock()
        }
        // The original failure is rethrown after the release, so callers still see why tracking
        // stopped.
        throw failure
    }

    /**
     * Handles a health-sync method call. It decodes the invocation arguments into a job, queues an
     * export on the IO dispatcher, schedules the unique background worker, and then reads the
     * export outcome to answer the callback.
     */
    private fun syncHealth(result: Any?): Any? {
        val bridge = extra as HealthSyncBridge
        val hostContext = bridge.context as HostContext
        val callback = argument as ResultCallback
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        // Valid resume points are 0 (start), 1 (after queueing the export) and 2 (after reading
        // the result).
        if (label != 0 && label != 1 && label != 2) {
            Failures.illegalState(RESUME_ERROR)
            return null
        }
        var job: HealthJob? = null
        // At label 0 a failed `result` is thrown before the `try`, so it is not turned into a
        // callback error.
        if (label == 0) {
            ResultChecks.throwOnFailure(result)
        } else if (label == 1) {
            job = state as HealthJob
        }
        var value = result
        try {
            // Labels 0 and 1 share the queue-result handling; label 2 skips straight to reading
            // the outcome.
            if (label != 2) {
                if (label == 1) {
                    ResultChecks.throwOnFailure(result)
                } else {
                    val codec = WorkoutProtocol.jsonCodec()
                    // The invocation arguments go through a JSON round trip to become a typed job,
                    // using the protocol's shared codec.
                    val json = WorkoutProtocol.jsonCodec().toJson((target as MethodInvocation).arguments)
                    job = codec.fromJson(json, JsonTypeRef(HealthJob::class.java)) as HealthJob
                    // A blank job key throws `IllegalArgumentException`, which the catch below
                    // reports as the generic health error.
                    require(!job.jobKey().isBlank())
                    // When the job's health context is not allowed by the sync policy, the call
                    // succeeds with null and nothing is queued.
                    if (!HealthSyncPolicy.isAllowed(job.healthContext())) {
                        callback.success(null)
                        return Unit
                    }
                    // The export store is built from the bridge's host context.
                    val store = HealthExportStore(hostContext, 2)
                    state = job
                    label = 1
                    // The job is kept in `state` because the export may suspend. On resume at
                    // label 1 it is read back for the later steps.
                    value = CoroutineSupport.switchContext(IoDispatcher.INSTANCE, QueueExportBlock(store, job, null), this)
                    if (value === suspended) {
                        return suspended
                    }
                }
                // A false result from the export queue becomes a storage error, and no worker is
                // scheduled.
                if (!(value as Boolean)) {
                    callback.error(null, "wear_storage", "Unable to queue health export")
                    return Unit
                }
                // A unique name with append-or-replace keeps a single worker chain for all queued
                // exports.
                WorkQueue.forContext(hostContext).enqueueUnique(
                    "wear-health",
                    UniqueWorkPolicy.APPEND_OR_REPLACE,
                    QueuedWorkBuilder(WearHealthWorker::class.java).build() as QueuedWork
                )
                state = null
                label = 2
                // `state` was cleared before this call, but `job` is still a local here, so it can
                // still be passed to the result block.
                value = CoroutineSupport.switchContext(IoDispatcher.INSTANCE, ExportResultBlock(bridge, job, null, 7), this)
                if (value === suspended) {
                    return suspended
                }
            } else {
                ResultChecks.throwOnFailure(result)
            }
            // Any outcome that is not a value outcome reports success with null.
            val outcome = value as ExportOutcome
            val valueOutcome = outcome as? ValueOutcome
            callback.success(if (valueOutcome != null) FutureResults.wrapValue(valueOutcome.value) else null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Every other exception, including a failed resume at labels 1 and 2, becomes a single
            // fixed error with no detail passed on.
            callback.error(null, "wear_health", "Health synchronization failed")
        }
        return Unit
    }

    /**
     * Dispatches on `kind`. Each branch checks `label`, rethrows a failed `result` with
     * `throwOnFailure`, and sets `label` before every suspending call.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (kind) {
            // Widget state setup: loads saved state if needed, then writes size, options, the
            // loaded value and a ready flag in one nested mutable snapshot.
            0 -> {
                val context = argument as Context
                val session = target as WidgetSession
                val loaded: Any?
                val scope: ProducedStateScope
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    scope = state as ProducedStateScope
                    ResultChecks.throwOnFailure(result)
                    loaded = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    scope = state as ProducedStateScope
                    // State is loaded only once per session, and only when the widget declares a
                    // state definition. Otherwise `loaded` stays null and the existing value is
                    // kept.
                    if (session.loadedState.value == null) {
                        val definition = session.widget.stateDefinition()
                        if (definition != null) {
                            state = scope
                            label = 1
                            loaded = session.stateLoader.loadState(context, definition, session.key, this)
                            if (loaded === suspended) {
                                return suspended
                            }
                        } else {
                            loaded = null
                        }
                    } else {
                        loaded = null
                    }
                }
                val sizeState = extra as SizeState
                // The writes need a mutable snapshot derived from the current one. A read-only
                // current snapshot ends in the error below.
                val current = SnapshotAccess.current()
                val parent = current as? MutableStateSnapshot
                if (parent != null) {
                    // All state writes happen in this nested snapshot and become visible together
                    // when `applyChanges` succeeds.
                    val nested = parent.takeNestedMutable(null, null)
                    if (nested != null) {
                        try {
                            val previous = nested.makeCurrent()
                            try {
                                val widgetId = session.widgetId
                                val optionsState = session.optionsState
                                val appWidgetId = widgetId.appWidgetId
                                // Ids from Int.MIN_VALUE to -2 are not bound to an installed widget.
                                if (!(Int.MIN_VALUE <= appWidgetId && appWidgetId < -1)) {
                                    val manager = context.getSystemService("appwidget") as AppWidgetManager
                                    val displayMetrics = context.resources.displayMetrics
                                    val appWidgetInfo = manager.getAppWidgetInfo(widgetId.appWidgetId)
                                    var size = 0L
                                    if (appWidgetInfo != null) {
                                        // The smaller of the declared minimum and the resize
                                        // minimum is used, and the resize value counts only if its
                                        // resize bit is set. For example, minWidth 250, a
                                        // horizontal resize bit and minResizeWidth 180 give 180.
                                        val minWidth = Math.min(
                                            appWidgetInfo.minWidth,
                                            if ((appWidgetInfo.resizeMode and 1) != 0) appWidgetInfo.minResizeWidth else Int.MAX_VALUE
                                        )
                                        val minHeight = Math.min(
                                            appWidgetInfo.minHeight,
                                            if ((2 and appWidgetInfo.resizeMode) != 0) appWidgetInfo.minResizeHeight else Int.MAX_VALUE
                                        )
                                        // Pixels are converted to density-independent units: 180
                                        // px at density 2.0 becomes 90.
                                        val density = displayMetrics.density
                                        size = CoroutineSupport.packSize(minWidth / density, minHeight / density)
                                    }
                                    // A widget with no provider info gets a packed size of 0.
                                    sizeState.value = PackedSize(size)
                                    // Options are fetched only when none are set yet, so existing
                                    // options are not overwritten.
                                    if (optionsState.value == null) {
                                        optionsState.value = manager.getAppWidgetOptions(widgetId.appWidgetId)
                                    }
                                }
                                // A null `loaded` leaves any previously loaded state untouched.
                                if (loaded != null) {
                                    session.loadedState.value = loaded
                                }
                                // Setting the produced-state scope to true marks setup as done.
                                scope.value = true
                            } finally {
                                StateSnapshot.restoreCurrent(previous)
                            }
                            // `ensureSuccess` throws if the nested changes conflict; `dispose` in
                            // the `finally` still runs.
                            nested.applyChanges().ensureSuccess()
                        } finally {
                            nested.dispose()
                        }
                        return Unit
                    }
                }
                // Reached only when the current snapshot is not mutable or a nested mutable
                // snapshot cannot be taken.
                Failures.illegalState("Cannot create a mutable snapshot of an read-only snapshot")
                return null
            }
            // Runs a broadcast-receiver block in its own scope, then always cancels that scope and
            // finishes the pending broadcast result.
            1 -> {
                val pendingResult = extra as BroadcastReceiver.PendingResult
                val receiverScope = argument as ReceiverScope
                if (label != 0 && label != 1) {
                    Failures.illegalState(RESUME_ERROR)
                    return null
                }
                // A failed result at label 0 is thrown before the cleanup `try`, so cleanup runs
                // only once the block has been started.
                if (label == 0) {
                    ResultChecks.throwOnFailure(result)
                }
                var failure: Throwable? = null
                try {
                    // The inner `try` logs ordinary failures and swallows them. Cancellation
                    // escapes to the outer catch and is rethrown only after cleanup.
                    try {
                        if (label == 1) {
                            ResultChecks.throwOnFailure(result)
                        } else {
                            val scope = state as CoroutineScopeHandle
                            val block = target as Function2<Any?, Any?, Any?>
                            label = 1
                            // `label` is set before the call, so a suspending block resumes into
                            // the label 1 check.
                            if (block.invoke(scope, this) === suspended) {
                                return suspended
                            }
                        }
                    } catch (e: CancellationException) {
                        // Passed to the outer catch, which keeps it as `failure`.
                        throw e
                    } catch (e: Throwable) {
                        // Non-cancellation failures, including a failed resume at label 1, are
                        // only logged; the broadcast still finishes normally.
                        Log.e("GlanceAppWidget", "BroadcastReceiver execution failed", e)
                    }
                } catch (e: Throwable) {
                    failure = e
                }
                // The receiver scope is cancelled on every path. A failure from the cancel
                // replaces any earlier stored failure.
                try {
                    Cancellation.cancel(receiverScope, null)
                } catch (e: Throwable) {
                    failure = e
                }
                // The pending result is finished on every path. `IllegalStateException` from
                // `finish` is logged instead of thrown.
                try {
                    pendingResult.finish()
                } catch (e: IllegalStateException) {
                    Log.e("GlanceAppWidget", "Error thrown when trying to finish broadcast", e)
                }
                // Rethrown only after both cleanup steps have run.
                if (failure != null) {
                    throw failure
                }
                return Unit
            }
            // Updates several widget ids at once, starting one async update per id in the given
            // scope and waiting for all of them.
            2 -> {
                val context = argument as Context
                val host = target as WidgetReceiverHost
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = state as CoroutineScopeHandle
                    // The scope is prepared before any updates start inside it.
                    WidgetReceiverHost.prepareScope(host, scope, context)
                    val widgetIds = extra as IntArray
                    val updates = ArrayList<Any?>(widgetIds.size)
                    for (widgetId in widgetIds) {
                        // One deferred per id, in id order. An empty id array produces an empty
                        // list.
                        updates.add(CoroutineSupport.startAsync(scope, WidgetUpdateBlock(host, context, widgetId, null)))
                    }
                    label = 1
                    // Resumes at label 1 once every update finished; a failed update comes back
                    // through `throwOnFailure`.
                    if (Deferreds.awaitEach(updates, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            // Starts a widget session for one id unless one is already running, then waits for
            // that session to complete.
            3 -> {
                val widgetId = argument as WidgetId
                val service: GlanceRemoteViewsService = (target as RemoteViewsBinding).service
                // Label 3 is the resume from `awaitCompletion`, and its result is passed through
                // as this block's result.
                if (label == 3) {
                    ResultChecks.throwOnFailure(result)
                    return result
                }
                if (label != 0 && label != 1 && label != 2) {
                    Failures.illegalState(RESUME_ERROR)
                    return null
                }
                val registry = state as SessionRegistry
                // Labels 0 and 1 check whether a session is running and start one; label 2 resumes
                // after the start.
                if (label != 2) {
                    val running: Any?
                    if (label == 1) {
                        ResultChecks.throwOnFailure(result)
                        running = result
                    } else {
                        ResultChecks.throwOnFailure(result)
                        // The registry key is derived from the app widget id, and the same key is
                        // used to fetch the session afterwards.
                        val key = SharedUtils.sessionKey(widgetId.appWidgetId)
                        state = registry
                        label = 1
                        running = registry.isRunning(service, key, this)
                        if (running === suspended) {
                            return suspended
                        }
                    }
                    // An already running session makes the block return null without waiting.
                    if (running as Boolean) {
                        return null
                    }
                    // A new session is built from the widget definition and id. The last argument
                    // is passed through unchanged.
                    val session = WidgetSession(extra as AppWidgetDefinition, widgetId, null, 252)
                    state = registry
                    label = 2
                    if (registry.start(service, session, this) === suspended) {
                        return suspended
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                }
                // The session is read back from the registry by key rather than from the local
                // created above, since a resume at label 2 only has the registry in `state`.
                val key = SharedUtils.sessionKey(widgetId.appWidgetId)
                val session = registry.sessions.get(key) as WidgetSession
                state = null
                label = 3
                // Returns the completion result directly or `COROUTINE_SUSPENDED`; a later resume
                // lands at label 3.
                return session.awaitCompletion(this)
            }
            // Deletes one health record by id and answers the callback with true on success or
            // false on any exception.
            4 -> {
                val callback = extra as ResultCallback
                val recordId = argument as String
                var failure: Exception? = null
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    try {
                        ResultChecks.throwOnFailure(result)
                    } catch (e: Exception) {
                        failure = e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    try {
                        val client = (state as HealthClientOwner).client as HealthClient
                        val recordType = target as RecordType
                        val ids = listOf(recordId)
                        label = 1
                        // A single-id list is passed, with an empty second id list.
                        if (client.deleteRecords(recordType, ids, EmptyIdList.INSTANCE, this) === suspended) {
                            return suspended
                        }
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                // Success is reported only when neither the delete nor its resume recorded a
                // failure.
                if (failure == null) {
                    try {
                        callback.success(true)
                        Log.i("FLUTTER_HEALTH::SUCCESS", "[Health Connect] Record with UUID $recordId was successfully deleted!")
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                // Failures are logged with message and stack trace and then reported as a false
                // success, not as an error.
                if (failure != null) {
                    Log.e("FLUTTER_HEALTH::ERROR", "Error deleting record with UUID: $recordId")
                    Log.e("FLUTTER_HEALTH::ERROR", failure.message ?: "unknown error")
                    Log.e("FLUTTER_HEALTH::ERROR", StackTraces.describe(failure))
                    // A failure while sending the true result also ends here.
                    callback.success(false)
                }
                return Unit
            }
            // Checks whether every requested health permission is currently granted and returns a
            // boolean to the callback.
            5 -> {
                val callback: ResultCallback
                val granted: Any?
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    callback = state as ResultCallback
                    ResultChecks.throwOnFailure(result)
                    granted = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    callback = target as ResultCallback
                    val permissions = ((argument as HealthClientOwner).client as HealthClient).permissions()
                    state = callback
                    label = 1
                    // The callback is kept in `state` across this suspension, because on resume it
                    // is read back from `state` instead of `target`.
                    granted = permissions.grantedPermissions(this)
                    if (granted === suspended) {
                        return suspended
                    }
                }
                // Returns true only if the granted set contains every requested permission. An
                // empty request list gives true.
                callback.success((granted as Set<*>).containsAll(extra as ArrayList<*>))
                return Unit
            }
            // Totals steps between two instants and returns the count, or null on any exception.
            6 -> {
                val callback = extra as ResultCallback
                var failure: Exception? = null
                var aggregated: Any? = null
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    try {
                        ResultChecks.throwOnFailure(result)
                        aggregated = result
                    } catch (e: Exception) {
                        failure = e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    try {
                        val client = (state as StepsClientOwner).client as HealthClient
                        val metrics = SetFactory.single(StepsMetrics.TOTAL)
                        val start = target as Instant
                        val end = argument as Instant
                        // Equal or reversed times throw. The catch below turns that into a null
                        // result.
                        if (!start.isBefore(end)) {
                            throw IllegalArgumentException("end time needs be after start time")
                        }
                        // The query asks only for the total steps metric over the closed range,
                        // with an empty data-source filter.
                        val query = AggregateQuery(metrics, TimeRange(start, end, null), EmptySourceSet.INSTANCE)
                        label = 1
                        aggregated = client.aggregate(query, this)
                        if (aggregated === suspended) {
                            return suspended
                        }
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                if (failure == null) {
                    try {
                        // A missing total is reported as 0, not null. For example, a query with no
                        // records returns 0 steps.
                        val total = (aggregated as AggregateResult).get(StepsMetrics.TOTAL) as Long?
                        var steps = 0L
                        if (total != null) {
                            steps = total
                        }
                        Log.i("FLUTTER_HEALTH::SUCCESS", "returning $steps steps")
                        callback.success(steps)
                    } catch (e: Exception) {
                        failure = e
                    }
                }
                // Every exception, from the query, from its resume or from the callback, ends in a
                // logged stack trace and a null result.
                if (failure != null) {
                    Log.e("FLUTTER_HEALTH::ERROR", "Unable to return steps due to the following exception:")
                    Log.e("FLUTTER_HEALTH::ERROR", Log.getStackTraceString(failure))
                    callback.success(null)
                }
                return Unit
            }
            // Runs an action while a status receiver is registered, unregistering it on every exit
            // path, and returns the action's value.
            7 -> {
                val context = argument as Context
                val receiver: StatusReceiver
                var value: Any? = null
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    receiver = state as StatusReceiver
                    try {
                        ResultChecks.throwOnFailure(result)
                        value = result
                    } catch (e: Throwable) {
                        context.unregisterReceiver(receiver)
                        throw e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    val scope = state as CoroutineScopeHandle
                    // The receiver forwards status changes through the adapter to the listener,
                    // within the given scope.
                    receiver = StatusReceiver(CallbackAdapter(22, scope, extra as StateListener))
                    // Registration comes before `checkCurrent` so that changes happening right
                    // after the initial check are not missed.
                    context.registerReceiver(receiver, StatusReceiver.FILTER)
                    try {
                        // Reports the current status once, before any broadcast arrives.
                        receiver.checkCurrent(context)
                        val action = target as SuspendAction
                        state = receiver
                        label = 1
                        value = action.invoke(this)
                    } catch (e: Throwable) {
                        // A failure while checking or starting the action unregisters the receiver
                        // before rethrowing.
                        context.unregisterReceiver(receiver)
                        throw e
                    }
                    if (value === suspended) {
                        return suspended
                    }
                }
                // Reached after the action completes, directly or through a resume, so the
                // receiver is released exactly once here.
                context.unregisterReceiver(receiver)
                return value
            }
            // Runs a workout command on the IO dispatcher, then sends its acknowledgement to the
            // wear node.
            8 -> {
                val ack = argument as CommandAck
                val messenger = state as WearMessenger
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            ResultChecks.throwOnFailure(result)
                            return Unit
                        }
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    // The ack object is passed to the command block and sent afterwards; whether
                    // the block changes it is not visible here.
                    val block = CommandRunBlock(messenger, extra as WorkoutCommand, ack, null, 3)
                    label = 1
                    if (CoroutineSupport.switchContext(IoDispatcher.INSTANCE, block, this) === suspended) {
                        return suspended
                    }
                }
                val nodeId = target as String
                label = 2
                // Sending is the last step; a resume at label 2 only rethrows a failure.
                if (WearMessenger.send(messenger, nodeId, "/workout/ack", ack, this) === suspended) {
                    return suspended
                }
                return Unit
            }
            // Decodes a fetched remote-config body and applies it, unless a newer fetch has
            // started since. `finishFetch` runs in every case.
            9 -> {
                ResultChecks.throwOnFailure(result)
                try {
                    try {
                        // The body bytes are decoded as text before JSON parsing.
                        val body = (state as FetchResponse).body
                        val payload = JsonFormats.DEFAULT.decode(
                            RemoteConfigPayload.serializer(),
                            body.decodeToString()
                        ) as RemoteConfigPayload
                        val repository = target as RemoteConfigRepository
                        val lock = repository.fetchLock
                        // `label` holds the generation captured when the fetch started, not a
                        // resume point.
                        val generation = label
                        val origin = argument as ConfigOrigin
                        val response = state as FetchResponse
                        val fetchedAt = extra as Date
                        synchronized(lock) {
                            // Only the most recent fetch may replace the active configuration.
                            if (repository.generation.get() == generation) {
                                RemoteConfigRepository.applyConfig(repository, origin, payload, response, fetchedAt)
                            }
                        }
                    } catch (e: ConfigSerializationException) {
                        // Parse and decode failures keep the cached configuration and are only
                        // logged. Other exceptions still propagate after `finishFetch`.
                        Loggers.CONFIG.warn("Failed to parse remote config response. Keeping the cached configuration.", e)
                    } catch (e: ConfigDecodeException) {
                        Loggers.CONFIG.warn("Failed to decode remote config response. Keeping the cached configuration.", e)
                    }
                } finally {
                    (target as RemoteConfigRepository).finishFetch(label)
                }
                // Reached after the `finally` block has reported this generation as finished.
                return Unit
            }
            // Fetches a config snapshot for the given keys and passes it to the consumer.
            10 -> {
                val snapshot: Any?
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                    snapshot = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    val repository = state as RemoteConfigRepository
                    val request = target as ConfigRequest
                    val keys = argument as Collection<*>
                    label = 1
                    // This may suspend; on resume the snapshot arrives at label 1 as `result`.
                    snapshot = RemoteConfigRepository.fetchSnapshot(repository, request, keys, this)
                    if (snapshot === suspended) {
                        return suspended
                    }
                }
                // A null snapshot skips the consumer and returns null.
                val loaded = snapshot as ConfigSnapshot?
                if (loaded != null) {
                    // The consumer's return value becomes this block's result.
                    return (extra as SnapshotConsumer).invoke(loaded)
                }
                return null
            }
            // Performs an HTTPS GET that returns a JSON object to the handler. Non-200 responses
            // and exceptions go to the error handler as message text.
            11 -> {
                val onError = extra as ErrorHandler
                val error: Exception
                if (label != 0) {
                    if (label != 1 && label != 2) {
                        if (label == 3) {
                            ResultChecks.throwOnFailure(result)
                            return Unit
                        }
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    try {
                        ResultChecks.throwOnFailure(result)
                        return Unit
                    } catch (e: Exception) {
                        error = e
                    }
                } else {
                    ResultChecks.throwOnFailure(result)
                    try {
                        // The URL is taken from the fetcher in `state`.
                        val connection = RemoteJsonFetcher.urlOf(state as RemoteJsonFetcher).openConnection() as HttpsURLConnection
                        connection.setRequestMethod("GET")
                        connection.setRequestProperty("Accept", "application/json")
                        // Caller headers are applied after the default `Accept` header, so a
                        // caller entry with the same name replaces it.
                        for ((key, value) in target as Map<*, *>) {
                            connection.setRequestProperty(key as String, value as String)
                        }
                        val responseCode = connection.getResponseCode()
                        // Only status 200 is treated as success. Any other code, such as 404,
                        // gives the message "Bad response code: 404".
                        if (responseCode == 200) {
                            val inputStream = connection.getInputStream()
                            val reader = BufferedReader(InputStreamReader(inputStream))
                            val builder = StringBuilder()
                            try {
                                while (true) {
                                    // Lines are appended with their line breaks removed, which
                                    // does not change how the JSON is parsed.
                                    val line = reader.readLine() ?: break
                                    builder.append(line)
                                }
                            } catch (e: Exception) {
                                // A read failure disconnects and rethrows. The outer catch sends
                                // its message to the error handler.
                                connection.disconnect()
                                throw e
                            } finally {
                                reader.close()
                                inputStream.close()
                            }
                            // Malformed JSON throws here and also goes to the error handler.
                            val json = JSONObject(builder.toString())
                            label = 1
                            if ((argument as JsonHandler).invoke(json, this) === suspended) {
                                return suspended
                            }
                            return Unit
                        }
                        // Label 2 marks the error-handler call for a bad status, so its resume
                        // simply completes.
                        val message = "Bad response code: $responseCode"
                        label = 2
                        if (onError.invoke(message, this) === suspended) {
                            return suspended
                        }
                        return Unit
                    } catch (e: Exception) {
                        error = e
                    }
                }
                // An exception with no message is reported by its `toString()`.
                var message = error.message
                if (message == null) {
                    message = error.toString()
                }
                // Label 3 marks the final error-handler call. It is also reached when the handler
                // resumed at label 1 or 2 with a failure.
                label = 3
                if (onError.invoke(message, this) === suspended) {
                    return suspended
                }
                return Unit
            }
            // Reports a composition error to the session, then cancels the watchdog job with a
            // cancellation that wraps the error.
            12 -> {
                val error = state as Throwable
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val session = target as WidgetSession
                    val context = argument as Context
                    label = 1
                    // `label` is set first, although this call is not checked for suspension here.
                    session.onCompositionError(context, error)
                }
                // Cancellation follows the error report, so the watchdog stops only after the
                // session has handled the error.
                Cancellation.cancel(
                    extra as WatchdogJob,
                    CancellationErrors.create("Error in composition effect coroutine", error)
                )
                return Unit
            }
            // Watchdog loop: it polls a deadline and cancels the given scope with a timeout once
            // the deadline has passed.
            13 -> {
                val watchdog = state as WatchdogJob
                if (label == 0 || label == 1) {
                    ResultChecks.throwOnFailure(result)
                    do {
                        // The deadline is reread on each pass, so changes made elsewhere are
                        // picked up before the next comparison.
                        val deadline = (watchdog.deadline.get() as Number).toLong()
                        // A deadline at or before now cancels the scope. The timeout carries the
                        // hash code of the watched block.
                        if (deadline <= System.currentTimeMillis()) {
                            Cancellation.cancel(
                                argument as CoroutineScopeHandle,
                                BlockTimeoutException("Timed out of executing block.", (extra as Function2<*, *, *>).hashCode())
                            )
                            return Unit
                        }
                        // The sleep length comes from the watchdog on each pass, so the polling
                        // rate can change.
                        val interval = watchdog.pollInterval()
                        label = 1
                        // If the sleep completes without suspending, the loop checks the deadline
                        // again at once; a resume at label 1 re-enters the loop.
                        var delayed = Durations.sleep(Durations.ofMillis(interval), this)
                        if (delayed !== SuspendMarker.COROUTINE_SUSPENDED) {
                            delayed = Unit
                        }
                    } while (delayed !== suspended)
                    // The loop ends only when the sleep suspends, and that suspension is returned.
                    return suspended
                }
                Failures.illegalState(RESUME_ERROR)
                return null
            }
            14 -> return trackTables(result)
            15 -> return syncHealth(result)
            // Gets a worker's foreground info, logs it, and applies it on the updater's serial
            // executor, waiting for that update.
            16 -> {
                val workSpecId = (target as WorkSpecRecord).id
                val worker = state as ManagedWorker
                val details: Any?
                if (label != 0) {
                    if (label != 1) {
                        if (label == 2) {
                            ResultChecks.throwOnFailure(result)
                            return result
                        }
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                    details = result
                } else {
                    ResultChecks.throwOnFailure(result)
                    // The worker's foreground info comes as a future and is awaited. The worker is
                    // passed along with it.
                    val foregroundInfoAsync: ListenableFuture<*> = worker.getForegroundInfoAsync()
                    label = 1
                    // Resumes at label 1 with the details, or with the failure.
                    details = FutureAwaits.awaitFuture(foregroundInfoAsync, worker, this)
                    if (details === suspended) {
                        return suspended
                    }
                }
                val foregroundDetails = details as ForegroundDetails?
                if (foregroundDetails == null) {
                    // A null result is an error that names the work spec id.
                    Failures.illegalState("Worker was marked important ($workSpecId) but did not provide ForegroundInfo")
                    return null
                }
                val tag = ForegroundTags.TAG
                WorkLogger.get().info(tag, "Updating notification for $workSpecId")
                val updater = extra as ForegroundUpdater
                val context = argument as Context
                val id = worker.getId()
                // Submitting on the serial executor keeps foreground updates in the order they
                // were sent.
                val future = SharedUtils.submitNamed(
                    updater.taskExecutor.serialExecutor as OrderedExecutor,
                    "setForegroundAsync",
                    ForegroundUpdateTask(updater, id, foregroundDetails, context)
                )
                label = 2
                // Returns the update result directly or `COROUTINE_SUSPENDED`; a resume at label 2
                // passes the result through.
                return FutureResults.awaitFuture(future, this)
            }
            else -> {
                // Default branch: shows the workout tracker notification with one action and
                // suspends until it is shown.
                if (label != 0) {
                    if (label != 1) {
                        Failures.illegalState(RESUME_ERROR)
                        return null
                    }
                    ResultChecks.throwOnFailure(result)
                } else {
                    ResultChecks.throwOnFailure(result)
                    val service = state as WorkoutTrackerService
                    val channel = NotificationChannelKind.WORKOUT
                    val snapshot = target as TrackerSnapshot
                    // The single action has icon 0, the given title text and the given pending
                    // intent.
                    val actions = listOf(NotificationCompat.Action(0, argument as String, extra as PendingIntent))
                    label = 1
                    // A resume at label 1 only rethrows a failure and completes.
                    if (WorkoutTrackerService.showNotification(service, channel, snapshot, actions, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
        }
    }
}
