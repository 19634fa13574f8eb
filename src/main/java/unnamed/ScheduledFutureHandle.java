/*
 * Adapts a ScheduledFuture to a coroutine DisposableHandle. Disposing calls cancel(false), so a
 * task that is already running is not interrupted; toString wraps the future's own string.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

public final class ScheduledFutureHandle implements kotlinx.coroutines.DisposableHandle
{
    public final ScheduledFuture future;
    
    public ScheduledFutureHandle(final ScheduledFuture future) {
        this.future = future;
    }
    
    @Override
    public final void dispose() {
        this.future.cancel(false);
    }
    
    @Override
    public final String toString() {
        final StringBuilder sb2 = new StringBuilder("DisposableFutureHandle[");
        sb2.append(this.future);
        sb2.append(']');
        return sb2.toString();
    }
}
