/*
 * Forwards track output calls to a primary te6 until a shared state becomes DISCARDING, and after
 * that sends them to a kp1 sink. The switch happens in a: while the state is
 * DISCARD_AFTER_NEXT_SAMPLE_METADATA, that call still reaches primary, then primary.E(false) runs
 * and the state moves on. g always goes upstream, and d does nothing.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class DiscardingTrackOutput implements sh7 {
  public final te6 upstream;
  public final kp1 discardSink;
  public final te6 primary;
  public final AtomicReference state;

  public DiscardingTrackOutput(te6 output) {
    upstream = output;
    primary = output;
    discardSink = new kp1();
    state = new AtomicReference(lp5.PASS_THROUGH);
  }

  @Override
  public final void g(tq2 inputFormat) {
    upstream.g(inputFormat);
  }

  @Override
  public final int f(zb1 input, int length, boolean allowEndOfInput) {
    return currentOutput().f(input, length, allowEndOfInput);
  }

  @Override
  public final int c(zb1 input, int length, boolean allowEndOfInput) {
    return currentOutput().c(input, length, allowEndOfInput);
  }

  @Override
  public final void b(e75 data, int formatIndex, int length) {
    currentOutput().b(data, formatIndex, length);
  }

  @Override
  public final void e(int length, e75 data) {
    currentOutput().e(length, data);
  }

  @Override
  public final void a(long timeUs, int flags, int size, int offset, rh7 cryptoData) {
    currentOutput().a(timeUs, flags, size, offset, cryptoData);
    if (state.get() == lp5.DISCARD_AFTER_NEXT_SAMPLE_METADATA) {
      primary.E(false);
      state.set(lp5.DISCARDING);
    }
  }

  @Override
  public final void d(long timeUs) {}

  /**
   * The state is read on every call, so a change stored through the AtomicReference applies to the
   * next forwarded call.
   */
  public final sh7 currentOutput() {
    if (state.get() == lp5.DISCARDING) {
      return discardSink;
    }
    return primary;
  }
}
