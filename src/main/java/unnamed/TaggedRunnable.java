/*
 * Bundles one deferred action and its two operands into a single Runnable, so that callers can
 * post it to any executor, handler or thread. The kind field picks a branch of run(), and that
 * branch casts first and second to the types it needs, so every creator must pair a kind with
 * operands of matching runtime types. The branches cover Crashlytics report-decision callbacks,
 * completing task sources, replying on channels, refreshing a session token after a request batch,
 * sending a stored permission token over a binder, serial-executor hand-off, drawing a logo and
 * attribution onto a map snapshot and returning it as PNG bytes, and forwarding media-metrics
 * events. The runnable keeps no state of its own beyond its three final fields; any shared state
 * lives in the operands and the singletons they reach.
 */
package unnamed;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;

import org.maplibre.android.log.Logger;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

public final class TaggedRunnable implements Runnable {

    /**
     * Selects the branch of run(): values 0 through 28 each have their own case, and any other
     * value runs the default branch, which treats the operands as a View and an input watcher.
     */
    public final int kind;
    /**
     * Operand that the chosen branch casts; a value of the wrong type fails with
     * ClassCastException only when run() executes, not at construction.
     */
    public final Object first;
    public final Object second;

    /**
     * Fixes kind to 8, whose branch builds a three-entry payload from the application and passes
     * it to the callback; the identity argument is not stored.
     */
    public TaggedRunnable(AppIdentity identity, Application application, PayloadCallback callback) {
        this.kind = 8;
        this.first = application;
        this.second = callback;
    }

    /**
     * Runs one of several small actions on two bound values. The {@code kind} discriminator selects
     * which side effect runs; the bound values are exposed straight off {@code first}/{@code second}.
     */
    public TaggedRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Reports whether unsent crash reports exist. The compareAndSet lets only the first
            // caller per process get the real task; every later call logs a warning and resolves
            // to FALSE straight away.
            case 0: {
                ResultCallback safeCallback = (ResultCallback) first;
                CrashlyticsMethods methods = (CrashlyticsMethods) second;
                try {
                    ReportsController noOpDataCollectionConsent = CrashlyticsEntry.getInstance().core.controller;
                    Task unsentReports;
                    if (!noOpDataCollectionConsent.unsentReportsChecked.compareAndSet(false, true)) {
                        Log.w("FirebaseCrashlytics", "checkForUnsentReports should only be called once per execution.", null);
                        unsentReports = Tasks.forResult(Boolean.FALSE);
                    } else {
                        unsentReports = noOpDataCollectionConsent.unsentReportsAvailable.getTask();
                    }
                    // Tasks.await blocks this thread until the task completes and throws
                    // IllegalStateException on the main thread, so this branch must run on a
                    // background thread; a failed task surfaces as an exception and goes to
                    // reportFailure.
                    Boolean result = (Boolean) Tasks.await(unsentReports);
                    safeCallback.invoke(new CallResult(result));
                } catch (Exception e) {
                    // getClass() is called only to force a NullPointerException when methods is
                    // null before the static failure report.
                    methods.getClass();
                    CrashlyticsMethods.reportFailure(safeCallback, e);
                }
                break;
            }
            case 1: {
                ResultCallback safeCallback = (ResultCallback) first;
                CrashlyticsMethods methods = (CrashlyticsMethods) second;
                try {
                    // Wraps the core's previous-run-crashed flag in a success result; this branch
                    // involves no task and no waiting.
                    boolean previousRunCrashed = CrashlyticsEntry.getInstance().core.previousRunCrashed;
                    CallResultCompanion companion = CallResult.Companion;
                    Boolean result = previousRunCrashed;
                    safeCallback.invoke(new CallResult(result));
                } catch (Exception e) {
                    methods.getClass();
                    CrashlyticsMethods.reportFailure(safeCallback, e);
                }
                break;
            }
            // Records a decision of FALSE on sending reports. trySetResult has no effect if a
            // decision was already set, so only the first decision counts, yet the callback still
            // gets a success result.
            case 2: {
                ResultCallback safeCallback = (ResultCallback) first;
                CrashlyticsMethods methods = (CrashlyticsMethods) second;
                try {
                    ReportsController dataCollectionConsent = CrashlyticsEntry.getInstance().core.controller;
                    dataCollectionConsent.sendReportsDecision.trySetResult(Boolean.FALSE);
                    // The task is fetched but not awaited, so the success callback fires without
                    // waiting for the decision to be handled.
                    dataCollectionConsent.reportDecisionHandled.getTask();
                    CallResultCompanion companion = CallResult.Companion;
                    safeCallback.invoke(new CallResult(Unit.INSTANCE));
                } catch (Exception e) {
                    methods.getClass();
                    CrashlyticsMethods.reportFailure(safeCallback, e);
                }
                break;
            }
            // Same as the previous branch but records TRUE; whichever of the two branches runs
            // first fixes the decision.
            case 3: {
                ResultCallback safeCallback = (ResultCallback) first;
                CrashlyticsMethods methods = (CrashlyticsMethods) second;
                try {
                    ReportsController dataCollectionConsent = CrashlyticsEntry.getInstance().core.controller;
                    dataCollectionConsent.sendReportsDecision.trySetResult(Boolean.TRUE);
                    dataCollectionConsent.reportDecisionHandled.getTask();
                    CallResultCompanion companion = CallResult.Companion;
                    safeCallback.invoke(new CallResult(Unit.INSTANCE));
                } catch (Exception e) {
                    methods.getClass();
                    CrashlyticsMethods.reportFailure(safeCallback, e);
                }
                break;
            }
            // Hands the intent and the latch to the background service's static helper; counting
            // down the latch is left to that helper.
            case 4: {
                Intent intent = (Intent) first;
                CountDownLatch countDownLatch = (CountDownLatch) second;
                FlutterFirebaseMessagingBackgroundService.i.n(intent, countDownLatch);
                break;
            }
            // Checks.ensureReady() runs before the source completes, so if it throws, the source
            // never completes and finish() is not called.
            case 5: {
                TaskCompletionSource<Void> completionSource = (TaskCompletionSource<Void>) first;
                LoadTask task = (LoadTask) second;
                HashMap hashMap = LoadTask.instances;
                SparseArray loaders = LoaderRegistry.loaders;
                Checks.ensureReady();
                completionSource.setResult(null);
                task.finish();
                break;
            }
            // Replies with second through the delegate that the first channel wraps, not through
            // the first channel itself.
            case 6: {
                ((ReplyChannel) ((ReplyChannel) first).delegate).success(second);
                break;
            }
            // Logs the strict-mode violation, then rethrows it, so the exception leaves run() and
            // reaches whatever thread executes this runnable.
            case 7: {
                String violation = (String) first;
                PolicyViolation violationException = (PolicyViolation) second;
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in ".concat(violation),
                        violationException);
                throw violationException;
            }
            // The payload maps the application's id key to its id and each of the two flag keys to
            // the string true; return here has the same effect as break.
            case 8: {
                Application app = (Application) first;
                PayloadCallback callback = (PayloadCallback) second;
                Pair<String, String>[] pairs = new Pair[3];
                String appId = AppIdentity.idOf(app);
                pairs[0] = new Pair(IdKey.INSTANCE.key, appId);
                pairs[1] = new Pair(FirstFlagKey.INSTANCE.key, "true");
                pairs[2] = new Pair(SecondFlagKey.INSTANCE.key, "true");
                callback.invoke(Payloads.fromMap(MapBuilder.of(pairs)));
                return;
            }
            // First delivers each queued response to its listener in list order, then processes
            // each pending token refresh.
            case 9: {
                ArrayList events = (ArrayList) first;
                RequestBatch dispatcher = (RequestBatch) second;
                dispatcher.getClass();
                for (android.util.Pair pair : (ArrayList<android.util.Pair>) events) {
                    RequestCallback listener = (RequestCallback) pair.first;
                    Object event = pair.second;
                    // getClass() forces a NullPointerException on a null event before the cast, so
                    // one null entry stops the remaining deliveries.
                    event.getClass();
                    listener.onCompleted((Response) event);
                }
                // Refresh the current token with the fetched values if it still belongs to the same user
                for (RefreshCallback callback : (ArrayList<RefreshCallback>) dispatcher.callbacks) {
                    RefreshResult refreshResult = callback.refreshResult;
                    SessionToken token = callback.token;
                    AtomicBoolean permissionsFetched = callback.permissionsFetched;
                    HashSet granted = callback.grantedPermissions;
                    HashSet declined = callback.declinedPermissions;
                    Set expired = callback.expiredPermissions;
                    AtomicBoolean refreshing = (AtomicBoolean) callback.owner.refreshInProgress;
                    String newToken = (String) refreshResult.accessToken;
                    int expiresAt = refreshResult.expiresAt;
                    Long dataAccessExpiresAt = (Long) refreshResult.dataAccessExpiration;
                    String domain = (String) refreshResult.domain;
                    try {
                        TokenManagerRef manager = SharedRegistry.tokenManager;
                        // The refresh is applied only when a current token exists and belongs to
                        // the same user id as the token that was refreshed; otherwise the fetched
                        // values are dropped.
                        if ((SessionToken) manager.get().current != null) {
                            SessionToken current = (SessionToken) manager.get().current;
                            String currentUserId;
                            if (current != null) {
                                currentUserId = current.userId;
                            } else {
                                currentUserId = null;
                            }
                            if (Objects.equals(currentUserId, token.userId)) {
                                // Nothing new arrived: no permissions were fetched, no new access
                                // token came back and no absolute expiry was given. continue still
                                // runs the finally block below, so the in-progress flag is
                                // cleared.
                                if (!permissionsFetched.get() && newToken == null && expiresAt == 0) {
                                    continue;
                                }
                                // Expiry precedence: an absolute expiresAt in seconds wins, then a
                                // relative expiresIn added to the current time, and otherwise the
                                // old token's expiry is kept. For example, expiresIn 3600 gives
                                // now plus 3,600,000 ms; multiplying by 1000L widens to long, so
                                // large second counts do not overflow int.
                                Date expires = token.expires;
                                Set declinedSet;
                                if (refreshResult.expiresAt != 0) {
                                    int seconds = refreshResult.expiresAt;
                                    declinedSet = declined;
                                    expires = new Date(seconds * 1000L);
                                } else {
                                    declinedSet = declined;
                                    if (refreshResult.expiresIn != 0) {
                                        long time = new Date().getTime();
                                        long millis = refreshResult.expiresIn * 1000L + time;
                                        expires = new Date(millis);
                                    }
                                }
                                Object defaults = SessionToken.DEFAULTS;
                                if (newToken == null) {
                                    newToken = token.token;
                                }
                                String applicationId = token.applicationId;
                                String userId = token.userId;
                                // The granted, declined and expired sets come from the fetch only
                                // when permissions were fetched; otherwise all three are carried
                                // over from the old token.
                                Collection permissions = (Collection) (permissionsFetched.get() ? granted : token.permissions);
                                if (!permissionsFetched.get()) {
                                    declinedSet = token.declinedPermissions;
                                }
                                Collection declinedPermissions = (Collection) declinedSet;
                                if (!permissionsFetched.get()) {
                                    expired = token.expiredPermissions;
                                }
                                Collection expiredPermissions = (Collection) expired;
                                TokenSource source = token.source;
                                Date now = new Date();
                                Date dataAccessExpiration;
                                // Data-access expiration arrives in seconds and is converted to
                                // milliseconds, or the old value is kept when absent; a missing
                                // domain likewise falls back to the token's domain.
                                if (dataAccessExpiresAt != null) {
                                    long longValue = dataAccessExpiresAt;
                                    dataAccessExpiration = new Date(longValue * 1000L);
                                } else {
                                    dataAccessExpiration = token.dataAccessExpiration;
                                }
                                if (domain == null) {
                                    domain = token.domain;
                                }
                                // The rebuilt token keeps the original application id, user id and
                                // source, and stamps the current time as its last refresh.
                                SessionToken refreshed = new SessionToken(newToken, applicationId, userId, permissions,
                                        declinedPermissions, expiredPermissions, source, expires, now,
                                        dataAccessExpiration, domain);
                                manager.get().setCurrent(refreshed, true);
                            }
                        }
                    } finally {
                        // Runs for every callback, including skipped ones and ones that throw, so
                        // the owner's refresh-in-progress flag never stays set after this batch.
                        refreshing.set(false);
                    }
                }
                break;
            }
            // Shows the page through the interactor with Unit as its argument.
            case 10: {
                ScreenInteractor interactor = (ScreenInteractor) first;
                ScreenPage unregisteredScreenPage = (ScreenPage) second;
                interactor.show(unregisteredScreenPage, Unit.INSTANCE);
                break;
            }
            // Sends the stored permission token to a remote callback. If the private preferences
            // hold no token, the initial value of token is sent unchanged.
            case 11: {
                PermissionTokenStore store = (PermissionTokenStore) first;
                TokenCallback callback = (TokenCallback) second;
                String token = "";
                try {
                    SharedPreferences sharedPreferences = store.context
                            .getSharedPreferences("PermissionTokenManager.healthdata", Context.MODE_PRIVATE);
                    String permissionToken = sharedPreferences.getString("token", null);
                    if (permissionToken != null) {
                        token = permissionToken;
                    }
                    callback.getClass();
                    // Parcels come from a shared pool, so the finally block recycles this one
                    // whether the transaction succeeds or throws.
                    Parcel data = Parcel.obtain();
                    try {
                        // The interface token is written first so that the receiving stub can
                        // check the descriptor before reading the string.
                        data.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.IGetPermissionTokenCallback");
                        data.writeString(token);
                        // The reply parcel is null and the call is one-way, so it does not wait for
                        // the remote side.
                        callback.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    String message = e.getMessage();
                    LogUtil.error("HealthDataSdkService#getPermissionToken failed: ", message, "x63");
                }
                break;
            }
            // Replies with second only when the handler still holds a reply channel; with none,
            // the value is dropped silently.
            case 12: {
                ChannelHandler handler = (ChannelHandler) first;
                ReplyChannel asyncAnswerChannel = handler.replyChannel;
                if (asyncAnswerChannel != null) {
                    asyncAnswerChannel.success(second);
                }
                break;
            }
            // Looks up the playlist entry for the item's uri in the provider's tracker and
            // refreshes it; an entry must already exist for that uri.
            case 13: {
                PlaylistRefresher refresher = (PlaylistRefresher) first;
                ProviderRef itemGetResource = refresher.source;
                PlaylistItem item = (PlaylistItem) second;
                Uri itemUri = item.uri;
                PlaylistProvider loadProvider = (PlaylistProvider) itemGetResource.provider;
                PlaylistEntry itemHelper = (PlaylistEntry) loadProvider.tracker.entries.get(itemUri);
                itemHelper.refresh(true);
                break;
            }
            // Runs the task body and completes the source with its result, or fails the source
            // with the thrown Exception; an Error is not caught and leaves run().
            case 14: {
                TaskBody task = (TaskBody) first;
                TaskCompletionSource completionSource = (TaskCompletionSource) second;
                try {
                    Object result = task.compute();
                    completionSource.setResult(result);
                } catch (Exception exception) {
                    completionSource.setException(exception);
                }
                break;
            }
            // Forwards a JavaScript channel message to Dart. It sends only when the bridge is
            // registered in the instance registry; otherwise it builds a missing-instance error
            // and sends nothing.
            case 15: {
                JsBridge bridge = (JsBridge) first;
                String message = (String) second;
                BridgeHost webView = bridge.host;
                ByteFormatter communication = new ByteFormatter(2);
                message.getClass();

                SharedRegistry impl = webView.registrar;
                impl.getClass();
                if (!((InstanceRegistry) impl.instances).contains(bridge)) {
                    CallResultCompanion companion = CallResult.Companion;
                    TextUtil.newError("missing-instance-error",
                            "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                            "");
                } else {
                    MessengerRef messenger = (MessengerRef) impl.messenger;
                    ChannelCodec codec = impl.codec();
                    // The message goes out as the two-element list [bridge, message] on the named
                    // pigeon channel, and the reply is handled through an adapter built around the
                    // formatter created above.
                    new ChannelSender(14, messenger, codec, null,
                            "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage")
                            .send(ListUtil.listOf(bridge, message), new ReplyAdapter(communication, 21));
                }
                break;
            }
            // Reports the job as finished; false asks JobScheduler not to reschedule it.
            case 16: {
                JobInfoSchedulerService service = (JobInfoSchedulerService) first;
                JobParameters params = (JobParameters) second;
                int schedulerFlag = JobInfoSchedulerService.a;
                service.jobFinished(params, false);
                break;
            }
            // Runs one command for a serial executor. The permit release and scheduleNext() are in
            // finally, so they happen even when the command throws.
            case 17: {
                SerialExecutor executor = (SerialExecutor) first;
                Runnable command = (Runnable) second;
                Semaphore semaphore = (Semaphore) executor.permits;
                try {
                    command.run();
                } finally {
                    semaphore.release();
                    executor.scheduleNext();
                }
                break;
            }
            // Logs a login heartbeat event unless CrashGuard has disabled LoginEventLogger; any
            // Throwable from logging goes to CrashGuard.handle instead of leaving run().
            case 18: {
                LoginEventLogger event = (LoginEventLogger) first;
                Bundle parameters = (Bundle) second;
                if (!CrashGuard.disabled.contains(LoginEventLogger.class)) {
                    try {
                        event.appEvents.logEvent("fb_mobile_login_heartbeat", parameters);
                    } catch (Throwable th) {
                        CrashGuard.handle(LoginEventLogger.class, th);
                    }
                }
                break;
            }
            // Runs the start action, then the end action, skipping whichever is null.
            case 19: {
                Runnable execStart = (Runnable) first;
                Runnable execEnd = (Runnable) second;
                if (execStart != null) execStart.run();
                if (execEnd != null) execEnd.run();
                break;
            }
            // Decorates a finished map snapshot and replies with it. With no pending request in d,
            // nothing is drawn and no reply is sent.
            case 20: {
                MapSnapshotter snapshotter = (MapSnapshotter) first;
                MapSnapshot snapshot = (MapSnapshot) second;
                if (snapshotter.d == null) break;
                snapshot.getClass();
                Bitmap bitmap = snapshot.getBitmap();
                Canvas canvas = new Canvas(bitmap);
                Context context = snapshotter.a;
                // The cast binds to density before the multiplication, so a density of 2.75
                // becomes 2 and gives an 8 px margin.
                int margin = (int) context.getResources().getDisplayMetrics().density * 4;
                Bitmap logo = null;
                Drawable logoDrawable = context.getResources().getDrawable(R.drawable.mapbox_logo_icon, null);
                if (logoDrawable != null) {
                    int logoWidth = logoDrawable.getIntrinsicWidth();
                    int logoHeight = logoDrawable.getIntrinsicHeight();
                    // A bitmap drawable is used directly, or scaled to its intrinsic size when the
                    // bitmap's pixel size differs.
                    if (logoDrawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) logoDrawable;
                        Bitmap bmp = bitmapDrawable.getBitmap();
                        if (bmp == null) {
                            // A null bitmap ends run() early, so no reply is sent and d and e are
                            // not cleared.
                            Coroutines.fail("bitmap is null");
                            return;
                        }
                        // Resize the bitmap if it is not equal to the required size
                        if (logoWidth != bitmapDrawable.getBitmap().getWidth()
                                || logoHeight != bitmapDrawable.getBitmap().getHeight()) {
                            logo = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), logoWidth,
                                    logoHeight, true);
                        } else {
                            logo = bitmapDrawable.getBitmap();
                        }
                    } else {
                        // Bitmap that will store the transformed pixels of the source
                        int left = logoDrawable.getBounds().left;
                        int top = logoDrawable.getBounds().top;
                        int right = logoDrawable.getBounds().right;
                        int bottom = logoDrawable.getBounds().bottom;
                        Bitmap bmp = Bitmap.createBitmap(logoWidth, logoHeight,
                                Bitmap.Config.ARGB_8888);
                        logoDrawable.setBounds(0, 0, logoWidth, logoHeight);
                        logoDrawable.draw(new Canvas(bmp));
                        logoDrawable.setBounds(left, top, right, bottom);
                        logo = bmp;
                    }
                }

                // getClass() forces a NullPointerException here if no logo drawable was found.
                logo.getClass();

                float maxSnapshotHeight = 0.6f;
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // Both operands are ints, so the screen-to-snapshot ratio is truncated before the
                // conversion to float: a 1080 px screen and a 512 px snapshot give 2.0, not 2.11.
                float screenWidthRatio = displayMetrics.widthPixels / bitmap.getWidth();
                float screenHeightRatio = displayMetrics.heightPixels / bitmap.getHeight();
                // Each ratio reduces to 1 / screen ratio. Screen ratios of 2 and 3 give 0.5 and
                // 0.333, so the factor is 2 × 0.333 ≈ 0.667. When the snapshot is larger than the
                // screen, the truncated ratio is 0, the division yields infinity and the clamp
                // sets the factor to 1.
                float widthRatio = (logo.getWidth() / screenWidthRatio) / logo.getWidth();
                float heightRatio = (logo.getHeight() / screenHeightRatio) / logo.getHeight();
                float scaleFactor = 2 * Math.min(widthRatio, heightRatio);
                // Clamps the scale factor to the range 0.6 to 1, so the logo never grows beyond
                // its source size and never shrinks below 60 percent.
                if (scaleFactor > 1) scaleFactor = 1;
                else if (scaleFactor < maxSnapshotHeight) scaleFactor = maxSnapshotHeight;

                Matrix logoScaleMatrix = new Matrix();
                logoScaleMatrix.postScale(scaleFactor, scaleFactor);

                // The helmet image is decoded as the small logo, and the same matrix scales both
                // bitmaps so that they match.
                Bitmap logoMask = BitmapFactory
                        .decodeResource(context.getResources(), R.drawable.mapbox_logo_helmet, null);

                Bitmap scaledLogo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(),
                        logoScaleMatrix, true);
                scaledLogo.getClass();
                Bitmap scaledMask = Bitmap.createBitmap(logoMask, 0, 0, logoMask.getWidth(),
                        logoMask.getHeight(), logoScaleMatrix, true);
                scaledMask.getClass();

                // Builds the two text views at the same scale factor; the layout variants below
                // use the false one as attribution text and the true one as improve-map text.
                TextView attributionView = snapshotter.a(snapshot, false, scaleFactor);
                TextView improveMapView = snapshotter.a(snapshot, true, scaleFactor);

                SnapshotDecor content = new SnapshotDecor();
                content.snapshot = bitmap;
                content.logo = scaledLogo;
                content.smallLogo = scaledMask;
                content.attributionView = attributionView;
                content.improveMapView = improveMapView;
                content.margin = margin;

                // Variants are tried in this order, from most to least decoration. Variant 3
                // always yields a layout with no logo and no text, so the loop always ends with a
                // layout set.
                Iterable priority = Arrays.asList(new LayoutVariant(0), new LayoutVariant(1), new LayoutVariant(5),
                        new LayoutVariant(6), new LayoutVariant(2), new LayoutVariant(4), new LayoutVariant(3));
                LayoutChoice layout = null;
                Iterator it = priority.iterator();
                // Use the first variant whose logo and text fit into the snapshot
                while (it.hasNext()) {
                    LayoutVariant arrangementVarient = (LayoutVariant) it.next();
                    switch (arrangementVarient.id) {
                        case 0: {
                            Bitmap candidate = content.logo;
                            float gap = content.margin;
                            float required = content.attributionView.getMeasuredWidth() + gap
                                    + (gap * 2.0F + candidate.getWidth());
                            // Attribution text plus logo must fit in 80 percent of the snapshot
                            // width, computed in int arithmetic. For example, a 500 px snapshot
                            // gives a 400 px limit, and text 250 + margin 8 + 2 × 8 + logo 100 =
                            // 374 fits.
                            if (required <= content.snapshot.getWidth() * 8 / 10) {
                                layout = new LayoutChoice(candidate, SnapshotDecor.textPosition(content.snapshot,
                                        content.attributionView, gap), false);
                                break;
                            }
                            layout = null;
                            break;
                        }
                        case 1: {
                            Bitmap candidate = content.logo;
                            float gap = content.margin;
                            float required = content.improveMapView.getMeasuredWidth() + gap
                                    + (gap * 2.0F + candidate.getWidth());
                            // Improve-map text may use the full snapshot width, not the 80 percent
                            // limit used for attribution.
                            if (required <= content.snapshot.getWidth()) {
                                layout = new LayoutChoice(candidate, SnapshotDecor.textPosition(content.snapshot,
                                        content.improveMapView, gap), true);
                                break;
                            }
                            layout = null;
                            break;
                        }
                        case 2: {
                            float textWidth = content.attributionView.getMeasuredWidth();
                            float gap = content.margin;
                            // Text-only variants need the text plus two margins to fit.
                            if (textWidth + gap + gap <= content.snapshot.getWidth() * 8 / 10) {
                                layout = new LayoutChoice(null, SnapshotDecor.textPosition(content.snapshot,
                                        content.attributionView, gap), false);
                                break;
                            }
                            layout = null;
                            break;
                        }
                        case 3:
                            layout = new LayoutChoice(null, null, false);
                            break;
                        case 4: {
                            float textWidth = content.improveMapView.getMeasuredWidth();
                            float gap = content.margin;
                            if (textWidth + gap + gap <= content.snapshot.getWidth()) {
                                layout = new LayoutChoice(null, SnapshotDecor.textPosition(content.snapshot,
                                        content.improveMapView, gap), true);
                                break;
                            }
                            layout = null;
                            break;
                        }
                        case 5: {
                            Bitmap candidate = content.smallLogo;
                            float gap = content.margin;
                            float required = content.attributionView.getMeasuredWidth() + gap
                                    + (gap * 2.0F + candidate.getWidth());
                            if (required <= content.snapshot.getWidth() * 8 / 10) {
                                layout = new LayoutChoice(candidate, SnapshotDecor.textPosition(content.snapshot,
                                        content.attributionView, gap), false);
                                break;
                            }
                            layout = null;
                            break;
                        }
                        // The default branch handles variant 6: the small logo with improve-map
                        // text across the full width.
                        default: {
                            float logoSpace = content.smallLogo.getWidth();
                            float gap = content.margin;
                            float required = content.improveMapView.getMeasuredWidth() + gap
                                    + (gap * 2.0F + logoSpace);
                            if (required <= content.snapshot.getWidth()) {
                                PointF position = SnapshotDecor.textPosition(content.snapshot,
                                        content.improveMapView, gap);
                                layout = new LayoutChoice(content.smallLogo, position, true);
                                break;
                            }
                            layout = null;
                            break;
                        }
                    }

                    if (layout != null) {
                        break;
                    }
                }

                content.useImproveMapView = layout.improveMap;

                // The logo is drawn at the bottom-left corner, inset by the margin on both axes.
                if (snapshot.isShowLogo()) {
                    Bitmap snapBitmap = snapshot.getBitmap();
                    Bitmap logoBitmap = layout.logo;
                    if (logoBitmap != null) {
                        canvas.drawBitmap(logoBitmap, margin, snapBitmap.getHeight() - logoBitmap.getHeight()
                                - margin, null);
                    }
                }
                if (snapshot.isShowAttribution()) {
                    PointF attributionPosition = layout.textPosition;
                    // A layout without a text position means no text fits; instead of drawing, the
                    // code logs the snapshot size and the source attributions that callers must
                    // show themselves.
                    if (attributionPosition != null) {
                        canvas.save();
                        canvas.translate(attributionPosition.x, attributionPosition.y);
                        (content.useImproveMapView ? improveMapView : attributionView).draw(canvas);
                        canvas.restore();
                    } else {
                        // notify user if attribution was not generated
                        Bitmap snapBitmap = snapshot.getBitmap();
                        int snapWidth = snapBitmap.getWidth();
                        int snapHeight = snapBitmap.getHeight();
                        String attributions = ByteStrings.join(null, 63, snapshot.getAttributions());
                        Logger.e("Mbgl-MapSnapshotter",
                                TextUtil.pairMessage(snapWidth, snapHeight,
                                        "Could not generate attribution for snapshot size: ",
                                        " x ",
                                        ". You are required to provide your own attribution for the used sources: ")
                                        .append(attributions).toString());
                    }
                }

                Bitmap mapSnapshot = snapshot.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value of 100 for this
                // format.
                mapSnapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
                ReplyChannel channel = (ReplyChannel) snapshotter.d.reply;
                ((SnapshotHost) snapshotter.d.owner).activeSnapshot = null;
                channel.success(stream.toByteArray());
                snapshotter.d = null;
                snapshotter.e = null;
                break;
            }
            // Reports a snapshot failure only while a request is pending in e, then clears the
            // host's active snapshot and both pending references, so only the first error is
            // delivered.
            case 21: {
                MapSnapshotter snapshotter = (MapSnapshotter) first;
                String error = (String) second;
                PendingReply pending = snapshotter.e;
                if (pending != null) {
                    ((SnapshotHost) pending.owner).activeSnapshot = null;
                    ((ReplyChannel) pending.reply).error(null, "SNAPSHOT_ERROR", error);
                    snapshotter.d = null;
                    snapshotter.e = null;
                }
                break;
            }
            case 22: {
                ResultMerger merger = (ResultMerger) first;
                PendingReply result = (PendingReply) second;
                // Merges the incoming result with the merger's state and stores the outcome as the
                // latest value.
                merger.latest.set(merger.merge(result, merger.state, 0));
                break;
            }
            // Cases 23 to 27 each hand one kind of media-metrics object to the reporter's matching
            // static dispatcher.
            case 23: {
                MediaMetricsReporter reporter = (MediaMetricsReporter) first;
                TrackChangeEvent event = (TrackChangeEvent) second;
                MediaMetricsReporter.dispatchTrackChangeEvent(reporter, event);
                break;
            }
            case 24: {
                MediaMetricsReporter reporter = (MediaMetricsReporter) first;
                NetworkEvent event = (NetworkEvent) second;
                MediaMetricsReporter.dispatchNetworkEvent(reporter, event);
                break;
            }
            case 25: {
                MediaMetricsReporter reporter = (MediaMetricsReporter) first;
                PlaybackErrorEvent event = (PlaybackErrorEvent) second;
                MediaMetricsReporter.dispatchErrorEvent(reporter, event);
                break;
            }
            case 26: {
                MediaMetricsReporter reporter = (MediaMetricsReporter) first;
                PlaybackMetrics event = (PlaybackMetrics) second;
                MediaMetricsReporter.dispatchPlaybackMetrics(reporter, event);
                break;
            }
            case 27: {
                MediaMetricsReporter reporter = (MediaMetricsReporter) first;
                PlaybackStateEvent event = (PlaybackStateEvent) second;
                MediaMetricsReporter.dispatchPlaybackStateChangeEvent(reporter, event);
                break;
            }
            // Passes the player state straight to the delegate consumer.
            case 28: {
                StateConsumer delegate = (StateConsumer) first;
                PlayerState state = (PlayerState) second;
                delegate.accept(state);
                break;
            }
            // Any kind without its own case lands here. Only EditText views get a watcher, and
            // failures go to CrashGuard unless InputWatcher is already disabled there.
            default: {
                View view = (View) first;
                InputWatcher event = (InputWatcher) second;
                if (!CrashGuard.disabled.contains(InputWatcher.class)) {
                    try {
                        if (view instanceof EditText) {
                            event.watch(view);
                        }
                    } catch (Throwable th) {
                        CrashGuard.handle(InputWatcher.class, th);
                    }
                }
                break;
            }
        }
    }
}
