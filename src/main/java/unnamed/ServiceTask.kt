package unnamed

import com.google.android.gms.wearable.Wearable
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import me.brinelin.calisteniapp.wear.PhoneWearListener
import me.brinelin.calisteniapp.wear.contract.CommandAck
import me.brinelin.calisteniapp.wear.contract.HealthBatch
import me.brinelin.calisteniapp.wear.contract.WorkoutProtocol

/**
 * Run for a health batch the listener took in: acknowledges it on "/workout/ack" to the node that
 * sent it, so the watch stops resending it.
 */
class ServiceTask(
    val listener: PhoneWearListener,
    val host: String,
    val batch: HealthBatch,
    val completion: Continuation<Unit>?,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Wearable.getMessageClient(listener)
            .sendMessage(host, "/workout/ack", WorkoutProtocol.encode(CommandAck(batch.batchId, true)))
    }
}
