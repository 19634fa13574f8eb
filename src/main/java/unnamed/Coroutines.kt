// Thin names for kotlinx.coroutines that the workout tracker service and the wear listener call.
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

val BackgroundDispatcher: CoroutineDispatcher = Dispatchers.Default

fun createScope(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

fun newRootJob(): Job = SupervisorJob()

fun CoroutineScope.launchTask(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)

fun CoroutineScope.cancelScope(cause: CancellationException?) = cancel(cause)

fun cancellationOf(message: String, cause: Throwable?): CancellationException = CancellationException(message, cause)
