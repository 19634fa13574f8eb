/*
 * Provides one shared three-argument function that returns its last argument unchanged unless it
 * is a zr0. In that case the throwable in its a field is rethrown as is, even when it is checked.
 * The receiver must be a non-null oq3, and the middle argument is ignored.
 */
package unnamed;

public final class AwaitResultFunction extends mu2 implements bu2 {
   
   public static final AwaitResultFunction INSTANCE = new AwaitResultFunction(3, oq3.class, "onAwaitInternalProcessResFunc", "onAwaitInternalProcessResFunc(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 0);
   
   @Override
   public final Object b(Object receiver, Object clauseObject, Object result) {
      oq3 owner = (oq3) receiver;
      owner.getClass();
      if (result instanceof zr0) {
         throw sneakyThrow(((zr0) result).a);
      } else {
         return result;
      }
   }
   
   public AwaitResultFunction(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }
   
   // Rethrows the failure without wrapping it, even when it is a checked exception.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
