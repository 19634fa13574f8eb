/*
 * Runs one of three deferred jobs on a target whose type depends on kind, and passes the bi9 owner
 * to the cv8 superclass. Kind 0 hands a fresh elapsed-realtime reading to the holder and a second
 * reading to the monitor. Kind 1 logs and then starts an upload. Any other kind broadcasts the
 * trigger action to the next queued package and then calls H().
 */
package unnamed;

import android.content.Intent;
import android.os.SystemClock;

public final class AnalyticsServiceTask extends cv8 {
   public final int kind;
   public final Object target;

   public AnalyticsServiceTask(Object target, bi9 owner, int kind) {
      super(owner);
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void a() {
      switch (this.kind) {
         case 0:
            z70 holder = (z70) this.target;
            xp9 service = (xp9) holder.d;
            service.M();
            zf9 app = (zf9) service.a;
            app.k.getClass();
            holder.a(SystemClock.elapsedRealtime(), false, false);
            g29 monitor = app.n;
            zf9.j(monitor);
            app.k.getClass();
            monitor.P(SystemClock.elapsedRealtime());
            break;
         case 1:
            lq9 uploader = (lq9) this.target;
            uploader.R();
            dc9 log = ((zf9) uploader.a).f;
            zf9.m(log);
            log.n.a("Starting upload from DelayedRunnable");
            uploader.b.q();
            break;
         default:
            vr9 manager = (vr9) this.target;
            manager.d().M();
            String packageName = (String) manager.q.pollFirst();
            // pollFirst gives null on an empty queue, so no broadcast is sent then, but H() still
            // runs.
            if (packageName != null) {
               manager.c().getClass();
               manager.I = SystemClock.elapsedRealtime();
               manager.b().n.b(packageName, "Sending trigger URI notification to app");
               Intent intent = new Intent();
               intent.setAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
               intent.setPackage(packageName);
               vr9.S(manager.l.a, intent);
            }

            manager.H();
      }

   }
}
