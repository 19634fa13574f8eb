/*
 * Packs several unrelated suspend steps into one function object. Each constructor stores its
 * arguments in the slots arg0 to arg5 with a case index, and invoke dispatches on that index and
 * casts the slots back. Case 0 applies data migrations and case 1 starts or reuses a widget
 * session. Case 2 asks a client to act on records in a time range and reports true or false. Case
 * 3 validates and runs a watch workout command and replies with an acknowledgement. The last case
 * drives a composition and recomposer and reports errors. Only p1 varies between calls.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import java.time.Instant
import java.util.concurrent.CancellationException
import me.brinelin.calisteniapp.wear.contract.CommandAck
import me.brinelin.calisteniapp.wear.contract.WorkoutCommand
import me.brinelin.calisteniapp.wear.contract.WorkoutProtocol
import me.brinelin.calisteniapp.wear.contract.WorkoutState

class SuspendStepCoroutine private constructor(
  private val caseIndex: Int,
  private val arg0: Any?,
  private val arg1: Any?,
  private val arg2: Any?,
  private val arg3: Any?,
  private val arg4: Any?,
  private val arg5: Any?
) : suspend (Any?) -> Any? {

  constructor(migrations: List<oo6>, cleanUps: ArrayList<Any?>) :
    this(0, migrations, cleanUps, null, null, null, null)

  constructor(context: Context, widget: yk, source: qy2, options: Bundle, sessionAction: bu2) :
    this(1, context, widget, source, options, sessionAction, null)

  constructor(clientHolder: ku1, recordType: lk0, startTime: Instant, endTime: Instant, result: po2, type: String) :
    this(2, clientHolder, recordType, startTime, endTime, result, type)

  constructor(data: ByteArray, bridge: WearWorkoutBridge, nodeId: String) :
    this(3, data, bridge, nodeId, null, null, null)

  constructor(composition: dw0, session: il, context: Context, recomposer: wz5, scope: rf7) :
    this(4, composition, session, context, recomposer, scope, null)

  override suspend fun invoke(p1: Any?): Any? {
    when (caseIndex) {
      0 -> {
        val migrations = arg0 as List<oo6>
        val cleanUps = arg1 as ArrayList<Any?>
        // Migrations run in list order, and each one whose check passes transforms data for the
        // next. With A then B, B sees A's output, while a migration whose check returns false
        // leaves data unchanged.
        var data = p1
        for (migration in migrations) {
          if (migration.a(data) as Boolean) {
            // The cleanup entry is added before the migration transforms data, so it is recorded
            // even if that transformation throws.
            cleanUps.add(xa1(migration, null, 0))
            data = migration.b.b(tp6(migration.e.value as SharedPreferences, migration.f), data)
          }
        }
        return data
      }
      1 -> {
        val context = arg0 as Context
        val widget = arg1 as yk
        val sessionManager = p1 as sl6
        val widgetId = widget.a
        // Start a session for this widget if none is running yet
        if (!(sessionManager.a(context, z57.c(widgetId)) as Boolean)) {
          sessionManager.b(context, il(arg2 as qy2, widget, arg3 as Bundle, 248))
        }
        // The session is read from the map under the same key used for the check, and the cast
        // fails if no il is stored there.
        val session = sessionManager.a[z57.c(widgetId)] as il
        (arg4 as bu2).b(sessionManager, session)
        return Unit
      }
      2 -> {
        // Slots come back in constructor order: arg2 start, arg3 end, arg4 result, arg5 the type
        // label used only in logs.
        val type = arg5 as String
        val result = arg4 as po2
        val rangeEnd = arg3 as Instant
        val rangeStart = arg2 as Instant
        try {
          val client = (arg0 as ku1).b as a53
          val recordType = arg1 as lk0
          // Equal or reversed times fail here with IllegalArgumentException, which the catch below
          // turns into result.d(false).
          require(rangeStart.isBefore(rangeEnd)) { "end time needs be after start time" }
          client.b(recordType, oe7(rangeStart, rangeEnd, null))
          result.d(true)
          Log.i("FLUTTER_HEALTH::SUCCESS", "Successfully deleted $type records between $rangeStart and $rangeEnd")
        } catch (e: Exception) {
          Log.e("FLUTTER_HEALTH::ERROR", "Error deleting $type records: ${e.message}")
          result.d(false)
        }
        return Unit
      }
      3 -> {
        val data = arg0 as ByteArray
        val bridge = arg1 as WearWorkoutBridge
        // The third constructor argument, named nodeId there, is used as the event type passed to
        // sendMessage.
        val eventType = arg2 as String
        val processedIds = bridge.processedCommandIds
        // Any decode failure gives null, and the message is then dropped without any
        // acknowledgement.
        val decoded: Any? = try {
          WorkoutProtocol.codec().b(String(data, Charsets.UTF_8), em7<WorkoutCommand>(WorkoutCommand::class.java))
        } catch (_: Exception) {
          null
        }
        val command = decoded as WorkoutCommand? ?: return Unit
        // Acks are stored under "command:" plus the id, so a replayed command receives the earlier
        // answer instead of running again.
        val storedAck = bridge.ackStore.I(CommandAck::class.java, "command:" + command.id) as CommandAck?
        if (storedAck != null) {
          // Already handled: repeat the stored acknowledgement
          WearWorkoutBridge.sendMessage(bridge, eventType, "/workout/ack", storedAck)
          return Unit
        }
        val state: WorkoutState? = bridge.currentState
        val channel = bridge.channel
        // The state and channel must exist, the version must be 1, and session and revision must
        // match the current state exactly. A command built against an older revision therefore
        // gets a negative ack.
        if (state != null && channel != null && command.version == 1
          && command.sessionId == state.sessionId && command.stateRevision == state.revision
          && state.isActionAllowed(command.action)
        ) {
          val valueAccepted = if (command.action == "logSmartAssistantEffort") {
            val effort = command.value
            // The effort value must be present and within 0 to 10 inclusive: 7 passes, while 11 or
            // null fails.
            effort != null && effort in 0..10
          } else {
            true
          }
          if (valueAccepted) {
            // Only commands sent within ten seconds of the local clock are run, each id once
            val age = System.currentTimeMillis() - command.timestamp
            // age is local time minus the sender's timestamp. A command stamped 12 seconds ago
            // gives 12000 and is refused, as is one 12 seconds ahead; add returns false for a
            // repeated id.
            if (age in -10000L..10000L && processedIds.add(command.id)) {
              val prepared = ui4.E(wh1.c, CommandSuspendLambda(bridge, command, null, 6)) as Boolean
              // Channel, session and revision are checked again after the preparation step, since
              // they may have changed while it ran. Any mismatch falls through to the rollback
              // below.
              if (prepared && bridge.channel === channel) {
                if (bridge.currentState?.sessionId == state.sessionId) {
                  val latest = bridge.currentState
                  if (latest != null && latest.revision == state.revision) {
                    val action = command.action
                    // effortValue is sent only when the command carries a value; otherwise params
                    // is null.
                    val params = command.value?.let { mapOf("effortValue" to it) }
                    channel.a(action, params, CommandResultCallback(bridge, command, eventType))
                    ui4.E(wh1.c, BridgeSuspendLambda(bridge, null, 4))
                    return Unit
                  }
                }
              }
              // The id is removed because the command never reached the channel, letting a retry
              // with the same id be processed.
              processedIds.remove(command.id)
              WearWorkoutBridge.sendMessage(bridge, eventType, "/workout/ack", CommandAck(command.id, false))
              return Unit
            }
          }
        }
        WearWorkoutBridge.sendMessage(bridge, eventType, "/workout/ack", CommandAck(command.id, false))
        return Unit
      }
      else -> {
        val context = arg2 as Context
        val session = arg1 as il
        try {
          (arg0 as dw0).x(wu0(-1784282257, true, gl(context, session)))
          (arg3 as wz5).n()
        } catch (_: CancellationException) {
          // Cancellation ends the recomposition quietly
        } catch (e: Throwable) {
          // Failures other than cancellation go to session.a with the context, then to ik8.g with
          // the scope and an error naming the recomposition coroutine.
          session.a(context, e)
          ik8.g(arg4 as rf7, ct7.a("Error in recomposition coroutine", e))
        }
        return Unit
      }
    }
  }
}
