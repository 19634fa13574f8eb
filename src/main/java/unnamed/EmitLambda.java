/*
 * Handles one value per call in a way fixed by kind, always returning Unit. Kind 0 converts a bu5
 * with ct7.A and passes it to lu5.a together with the context's c and b fields. Kind 1 hands a
 * list to the b field's d method. Any other kind passes ui4.p an em6 that wraps the list and a new
 * kind-1 instance.
 */
package unnamed;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class EmitLambda extends ww3 implements Function1 {
   public final int kind;
   public final ru4 context;

   public EmitLambda(ru4 context, int kind) {
      super(1);
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke(Object value) {
      lz1 converted;
      switch (this.kind) {
         case 0:
            bu5 item = (bu5) value;
            item.getClass();
            converted = ct7.A(item);
            lu5.a((lu5) this.context.c, converted, (po2) this.context.b);
            return Unit.INSTANCE;
         case 1:
            List items = (List) value;
            items.getClass();
            ((po2) this.context.b).d(items);
            return Unit.INSTANCE;
         default:
            List pending = (List) value;
            pending.getClass();
            EmitLambda emitter = new EmitLambda(this.context, 1);
            ui4.p(ie4.b, null, null, new em6(emitter, pending, null, 4), 3);
            return Unit.INSTANCE;
      }
   }
}
