/*
 * Collects into the given collector by one of several strategies chosen by kind. Each strategy
 * casts source to the type it needs, so a source that does not match its kind fails with
 * ClassCastException only when collection starts.
 */
package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// Flow collection selected by kind; the last kind runs over an array of flows in a scoped coroutine.
class FlowOperator(
    private val source: Any?,
    private val kind: Int
) : ai2 {
    override suspend fun a(collector: bi2) {
        when (kind) {
            0 -> (source as gi2).a(xc1(collector, 0))
            1 -> {
                // The safe collector gets the caller's coroutine context, and its release sits in
                // finally so it runs even if the block throws or is cancelled.
                val safeCollector = ae6(collector, coroutineContext)
                try {
                    (source as suspend (ae6) -> Any?).invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
            }
            2 -> (source as ai2).a(xc1(collector, 1))
            else -> {
                val flows = source as Array<ai2>
                val block = yp0(flows, yb5(flows, 1), py2(3, null), collector, null)
                suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                    val scope = ci2(continuation, continuation.context)
                    vm8.u(scope, true, scope, block)
                }
            }
        }
    }
}
