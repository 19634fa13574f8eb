/*
 * Implements a three-argument callback that returns Unit and, unless a bitmask test and a composer
 * check choose the composer.I() branch, calls three helpers in order: du7.a with the close
 * drawable, then mx5.a, then xh0.d with the localized "done" text. The variant fixed at
 * construction picks the sizes and text effects, and variants 1 and 2 behave identically. The text
 * comes from the stored Context and its style from viewModel.e, so neither may be null when b
 * runs.
 */
package unnamed;

import android.content.Context;

import kotlin.Unit;

public final class ActionContent implements bu2 {
  public final int variant;
  public final Context context;
  public final yc0 viewModel;

  public ActionContent(Context context, yc0 viewModel, int variant) {
    this.variant = variant;
    this.context = context;
    this.viewModel = viewModel;
  }

  @Override
  public final Object b(Object p1, Object p2, Object p3) {
    // Variant 0 uses a 56 icon, a 12 gap, font 20 and no jump-back config; 1 and 2 use a 36 icon,
    // a gap from up0.a, font 20 and hq2(500); any other value uses a 48 icon, a 4 gap, font 16 and
    // hq2(500).
    switch (this.variant) {
      case 0:
        {
          var $this$AnimatedVisibility = (up0) p1;
          iv0 composer = (iv0) p2;
          int $changed = (Integer) p3;
          // getClass() here only rejects a null receiver with a NullPointerException before
          // anything else runs.
          $this$AnimatedVisibility.getClass();
          // This branch is taken only when bit 4 of $changed is set, bit 0 is clear and
          // composer.u() is true; for example 16 passes the mask test and 17 does not.
          if ((($changed & 0x11) == 16 && composer.u())) {
            composer.I();
          } else {
            du7.a(new yg(R.drawable.btn_close), rz2.x(56.0F), 1, composer, 48, 16);
            mx5.a(rz2.t(cz2.a, 12.0F), composer, 0);
            var string = context.getString(R.string.done);
            // getClass() forces a NullPointerException if the resource lookup gave null, instead
            // of passing null on to xh0.d.
            string.getClass();
            var styles = viewModel.e;
            var fontSize = 20;
            var endFadeEffectConfig = new nc7(ye1.o(fontSize));
            xh0.d(
                string,
                null,
                new lc7(styles, endFadeEffectConfig, null, null, 124),
                0,
                composer,
                0,
                10);
          }
          return Unit.INSTANCE;
        }

      case 1:
        {
          var $this$AnimatedVisibility = (up0) p1;
          iv0 composer = (iv0) p2;
          int $changed = (Integer) p3;
          $this$AnimatedVisibility.getClass();
          // When neither bit under mask 6 is set, this records the composer.f result for the
          // receiver: 4 if true, 2 if false. For example, 16 with f false becomes 18, which then
          // meets the test below.
          if (($changed & 6) == 0) {
            $changed |= (composer.f($this$AnimatedVisibility) ? 4 : 2);
          }

          // The 0x13 mask also requires bit 1 and a clear bit 0, so 18 arises only when f gave
          // false or the caller already set 2.
          if ((($changed & 0x13) == 18 && composer.u())) {
            composer.I();
          } else {
            du7.a(new yg(R.drawable.btn_close), rz2.x(36.0F), 1, composer, 48, 16);
            mx5.a(up0.a(cz2.a), composer, 0);
            var string = context.getString(R.string.done);
            string.getClass();
            var styles = viewModel.e;
            var fontSize = 20;
            var endFadeEffectConfig = new nc7(ye1.o(fontSize));
            var jumpBackEffectConfig = new hq2(500);
            xh0.d(
                string,
                null,
                new lc7(styles, endFadeEffectConfig, jumpBackEffectConfig, null, 120),
                3,
                composer,
                3072,
                2);
          }
          return Unit.INSTANCE;
        }
      case 2:
        {
          var $this$AnimatedVisibility = (up0) p1;
          iv0 composer = (iv0) p2;
          int $changed = (Integer) p3;
          $this$AnimatedVisibility.getClass();
          if (($changed & 6) == 0) {
            $changed |= (composer.f($this$AnimatedVisibility) ? 4 : 2);
          }

          if ((($changed & 0x13) == 18 && composer.u())) {
            composer.I();
          } else {
            du7.a(new yg(R.drawable.btn_close), rz2.x(36.0F), 1, composer, 48, 16);
            mx5.a(up0.a(cz2.a), composer, 0);
            var string = context.getString(R.string.done);
            string.getClass();
            var styles = viewModel.e;
            var fontSize = 20;
            var endFadeEffectConfig = new nc7(ye1.o(fontSize));
            var jumpBackEffectConfig = new hq2(500);
            xh0.d(
                string,
                null,
                new lc7(styles, endFadeEffectConfig, jumpBackEffectConfig, null, 120),
                3,
                composer,
                3072,
                2);
          }
          return Unit.INSTANCE;
        }
      default:
        {
          var $this$AnimatedVisibility = (up0) p1;
          iv0 composer = (iv0) p2;
          int $changed = (Integer) p3;
          $this$AnimatedVisibility.getClass();
          if ((($changed & 0x11) == 16 && composer.u())) {
            composer.I();
          } else {
            du7.a(new yg(R.drawable.btn_close), rz2.x(48.0F), 1, composer, 48, 16);
            mx5.a(rz2.t(cz2.a, 4.0F), composer, 0);
            var string = context.getString(R.string.done);
            string.getClass();
            var styles = viewModel.e;
            var fontSize = 16;
            var endFadeEffectConfig = new nc7(ye1.o(fontSize));
            var jumpBackEffectConfig = new hq2(500);
            xh0.d(
                string,
                null,
                new lc7(styles, endFadeEffectConfig, jumpBackEffectConfig, null, 120),
                0,
                composer,
                0,
                10);
          }
          return Unit.INSTANCE;
        }
    }
  }
}
