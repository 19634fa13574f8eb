/*
 * Produces retry delays that grow by multiplier up to maxDelay, each shifted at random by up to
 * jitterFactor of its size.
 */
package unnamed;

import java.util.Random;

public final class JitteredBackoff {
    public Random random;
    public long maxDelay;
    public double multiplier;
    public double jitterFactor;
    public long currentDelay;

    public final long nextDelay() {
        long delay = this.currentDelay;
        double delayForGrowth = (double) delay;
        this.currentDelay = Math.min((long) (this.multiplier * delayForGrowth), this.maxDelay);
        double delayForJitter = (double) delay;
        double factor = this.jitterFactor;
        double low = (-factor) * delayForJitter;
        double high = delayForJitter * factor;
        if (!(high >= low)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // With currentDelay 1000, multiplier 2, maxDelay 5000 and jitterFactor 0.1, this returns
        // 900 to 1100 and leaves 2000 for the next call.
        return ((long) ((this.random.nextDouble() * (high - low)) + low)) + delay;
    }
}
