/*
 * Holds one flag, created once at class initialization through sn8.c.a.
 */
package unnamed;

public final class ExperimentFlags {
   public static final jp9 experimentFlag;

   static {
      experimentFlag = sn8.c.a("45752928", false);
   }
}
