/*
 * Routes callbacks from several subsystems through one adapter class: in-app message display and
 * trigger updates, test-device tracking, model and rule file loading, permission and activity
 * results, frame dispatch, audio sample lookup, component registration, Flutter channel replies
 * and calls, workout tracker commands and token task continuations. Each instance holds a target
 * object and an int kind, both fixed at construction. Every interface method switches on kind to
 * pick a branch, then casts target to the type that branch needs. Each method reads kind on its
 * own, so a kind unknown to the method that is called goes to that method's default branch and its
 * cast. The adapter keeps no state beyond its two final fields, so every change it makes lands in
 * its targets.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingRegistrar;
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplayRegistrar;

import io.flutter.plugins.firebase.appcheck.FlutterFirebaseAppRegistrar;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.text.Charsets;

import me.brinelin.calisteniapp.MainActivityDefault;
import me.brinelin.calisteniapp.MainActivityWithoutImpeller;
import me.brinelin.calisteniapp.services.WorkoutTrackerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallbackAdapter implements ComponentCreator, DeferredCallback, SampleConverter, Continuation, FrameDispatcher, ValueConsumer, ResultCallback, MessageReply, MethodCallListener, FileCallback, IncomingMessageHandler {
    /**
     * Selects the branch inside whichever method is called. The values used are 1 and 10 in
     * accept, 9 in onResult, 2 and 3 in getComponents, 13 and 22 to 27 in handlePigeonReply, 20 in
     * handlePigeonCall, 16 in onMethodCall and 4 in then, and any other value takes each method's
     * default branch.
     */
    public final int kind;
    /**
     * Cast to a different type in every branch, so its runtime type must match the branch that
     * kind selects. Otherwise the call fails with a ClassCastException at the cast, before any
     * work is done.
     */
    public final Object target;

    /**
     * Stores both values without checking them, so a mismatch between target and kind only shows
     * up when a callback runs.
     */
    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object obj) {
        // Kind 1 hands a message to the display, kind 10 refreshes the trigger event names, and
        // any other kind runs the test-device check.
        switch (this.kind) {
            case 1:
                {
                    MessageDisplayCoordinator coordinator = (MessageDisplayCoordinator) this.target;
                    AppMessageData appData = (AppMessageData) obj;
                    MultiCallback display = coordinator.displayer;
                    // With no displayer registered the message is dropped without a log or an
                    // error.
                    if (display != null) {
                        MessageId messageId = appData.messageId;
                        ObjectTuple parts = coordinator.messageParts;
                        String payload = appData.payload;
                        // The seven parts come from the coordinator's shared tuple, not from the
                        // incoming data, so each tuple slot must already hold the type it is cast
                        // to here. Only the id and payload change from one call to the next.
                        display.displayMessage(messageId,
                                new DisplayableMessage((MessageLayout) parts.layout, (MessageContent) parts.content,
                                        (MessagePolicy) parts.policy, (MessageRules) parts.rules,
                                        (MessageActions) parts.actions, (MessageStyle) parts.style,
                                        (ReplyTarget) parts.reply, messageId, payload));
                    }
                    return;
                }
            case 10:
                {
                    TriggerHandler triggerHandler = (TriggerHandler) this.target;
                    CampaignsResponse response = (CampaignsResponse) obj;
                    // Calling getClass on the target throws a NullPointerException if the target
                    // is null, before any campaign is read.
                    triggerHandler.getClass();
                    // A set, so an event name used by several campaigns or conditions is listed
                    // once.
                    HashSet hashSet = new HashSet<>();
                    Iterator iterator = response.getCampaigns().iterator();
                    while (iterator.hasNext()) {
                        for (TriggeringCondition condition : (Iterable<TriggeringCondition>) ((Campaign) iterator.next()).getTriggeringConditions()) {
                            // TextUtils.isEmpty is true for null as well as "", so conditions
                            // whose event has no name add nothing.
                            if (!TextUtils.isEmpty(condition.getEvent().getName())) {
                                hashSet.add(condition.getEvent().getName());
                            }
                        }
                    }
                    // Only an info line is written here; the set passed on below is not trimmed.
                    // For example, 60 distinct names log the message and all 60 still reach
                    // updateTriggers.
                    if (hashSet.size() > 50) {
                        Logging.info("Too many contextual triggers defined - limiting to 50");
                    }
                    Logging.debug("Updating contextual triggers for the following analytics events: " + hashSet);
                    // Replaces the listener's triggers with the names gathered from this one
                    // response.
                    triggerHandler.triggerListener.updateTriggers(hashSet);
                    return;
                }
            default:
                {
                    TestDeviceTracker tracker = (TestDeviceTracker) this.target;
                    CampaignsResponse response = (CampaignsResponse) obj;
                    PreferenceStore preferences = (PreferenceStore) tracker.preferences;
                    // Once the device is a test device, nothing below runs, fetch counting
                    // included.
                    if (!tracker.testDevice) {
                        // The && short-circuits, so fetchCount only grows while freshInstall is
                        // true. From 4, the fifth fetch makes it 5, clears the flag and writes
                        // false to preferences, and later fetches leave the count alone.
                        if (tracker.freshInstall && ++tracker.fetchCount >= 5) {
                            tracker.freshInstall = false;
                            preferences.setBoolean("fresh_install", false);
                        }
                        // the first test campaign marks this device as a test device
                        Iterator iterator = response.getCampaigns().iterator();
                        // Stops at the first test campaign. If the list ends without one, the
                        // method returns and the device stays unmarked.
                        do {
                            if (!iterator.hasNext()) {
                                return;
                            }
                        } while (!((Campaign) iterator.next()).isTestCampaign());
                        // Sets both the field and the stored preference, so later fetches return
                        // at the check above.
                        tracker.testDevice = true;
                        preferences.setBoolean("test_device", true);
                        Logging.info("Setting this device as a test device");
                    }
                    return;
                }
        }
    }

    @Override
    public void onTaskReady(ValueProvider provider) {
        // Takes the value from the provider when the deferred task is ready, publishes it and
        // subscribes a new listener.
        DeferredComponentHolder holder = (DeferredComponentHolder) this.target;
        // A null provider fails here with a NullPointerException.
        provider.getClass();
        ConnectorApi connector = (ConnectorApi) provider.get();
        // The connector is stored in the holder before the listener is registered, so code reading
        // the holder can see the connector before it has a listener.
        holder.reference.set(connector);
        // A new listener is created on every call, so if this runs twice, two listeners are
        // registered.
        ConnectorListener listener = new ConnectorListener();
        ((ConnectorImpl) connector).registerListener(listener);
    }

    @Override
    public void loadRulesFile(File file) {
        // The tasks that receive the model once it is built; none of them is touched if parsing,
        // renaming or building fails.
        ArrayList tasks = (ArrayList) this.target;
        file.getClass();
        HashMap weights;
        // A labelled break out of parsed keeps the weights map. Every other exit, including
        // failed, a check that does not pass, a caught exception or a skip by CrashShield, falls
        // through to the null assignment at the end of the block.
        parsed: {
            failed: {
                // Skips parsing when CrashShield already lists ModelFiles, which leaves weights
                // null.
                if (!CrashShield.crashingObjects.contains(ModelFiles.class)) {
                    try {
                        InputStream inputStream = new FileInputStream(file);
                        // The buffer is sized from available() on the new stream, and readFully
                        // then fills exactly that many bytes.
                        int available = inputStream.available();
                        DataInputStream dataInputStream = new DataInputStream(inputStream);
                        byte[] bytes = new byte[available];
                        dataInputStream.readFully(bytes);
                        dataInputStream.close();
                        // A file shorter than the 4-byte length prefix yields no weights.
                        if (available >= 4) {
                            // the first 4 bytes hold the length of the JSON header with the tensor shapes
                            ByteBuffer header = ByteBuffer.wrap(bytes, 0, 4);
                            header.order(ByteOrder.LITTLE_ENDIAN);
                            // For example, a prefix holding 32 gives a 32-byte JSON header in
                            // bytes 4 to 35, and the float data starts at offset 36.
                            int headerLength = header.getInt();
                            int offset = headerLength + 4;
                            // The whole JSON header must fit inside the bytes read, or parsing
                            // gives up.
                            if (available >= offset) {
                                String json = new String(bytes, 4, headerLength, Charsets.UTF_8);
                                JSONObject shapes = new JSONObject(json);
                                // Each top-level JSON key names a tensor, and its value is the
                                // array of dimension sizes.
                                JSONArray names = shapes.names();
                                int length = names.length();
                                String[] keys = new String[length];
                                for (int i = 0; i < length; i++) {
                                    keys[i] = names.getString(i);
                                }
                                if (length > 1) {
                                    // The data section is read in sorted key order, so the file
                                    // must store tensors alphabetically by name, not in the order
                                    // they appear in the JSON.
                                    Arrays.sort(keys);
                                }
                                weights = new HashMap<>();
                                for (int i = 0; i < length; i++) {
                                    String key = keys[i];
                                    // Null entries are skipped without consuming any data bytes.
                                    if (key != null) {
                                        JSONArray shapeArray = shapes.getJSONArray(key);
                                        int dimensions = shapeArray.length();
                                        int[] shape = new int[dimensions];
                                        int count = 1;
                                        for (int j = 0; j < dimensions; j++) {
                                            // Stores each dimension and multiplies it into count.
                                            // For example, shape [3, 4] gives count 12, and
                                            // byteCount 48 below, since each value is a 4-byte
                                            // float.
                                            count *= shape[j] = shapeArray.getInt(j);
                                        }
                                        int byteCount = count * 4;
                                        int end = offset + byteCount;
                                        // A tensor that runs past the end of the file discards
                                        // every tensor parsed so far, not just this one.
                                        if (end > available) {
                                            break failed;
                                        }
                                        ByteBuffer data = ByteBuffer.wrap(bytes, offset, byteCount);
                                        data.order(ByteOrder.LITTLE_ENDIAN);
                                        Tensor tensor = new Tensor(shape);
                                        // The floats are read little-endian into the tensor's own
                                        // array, starting at index 0.
                                        data.asFloatBuffer().get(tensor.data, 0, count);
                                        weights.put(key, tensor);
                                        // Moves the cursor past this tensor so the next sorted key
                                        // reads the bytes that follow it.
                                        offset = end;
                                    }
                                }
                                // Reached only after every key has been read without overrunning
                                // the file.
                                break parsed;
                            }
                        }
                    } catch (Exception e) {
                    } catch (Throwable th) {
                        // Any Throwable other than an Exception is reported to CrashShield under
                        // ModelFiles. An Exception is ignored. Either way, control reaches the
                        // null assignment below.
                        CrashShield.handleThrowable(ModelFiles.class, th);
                    }
                }
            }
            weights = null;
        }
        HashMap renamedWeights;
        // Renames tensor keys through RuleModel.keyMapping. Breaking out of mapped keeps the
        // renamed map, and breaking out of missing discards it.
        mapped: {
            missing: {
                if (weights != null) {
                    renamedWeights = new HashMap<>();
                    Map keyMapping;
                    // Same CrashShield pattern as the parse above, this time keyed on RuleModel.
                    if (!CrashShield.crashingObjects.contains(RuleModel.class)) {
                        try {
                            keyMapping = RuleModel.keyMapping;
                        } catch (Throwable th) {
                            CrashShield.handleThrowable(RuleModel.class, th);
                            keyMapping = null;
                        }
                    } else {
                        keyMapping = null;
                    }
                    // Without a mapping the renamed map is discarded, as for a skipped parse.
                    if (keyMapping == null) {
                        break missing;
                    }
                    for (Map.Entry entry : (Set<Map.Entry>) weights.entrySet()) {
                        String key = (String) entry.getKey();
                        // Keys absent from the mapping keep their own name. A key that maps to
                        // null discards the whole renamed map, not just that entry.
                        if (keyMapping.containsKey(entry.getKey())) {
                            key = (String) keyMapping.get(entry.getKey());
                            if (key == null) {
                                break missing;
                            }
                        }
                        // If two keys end up with the same name, the later entry overwrites the
                        // earlier one, and HashMap iteration order decides which one is later.
                        renamedWeights.put(key, entry.getValue());
                    }
                    break mapped;
                }
            }
            renamedWeights = null;
        }
        RuleModel model;
        if (renamedWeights != null) {
            try {
                // A RuleModel constructor that throws leaves model null, and then no task is
                // processed.
                model = new RuleModel(renamedWeights);
            } catch (Exception e) {
                model = null;
            }
        } else {
            model = null;
        }
        if (model != null) {
            // Every task gets the same model and looks for its own rule file in the model
            // directory.
            for (ModelTask task : (ArrayList<ModelTask>) tasks) {
                // The file name starts with the task name and an underscore.
                // StringHelper.appendAndBuild adds the version and the "_rule" text.
                StringBuilder builder = new StringBuilder().append(task.name).append('_');
                String fileName = StringHelper.appendAndBuild(task.version, "_rule", builder);
                String url = task.ruleUrl;
                // Kind 26 of MultiCallback pairs this task with the shared model for the rule file
                // step.
                MultiCallback callback = new MultiCallback(26, task, model);
                File ruleFile = new File(ModelFiles.getModelDirectory(), fileName);
                // Downloads only when a URL is given and the file is not on disk yet. Otherwise
                // the callback is called at once with the file, which may not exist when the URL
                // is null.
                if (url != null && !ruleFile.exists()) {
                    // The callback goes to the download task, and the loop moves to the next task
                    // without waiting.
                    new FileDownloadTask(url, ruleFile, callback).execute(new String[0]);
                    continue;
                }
                callback.loadRulesFile(ruleFile);
            }
        }
    }

    @Override
    public void onResult(Object obj) {
        // Kind 9 reports a health permission result once; any other kind forwards the result to a
        // function.
        switch (this.kind) {
            case 9:
                {
                    HealthPermissionRequest request = (HealthPermissionRequest) this.target;
                    Set set = (Set) obj;
                    set.getClass();
                    // Guards against a second result: only the first call answers and logs, and
                    // later calls return at once.
                    if (!request.resultHandled) {
                        boolean isEmpty = set.isEmpty();
                        PluginResult pendingResult = request.pendingResult;
                        // Success is reported either way. An empty granted set answers false and
                        // any non-empty set answers true, whatever its size.
                        if (isEmpty) {
                            if (pendingResult != null) {
                                pendingResult.success(Boolean.FALSE);
                            }
                            Log.i("FLUTTER_HEALTH", "Health Connect permissions were not granted! Make sure to declare the required permissions in the AndroidManifest.xml file.");
                        } else {
                            if (pendingResult != null) {
                                pendingResult.success(Boolean.TRUE);
                            }
                            Log.i("FLUTTER_HEALTH", set.size() + " Health Connect permissions were granted!");
                            Log.i("FLUTTER_HEALTH", "Permissions granted: " + set);
                        }
                        // Set even when there was no pending result to answer, so a later call
                        // still does nothing.
                        request.resultHandled = true;
                    }
                    return;
                }
            default:
                ((ResultFunction) this.target).invoke((ActivityResultData) obj);
                return;
        }
    }

    @Override
    public void dispatchFrame(long frameTime, FrameClock frameClock) {
        // Hands the frame time and clock to CommonUtils together with the scheduler's callback
        // list, so the callbacks registered on the target are the ones dispatched.
        CommonUtils.dispatchFrameCallbacks(frameTime, frameClock, ((FrameScheduler) this.target).callbacks);
    }

    /**
     * Treats timeUs as microseconds and returns a sample index clamped to [0, totalSamples - 1]. For
     * example, timeUs = 500000 at 44100 Hz gives 22050.
     */
    @Override
    public long frameToSample(long timeUs) {
        StreamMetadata metadata = (StreamMetadata) this.target;
        // timeUs * sampleRate is computed before dividing and must stay within long range. At
        // 44100 Hz that holds for timeUs up to about 2.09e14.
        return MathUtil.constrainValue(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L);
    }

    @Override
    public Object getComponents(ObjectTuple container) {
        // Each kind passes its registrar and the container to that registrar class's static a
        // method and returns what it gives back.
        switch (this.kind) {
            case 2:
                return FirebaseInAppMessagingDisplayRegistrar.a((FirebaseInAppMessagingDisplayRegistrar) this.target, container);
            case 3:
                return FirebaseInAppMessagingRegistrar.a((FirebaseInAppMessagingRegistrar) this.target, container);
            default:
                return FlutterFirebaseAppRegistrar.a((FlutterFirebaseAppRegistrar) this.target, container);
        }
    }

    @Override
    public void handlePigeonReply(Object obj) {
        // Stays false unless a reply carries a readable "handled" value.
        boolean handled = false;
        switch (this.kind) {
            case 13:
                {
                    // The target here is another CallbackAdapter whose own target is the key event
                    // responder.
                    CallbackAdapter callbackAdapter = (CallbackAdapter) this.target;
                    if (obj != null) {
                        try {
                            // getBoolean throws JSONException when the key is missing or not a
                            // boolean. That is logged, and handled stays false.
                            handled = ((JSONObject) obj).getBoolean("handled");
                        } catch (JSONException e) {
                            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
                        }
                    }
                    ((KeyEventResponder) callbackAdapter.target).onKeyEventHandled(handled);
                    return;
                }
            case 22:
                {
                    // Kinds 22 to 27 and the default all decode a channel reply the same way. They
                    // differ only in the channel named in the connection error.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    // A reply that is not a List, including null, means the channel could not be
                    // reached.
                    if (obj instanceof List) {
                        List list = (List) obj;
                        // A list of two or more entries is an error reply. The first three entries
                        // are read as code, message and details, so such a list must hold three
                        // entries or get(2) throws.
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            // Null code or message values throw a NullPointerException here rather
                            // than producing an error result.
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            // An empty or one-entry list means the call succeeded, and Unit is
                            // passed as the value.
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
            case 23:
                {
                    // Same decoding as kind 22, for the Certificate channel.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    if (obj instanceof List) {
                        List list = (List) obj;
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
            case 24:
                {
                    // Same decoding as kind 22, for the ClientCertRequest channel.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    if (obj instanceof List) {
                        List list = (List) obj;
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
            case 25:
                {
                    // Same decoding as kind 22, for the ConsoleMessage channel.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    if (obj instanceof List) {
                        List list = (List) obj;
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
            case 26:
                {
                    // Same decoding as kind 22, for the CookieManager channel.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    if (obj instanceof List) {
                        List list = (List) obj;
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
            case 27:
                {
                    // Same decoding as kind 22, for the CustomViewCallback channel.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    if (obj instanceof List) {
                        List list = (List) obj;
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
            default:
                {
                    // Kind 28 and any other kind use the FileChooserParams channel name.
                    ReplyCallback callback = (ReplyCallback) this.target;
                    if (obj instanceof List) {
                        List list = (List) obj;
                        if (list.size() > 1) {
                            Object code = list.get(0);
                            code.getClass();
                            Object message = list.get(1);
                            message.getClass();
                            ChannelError error = new ChannelError((String) code, (String) message, (String) list.get(2));
                            callback.invoke(new ResultBox(new ResultFailure(error)));
                        } else {
                            callback.invoke(new ResultBox(Unit.INSTANCE));
                        }
                    } else {
                        ChannelError error = new ChannelError("channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                                "");
                        callback.invoke(new ResultBox(new ResultFailure(error)));
                    }
                    return;
                }
        }
    }

    @Override
    public void handlePigeonCall(Object obj, ReplyTarget replyTarget) {
        // Kind 20 finishes a multi-factor sign-in; any other kind registers a new instance under
        // an identifier sent by the caller.
        switch (this.kind) {
            case 20:
                {
                    MultiFactorApi multiFactorApi = (MultiFactorApi) this.target;
                    obj.getClass();
                    // The arguments are a list in this order: resolver id, which must not be null,
                    // phone credential data, which may be null, and assertion id.
                    List list = (List) obj;
                    Object first = list.get(0);
                    first.getClass();
                    String resolverId = (String) first;
                    PhoneCredentialData credentialData = (PhoneCredentialData) list.get(1);
                    String assertionId = (String) list.get(2);
                    // Kind 14 of ResultWrapper carries the reply target, so every answer in this
                    // branch goes through it.
                    ResultWrapper resultWrapper = new ResultWrapper(replyTarget, 14);
                    ((MultiFactorHandler) multiFactorApi).getClass();
                    // Resolvers are looked up in a static map by id. An unknown id is answered
                    // with a "Resolver not found" error and nothing else is done.
                    ResolverHandle resolver = (ResolverHandle) MultiFactorHandler.resolvers.get(resolverId);
                    if (resolver == null) {
                        WrappedError error = ErrorMapper.wrap(new Exception("Resolver not found"));
                        resultWrapper.invoke(new ResultBox(new ResultFailure(error)));
                    } else {
                        FactorAssertion assertion;
                        // Phone credential data takes precedence. Only without it is a stored
                        // assertion looked up by id.
                        if (credentialData != null) {
                            PhoneCredential credential = PhoneCredential.create(credentialData.verificationId, credentialData.smsCode);
                            assertion = new PhoneAssertion(credential);
                        } else {
                            assertion = (FactorAssertion) MultiFactorHandler.assertions.get(assertionId);
                        }
                        // If no stored assertion matches the id, this throws a
                        // NullPointerException instead of sending an error reply.
                        assertion.getClass();
                        // Uses the auth instance of the app named in the resolver, not the default
                        // app.
                        FirebaseAuth instance = FirebaseAuth.getInstance(AppInstance.getByName(resolver.appName));
                        ResolverSession session = resolver.session;
                        FactorInfo factorInfo = resolver.factorInfo;
                        AppInstance app = instance.a;
                        AuthApiClient apiClient = instance.e;
                        // Both branches need a session whose id is not empty; those checks run
                        // before any operation is built.
                        Checks.checkNotNull(session);
                        Task task;
                        if (assertion instanceof PhoneAssertion) {
                            PhoneAssertion phoneAssertion = (PhoneAssertion) assertion;
                            String sessionId = session.sessionId;
                            Checks.checkNotEmpty(sessionId);
                            AuthCallback authCallback = new AuthCallback(instance);
                            apiClient.getClass();
                            // Runs only on the phone path; the TOTP path builds its operation
                            // without it.
                            AuthEnvironment.check();
                            AuthOperation operation = new FinalizeMfaOperation(phoneAssertion, sessionId, null);
                            operation.setApp(app);
                            operation.callback = authCallback;
                            // The factor info is attached only when the resolver has one.
                            if (factorInfo != null) {
                                operation.factorInfo = factorInfo;
                            }
                            task = apiClient.execute(operation);
                        } else {
                            if (!(assertion instanceof TotpAssertion)) {
                                // Any other assertion type goes to Failures.throwIllegalArgument,
                                // and the handler returns without sending a reply.
                                Failures.throwIllegalArgument("multiFactorAssertion must be either PhoneMultiFactorAssertion or TotpMultiFactorAssertion.");
                                return;
                            }
                            TotpAssertion totpAssertion = (TotpAssertion) assertion;
                            String sessionId = session.sessionId;
                            Checks.checkNotEmpty(sessionId);
                            String tenantId = instance.k;
                            AuthCallback authCallback = new AuthCallback(instance);
                            apiClient.getClass();
                            // The TOTP operation gets the value read into tenantId, where the
                            // phone operation gets null.
                            AuthOperation operation = new FinalizeMfaOperation(totpAssertion, sessionId, tenantId);
                            operation.setApp(app);
                            operation.callback = authCallback;
                            if (factorInfo != null) {
                                operation.factorInfo = factorInfo;
                            }
                            task = apiClient.execute(operation);
                        }
                        // The reply is asynchronous. Kind 15 of TaskContinuation works with the
                        // resolver after the operation finishes, and kind 19 of CompletionListener
                        // then answers through resultWrapper.
                        task.continueWithTask(new TaskContinuation(resolver, 15)).addOnCompleteListener(new CompletionListener(resultWrapper, 19));
                    }
                    return;
                }
            default:
                {
                    InstanceApi instanceApi = (InstanceApi) this.target;
                    obj.getClass();
                    Object first = ((List) obj).get(0);
                    first.getClass();
                    // The first argument must be a Long. A null or missing value throws before the
                    // try, so no reply is sent.
                    long identifier = (Long) first;
                    List wrapped;
                    try {
                        ((InstanceManager) instanceApi.registrar.instanceManager).addWithIdentifier(identifier, new InstanceProxy(instanceApi));
                        // Success is answered with the wrapper built from null.
                        wrapped = kotlin.collections.a.c(null);
                    } catch (Throwable th) {
                        // A ChannelError keeps its own code, message and details as the three
                        // reply entries.
                        if (th instanceof ChannelError) {
                            Object[] values = new Object[3];
                            ChannelError error = (ChannelError) th;
                            String errorMessage = error.errorMessage;
                            Object details = error.details;
                            values[0] = error.code;
                            values[1] = errorMessage;
                            values[2] = details;
                            wrapped = ListUtils.listOf(values);
                        } else {
                            // Any other Throwable becomes three strings: its simple class name,
                            // its toString text, and a string built by TextUtil.concat from
                            // "Cause: ", ", Stacktrace: ", the stack trace text and the cause.
                            String[] values = new String[3];
                            values[0] = th.getClass().getSimpleName();
                            values[1] = th.toString();
                            Throwable cause = th.getCause();
                            values[2] = TextUtil.concat("Cause: ", ", Stacktrace: ", Log.getStackTraceString(th), cause);
                            wrapped = ListUtils.listOf(values);
                        }
                    }
                    // Every outcome of the registration step, success or failure, is answered
                    // through the reply target.
                    replyTarget.reply(wrapped);
                    return;
                }
        }
    }

    /**
     * Handles workout tracker commands from Dart for the default activity. Kind 16 targets
     * MainActivityDefault, and every other kind targets MainActivityWithoutImpeller with identical
     * logic. Unknown methods are answered as not implemented.
     */
    @Override
    public void onMethodCall(ChannelMethodCall methodCall, ChannelResult channelResult) {
        switch (this.kind) {
            case 16:
                {
                    MainActivityDefault mainActivityDefault = (MainActivityDefault) this.target;
                    TrackerConnection connection = mainActivityDefault.serviceConnection;
                    methodCall.getClass();
                    Object arguments = methodCall.arguments;
                    Map map;
                    // A non-Map argument becomes null, so commands that need a map are dropped,
                    // though the call is still answered.
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    String str = methodCall.method;
                    // The hash picks a case, and equals confirms the name. A different name with
                    // the same hash fails equals and breaks out, and is answered with success, not
                    // notImplemented.
                    switch (str.hashCode()) {
                        case -1472788990:
                            {
                                // endAndDiscard and stop run the same steps here, and both do
                                // nothing unless the service is bound.
                                if (!str.equals("endAndDiscard") || !mainActivityDefault.isBound) {
                                    break;
                                }
                                Service service = mainActivityDefault.trackerService;
                                if (service != null) {
                                    // Stops the service only if the connection has handed it over.
                                    // Unbinding and clearing isBound happen either way.
                                    service.stopSelf();
                                }
                                mainActivityDefault.unbindService(connection);
                                mainActivityDefault.isBound = false;
                                break;
                            }
                        case -795013120:
                            {
                                // Commands sent to a running tracker need a Map argument and a
                                // connected service. Otherwise they are dropped, though the call
                                // is still answered.
                                if (!str.equals("warmUp") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityDefault.trackerService;
                                if (workoutTrackerService != null) {
                                    WorkoutPayload payload = CommonUtils.parsePayload(map);
                                    // warmUp, pause and segmentTransition each launch a
                                    // TrackerAction on the service's own scope and return without
                                    // waiting. Their fourth argument is 3, 0 and 1 respectively.
                                    CoroutineLauncher.launch(workoutTrackerService.serviceScope, null, null, new TrackerAction(workoutTrackerService, payload, null, 3), 3);
                                }
                                break;
                            }
                        case 3496916:
                            {
                                if (!str.equals("rest") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityDefault.trackerService;
                                if (workoutTrackerService != null) {
                                    // rest, updateWorkout and getReady call the service directly
                                    // on the calling thread with the raw map.
                                    workoutTrackerService.rest(map);
                                }
                                break;
                            }
                        case 3540994:
                            {
                                if (!str.equals("stop") || !mainActivityDefault.isBound) {
                                    break;
                                }
                                Service service = mainActivityDefault.trackerService;
                                if (service != null) {
                                    service.stopSelf();
                                }
                                mainActivityDefault.unbindService(connection);
                                mainActivityDefault.isBound = false;
                                break;
                            }
                        case 29220244:
                            {
                                if (!str.equals("updateWorkout") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityDefault.trackerService;
                                if (workoutTrackerService != null) {
                                    workoutTrackerService.updateWorkout(map);
                                }
                                break;
                            }
                        case 106440182:
                            {
                                if (!str.equals("pause") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityDefault.trackerService;
                                if (workoutTrackerService != null) {
                                    WorkoutPayload payload = CommonUtils.parsePayload(map);
                                    CoroutineLauncher.launch(workoutTrackerService.serviceScope, null, null, new TrackerAction(workoutTrackerService, payload, null, 0), 3);
                                }
                                break;
                            }
                        case 109757538:
                            {
                                if (!str.equals("start")) {
                                    break;
                                }
                                // Saved before the service starts and may be null. This branch
                                // needs no map and does not check isBound.
                                mainActivityDefault.startArguments = map;
                                Intent intent = new Intent(mainActivityDefault, WorkoutTrackerService.class);
                                // The service is started as a foreground service first, then
                                // bound. The flag value 1 is Context.BIND_AUTO_CREATE.
                                mainActivityDefault.startForegroundService(intent);
                                mainActivityDefault.bindService(intent, connection, 1);
                                break;
                            }
                        case 1964212205:
                            {
                                if (!str.equals("getReady") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityDefault.trackerService;
                                if (workoutTrackerService != null) {
                                    workoutTrackerService.getReady(map);
                                }
                                break;
                            }
                        case 2101789928:
                            {
                                if (!str.equals("segmentTransition") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityDefault.trackerService;
                                if (workoutTrackerService != null) {
                                    WorkoutPayload payload = CommonUtils.parsePayload(map);
                                    CoroutineLauncher.launch(workoutTrackerService.serviceScope, null, null, new TrackerAction(workoutTrackerService, payload, null, 1), 3);
                                }
                                break;
                            }
                        default:
                            // Only names that match no case are answered as not implemented.
                            channelResult.notImplemented();
                            return;
                    }
                    // Every known method is answered, even when its command was dropped above.
                    channelResult.success(null);
                    return;
                }
            default:
                {
                    // Runs the same commands as kind 16, against the activity without Impeller,
                    // its connection and its isBound flag.
                    MainActivityWithoutImpeller mainActivityWithoutImpeller = (MainActivityWithoutImpeller) this.target;
                    TrackerConnection connection = mainActivityWithoutImpeller.serviceConnection;
                    methodCall.getClass();
                    Object arguments = methodCall.arguments;
                    Map map;
                    if (arguments instanceof Map) {
                        map = (Map) arguments;
                    } else {
                        map = null;
                    }
                    String str = methodCall.method;
                    switch (str.hashCode()) {
                        case -1472788990:
                            {
                                if (!str.equals("endAndDiscard") || !mainActivityWithoutImpeller.isBound) {
                                    break;
                                }
                                Service service = mainActivityWithoutImpeller.trackerService;
                                if (service != null) {
                                    service.stopSelf();
                                }
                                mainActivityWithoutImpeller.unbindService(connection);
                                mainActivityWithoutImpeller.isBound = false;
                                break;
                            }
                        case -795013120:
                            {
                                // As in kind 16, map-based commands need both a Map argument and a
                                // connected service.
                                if (!str.equals("warmUp") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityWithoutImpeller.trackerService;
                                if (workoutTrackerService != null) {
                                    WorkoutPayload payload = CommonUtils.parsePayload(map);
                                    CoroutineLauncher.launch(workoutTrackerService.serviceScope, null, null, new TrackerAction(workoutTrackerService, payload, null, 3), 3);
                                }
                                break;
                            }
                        case 3496916:
                            {
                                if (!str.equals("rest") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityWithoutImpeller.trackerService;
                                if (workoutTrackerService != null) {
                                    workoutTrackerService.rest(map);
                                }
                                break;
                            }
                        case 3540994:
                            {
                                // As in kind 16, stop and endAndDiscard stop the service if
                                // present, then unbind and clear isBound.
                                if (!str.equals("stop") || !mainActivityWithoutImpeller.isBound) {
                                    break;
                                }
                                Service service = mainActivityWithoutImpeller.trackerService;
                                if (service != null) {
                                    service.stopSelf();
                                }
                                mainActivityWithoutImpeller.unbindService(connection);
                                mainActivityWithoutImpeller.isBound = false;
                                break;
                            }
                        case 29220244:
                            {
                                if (!str.equals("updateWorkout") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityWithoutImpeller.trackerService;
                                if (workoutTrackerService != null) {
                                    workoutTrackerService.updateWorkout(map);
                                }
                                break;
                            }
                        case 106440182:
                            {
                                if (!str.equals("pause") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityWithoutImpeller.trackerService;
                                if (workoutTrackerService != null) {
                                    WorkoutPayload payload = CommonUtils.parsePayload(map);
                                    CoroutineLauncher.launch(workoutTrackerService.serviceScope, null, null, new TrackerAction(workoutTrackerService, payload, null, 0), 3);
                                }
                                break;
                            }
                        case 109757538:
                            {
                                if (!str.equals("start")) {
                                    break;
                                }
                                // As in kind 16, the arguments are saved before the service is
                                // started and bound.
                                mainActivityWithoutImpeller.startArguments = map;
                                Intent intent = new Intent(mainActivityWithoutImpeller, WorkoutTrackerService.class);
                                mainActivityWithoutImpeller.startForegroundService(intent);
                                mainActivityWithoutImpeller.bindService(intent, connection, 1);
                                break;
                            }
                        case 1964212205:
                            {
                                if (!str.equals("getReady") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityWithoutImpeller.trackerService;
                                if (workoutTrackerService != null) {
                                    workoutTrackerService.getReady(map);
                                }
                                break;
                            }
                        case 2101789928:
                            {
                                if (!str.equals("segmentTransition") || map == null) {
                                    break;
                                }
                                WorkoutTrackerService workoutTrackerService = mainActivityWithoutImpeller.trackerService;
                                if (workoutTrackerService != null) {
                                    WorkoutPayload payload = CommonUtils.parsePayload(map);
                                    CoroutineLauncher.launch(workoutTrackerService.serviceScope, null, null, new TrackerAction(workoutTrackerService, payload, null, 1), 3);
                                }
                                break;
                            }
                        default:
                            // Answered as not implemented, exactly as in kind 16.
                            channelResult.notImplemented();
                            return;
                    }
                    // Every known method is answered, even when its command was dropped above.
                    channelResult.success(null);
                    return;
                }
        }
    }

    @Override
    public Object then(Task task) {
        // Kind 4 unwraps the result of the target task; any other kind retries a token request
        // once after one specific failure.
        switch (this.kind) {
            case 4:
                // Ignores the task argument and reads the target task's result, so the target must
                // already have completed successfully or getResult throws.
                return (TokenResult) ((Task) this.target).getResult();
            default:
                {
                    TokenRpc tokenRpc = (TokenRpc) this.target;
                    tokenRpc.getClass();
                    // Successful tasks and failures without the marker text are returned
                    // unchanged.
                    if (!task.isSuccessful()) {
                        Throwable exception = task.getException();
                        // Only an exception whose message contains "FID_ALREADY_USED:" triggers
                        // the retry.
                        if (exception != null && !TextUtils.isEmpty(exception.getMessage())
                                && exception.getMessage().contains("FID_ALREADY_USED:")) {
                            Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
                            // clear the cached installation data, then request again
                            ((InstallationsImpl) (InstallationsApi) tokenRpc.installations).persistence.getDataFile().delete();
                            // The failed task is replaced by a fresh request, and that request's
                            // outcome is returned as it is, so each call retries at most once.
                            task = tokenRpc.requestToken();
                        }
                    }
                    return task;
                }
        }
    }
}
