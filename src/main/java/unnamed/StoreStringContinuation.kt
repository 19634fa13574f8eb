/*
 * Wraps the text in a payload and runs a store action with the given timeout inside a coroutine
 * context built from the config's Android context.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.withContext

class StoreStringContinuation(
    private val text: String,
    private val config: StoreConfig,
    private val timeout: Long,
) {
    suspend operator fun invoke() {
        val payload = TextPayload(text)
        val context: Context = config.context
        val storageContext = StorageContexts.forContext(context)
        val action = StoreStringAction(payload, timeout, null)
        // invoke suspends until the action finishes in that context.
        withContext(storageContext) {
            action.invoke()
        }
    }
}
