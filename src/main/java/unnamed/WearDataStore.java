/*
 * Holds one untyped collaborator in `target` and lets each method read it as the type that method
 * needs. It serves as a reader of notification parameters over a copied Bundle, an expression
 * evaluator backed by a map of named operations, a breadcrumb logger, a fragment result
 * dispatcher, a cipher lookup and several small callbacks. The constructor or setter that fills
 * `target` decides which methods can work. Calling a method on an instance built for another role
 * fails with a ClassCastException when it casts `target`. Numbers coming out of the evaluator are
 * normalized to Double so that results compare uniformly.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.NoSuchPaddingException;

import kotlin.Pair;
import kotlin.text.StringsKt;

import me.brinelin.calisteniapp.wear.HealthJob;
import me.brinelin.calisteniapp.wear.contract.HealthContext;
import me.brinelin.calisteniapp.wear.contract.HealthSyncPolicy;
import me.brinelin.calisteniapp.wear.contract.WorkoutProtocol;
import me.brinelin.calisteniapp.wear.contract.WorkoutState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.log.Logger;

public final class WearDataStore implements SubtitleCues, ConnectionReportCallback, AnalyticsEventListener,
        BreadcrumbRegistrar, PermissionResultListener, EnginePolicy, FailureListener, ResultCallback, EventObserver {
    public static volatile WearDataStore instance;
    /**
     * Fallback factory used when the reflective lookup in the kind-1 constructor fails; created
     * once in the static block.
     */
    public static final BuiltinInfoFactory defaultInfoFactory;
    /**
     * Its runtime type depends on the constructor: a Bundle, Map, AtomicLong, WeakReference,
     * logger, client and so on. Each method casts it without checking.
     */
    public Object target;

    /**
     * `kind` selects what `target` becomes: 1 gives a composite info factory, 3 a main-thread
     * Handler, 5 the AtomicLong that incrementCounter bumps, 13 a HashSet, 21 a ConcurrentHashMap,
     * and any other value a CopyOnWriteArrayList.
     */
    public WearDataStore(int kind) {
        switch (kind) {
            case 1:
                {
                    ProtoRuntime runtime = ProtoRuntime.instance;
                    InfoFactory factory;
                    try {
                        // Loaded by reflection so the class still works when that factory class is
                        // absent; any failure, including a missing class or method, selects the
                        // empty factory.
                        factory = (InfoFactory) Class.forName("androidx.glance.appwidget.protobuf.DescriptorMessageInfoFactory")
                                .getDeclaredMethod("getInstance", (Class[]) new Class[0]).invoke(null, new Object[0]);
                    } catch (final Exception ex) {
                        // descriptor support is optional; fall back to the empty factory
                        factory = WearDataStore.defaultInfoFactory;
                    }
                    InfoFactory[] factories = {BuiltinInfoFactory.generated, factory};
                    CompositeInfoFactory composite = new CompositeInfoFactory();
                    composite.factories = factories;
                    Charset charset = ProtoInternals.UTF_8;
                    this.target = composite;
                    return;
                }
            case 3:
                {
                    // Bound to the main looper, so anything posted through it runs on the UI
                    // thread.
                    this.target = new Handler(Looper.getMainLooper());
                    return;
                }
            case 5:
                this.target = new AtomicLong();
                return;
            case 13:
                this.target = new HashSet<>();
                return;
            case 21:
                this.target = new ConcurrentHashMap<>();
                return;
            default:
                this.target = new CopyOnWriteArrayList<>();
                return;
        }
    }

    /**
     * Kind 22 wraps the context in a ContextHolder; every other kind opens the private
     * "workout_wear" shared preferences file.
     */
    public WearDataStore(Context context, int kind) {
        switch (kind) {
            case 22:
                target = new ContextHolder(context, 3);
                return;
            default:
                target = context.getSharedPreferences("workout_wear", Context.MODE_PRIVATE);
                return;
        }
    }

    /**
     * Turns any Number into a Double, so Integer 3 and Long 3 both become 3.0; non-numbers and
     * null pass through unchanged.
     */
    public static Object normalizeNumber(Object value) {
        return value instanceof Number ? ((Number)value).doubleValue() : value;
    }

    /**
     * True only when the value is exactly "1", under either the short "gcm.n.e" key or its long
     * "gcm.notification.e" form; the bundle must be non-null.
     */
    public static boolean isNotification(Bundle bundle) {
        return "1".equals(bundle.getString("gcm.n.e"))
                || "1".equals(bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification.")));
    }

    /**
     * Takes a character code, so '5' (53) gives true and 'A' gives false.
     */
    public static boolean isDialpadKey(int keyChar) {
        // digits, '#' or '*'
        return '0' <= keyChar && keyChar <= '9' || keyChar == '#' || keyChar == '*';
    }

    /**
     * Evaluates each item in order against the same context, returning a list of the same size;
     * the first EvaluationException stops the loop and propagates.
     */
    public ArrayList evaluateList(ArrayExpression expression, Object context, String path) throws EvaluationException {
        ArrayList results = new ArrayList(expression.items.size());
        int index = 0;

        final Iterator iterator = expression.items.iterator();

        while (iterator.hasNext()) {
            final Object element = iterator.next();

            results.add(this.evaluateExpression((Expression)element, context, String.format("", path, Integer.valueOf(index))));
            index++;
        }

        return results;
    }

    /**
     * Dispatches on the expression type ordinal: 0 is a literal, 1 a var lookup, 2 an array,
     * anything else a named call resolved through the operation map in `target`.
     */
    public Object evaluateExpression(Expression expression, Object context, String path) throws EvaluationException {
        switch (Helpers.ordinalOf(expression.getType())) {
            case 0:
                LiteralExpression lit = (LiteralExpression)expression;
                if (Helpers.ordinalOf(lit.getLiteralType()) == 1) {
                    // Number literals come back as double so arithmetic in operations sees one
                    // numeric type.
                    return ((NumberLiteral)lit).number.doubleValue();
                }
                return lit.getValue();
            case 1:
                VarExpression var = (VarExpression)expression;
                Expression alt = var.fallback;
                String alternativePath = path.concat(".var");
                String elsePath = alternativePath.concat("[1]");
                // The fallback is evaluated with a null context before the key is even looked at,
                // so its errors surface even when the key resolves.
                Object elseValue = evaluateExpression(alt, null, elsePath);
                // With a null context, a var always yields the fallback.
                if (context != null) {
                    Expression ref = var.key;
                    String refPath = alternativePath.concat("[0]");
                    Object rawRef = evaluateExpression(ref, context, refPath);
                    // A null key yields the whole context, with a numeric context turned into a
                    // Double.
                    if (rawRef == null) {
                        Optional<Object> optCtx = Optional.of(context);
                        Optional<Object> mapped = optCtx.map(new java.util.function.Function<Object, Object>() {
                            @Override
                            public Object apply(Object ctx) {
                                return normalizeNumber(ctx);
                            }
                        });
                        return mapped.orElse(evaluateExpression(alt, null, elsePath));
                    }
                    // A numeric key indexes an array-like context after truncation: key 1.7 on
                    // [10, 20, 30] gives index 1 and returns 20.0. A context that is not
                    // array-like gives the fallback.
                    if (rawRef instanceof Number) {
                        int idx = ((Number) rawRef).intValue();
                        if (!ArrayLikes.isArrayLike(context)) {
                            return elseValue;
                        }
                        java.util.List<Object> array;

                        // Converts each supported array-like form into a list of normalized values
                        // so indexing works the same way for all of them.
                        if (context instanceof java.util.List) {
                            java.util.List<?> listCtx = (java.util.List<?>) context;
                            array = listCtx.stream()
                                    .map(new java.util.function.Function<Object, Object>() {
                                        @Override
                                        public Object apply(Object value) {
                                            return normalizeNumber(value);
                                        }
                                    })
                                    .collect(java.util.stream.Collectors.toList());
                        } else if (context.getClass().isArray()) {
                            java.util.List<Object> tmp = new java.util.ArrayList<Object>();
                            for (int i = 0; i < java.lang.reflect.Array.getLength(context); i++) {
                                tmp.add(i, normalizeNumber(java.lang.reflect.Array.get(context, i)));
                            }
                            array = tmp;
                        } else if (context instanceof com.google.gson.JsonArray) {
                            array = (java.util.List<Object>) JsonConversions.toList((com.google.gson.JsonArray) context);
                        } else if (context instanceof Iterable) {
                            java.util.List<Object> tmp = new java.util.ArrayList<Object>();
                            Iterable<?> iter = (Iterable<?>) context;
                            for (Object item : iter) {
                                tmp.add(normalizeNumber(item));
                            }
                            array = tmp;
                        } else {
                            Errors.illegalArgument("ArrayLike only works with lists, iterables, arrays, or JsonArray");
                            return null;
                        }
                        // Out-of-range indexes such as -1, or 3 on a three-element list, return
                        // the fallback instead of throwing.
                        if (idx < 0 || idx >= array.size()) {
                            return elseValue;
                        }
                        return normalizeNumber(array.get(idx));
                    }
                    if (!(rawRef instanceof String)) {
                        throw new EvaluationException("var first argument must be null, number, or string");
                    }
                    String keyStr = (String) rawRef;
                    // An empty key returns the context as is, without the number normalization the
                    // null-key case applies.
                    if (keyStr.isEmpty()) {
                        return context;
                    }
                    // Walks a dotted path one token at a time. For "a.0.b" on {a:[{b:5}]}, map
                    // lookup "a" gives the list, "0" parses to its first element, and "b" yields
                    // 5.0.
                    String[] tokens = keyStr.split("\\.");
                    Object current = context;
                    for (String tok : tokens) {
                        if (ArrayLikes.isArrayLike(current)) {
                            java.util.List<Object> array;

                            if (current instanceof java.util.List) {
                                java.util.List<?> list = (java.util.List<?>) current;
                                array = list.stream()
                                        .map(new java.util.function.Function<Object, Object>() {
                                            @Override
                                            public Object apply(Object value) {
                                                return normalizeNumber(value);
                                            }
                                        })
                                        .collect(java.util.stream.Collectors.toList());
                            } else if (current.getClass().isArray()) {
                                java.util.List<Object> tmp = new java.util.ArrayList<Object>();
                                for (int i = 0; i < java.lang.reflect.Array.getLength(current); i++) {
                                    tmp.add(i, normalizeNumber(java.lang.reflect.Array.get(current, i)));
                                }
                                array = tmp;
                            } else if (current instanceof com.google.gson.JsonArray) {
                                array = (java.util.List<Object>) JsonConversions.toList((com.google.gson.JsonArray) current);
                            } else if (current instanceof Iterable) {
                                java.util.List<Object> tmp = new java.util.ArrayList<Object>();
                                Iterable<?> iter = (Iterable<?>) current;
                                for (Object item : iter) {
                                    tmp.add(normalizeNumber(item));
                                }
                                array = tmp;
                            } else {
                                Errors.illegalArgument("ArrayLike only works with lists, iterables, arrays, or JsonArray");
                                return null;
                            }

                            int idx;
                            try {
                                // On an array-like value the token must parse as an int; "x" here
                                // becomes an EvaluationException wrapping the
                                // NumberFormatException.
                                idx = Integer.parseInt(tok);
                            } catch (NumberFormatException e) {
                                throw new EvaluationException(e);
                            }
                            if (idx < 0 || idx >= array.size()) {
                                current = null;
                            } else {
                                current = normalizeNumber(array.get(idx));
                            }
                        } else if (current instanceof java.util.Map) {
                            java.util.Map<?, ?> m = (java.util.Map<?, ?>) current;
                            // A missing map key gives null, which ends the walk below.
                            current = normalizeNumber(m.get(tok));
                        } else {
                            // A scalar met before the path ends cannot be descended into, so the
                            // walk resolves to null.
                            current = null;
                        }
                        // Any null step returns the fallback, so a key stored with a null value
                        // behaves like a missing one.
                        if (current == null) {
                            return elseValue;
                        }
                    }
                    return current;
                }
                return elseValue;
            case 2:
                return evaluateList((ArrayExpression) expression, context, path);
            default:
                CallExpression call = (CallExpression)expression;
                // The instance must have been built with a Map from names to operations. The
                // operation receives this evaluator so it can evaluate its own arguments
                // recursively, and the path grows by ".name" for error reporting.
                java.util.Map<String, Operation> operators = (java.util.Map<String, Operation>) this.target;
                String opName = call.name;
                Operation func = (Operation) operators.get(opName);
                if (func == null) {
                    throw new EvaluationException("Undefined operation '" + opName + "'");
                }
                return func.evaluate(this, call.arguments, context, path + "." + opName);
        }
    }

    /**
     * True for "1" or for "true" in any letter case; a missing key gives false because
     * parseBoolean(null) is false.
     */
    public boolean getBoolean(String key) {
        String rawValue = getRawValue(key);
        return "1".equals(rawValue) || Boolean.parseBoolean(rawValue);
    }

    /**
     * Returns null when the value is absent or empty; a value that is not a long, such as "12.5",
     * is logged and also gives null.
     */
    public Long getEventTime() {
        String rawValue = getRawValue("gcm.n.event_time");
        Long eventTime = null;


        if(!TextUtils.isEmpty(rawValue)){
            try {
                eventTime = Long.parseLong(rawValue);
            } catch (NumberFormatException e) {
                Log.w("NotificationParams", "Couldn\'t parse value of " + stripGcmPrefix("gcm.n.event_time") + "(" + rawValue + ") into a long");
            }
        }

        return eventTime;
    }

    /**
     * Same contract as getEventTime but for any key: null when absent, empty or not an int.
     */
    public Integer getInteger(String key) {
        String rawValue = this.getRawValue(key);
        Integer value = null;
        if(!TextUtils.isEmpty(rawValue)) {
            try {
                value = Integer.parseInt(rawValue);
            } catch (NumberFormatException e) {
                Log.w("NotificationParams", "Couldn\'t parse value of " + stripGcmPrefix(key) + "(" + rawValue + ") into an int");
            }
        }

        return value;
    }

    /**
     * Null when the key is absent, empty or holds malformed JSON; only the malformed case is
     * logged.
     */
    public JSONArray getJsonArray(String key) {
        String rawValue = this.getRawValue(key);
        JSONArray array = null;
        if(!TextUtils.isEmpty(rawValue)) {
            try {
                array = new JSONArray(rawValue);
            } catch (JSONException e) {

                Log.w("NotificationParams", "Malformed JSON for key " + stripGcmPrefix(key) + ": " + rawValue + ", falling back to default");
            }
        }

        return array;
    }

    /**
     * Expects exactly three entries: a color string for Color.parseColor, then two ints read with
     * optInt. ["#FF0000", 100, 200] yields {0xFFFF0000, 100, 200}.
     */
    public int[] getLightSettings() {
        JSONArray settings = this.getJsonArray("gcm.n.light_settings");
        if(settings == null) {
            return null;
        }

        int[] values = new int[3];
        try {
            if(settings.length() == 3) {
                int color = Color.parseColor(settings.optString(0));
                // A color equal to Color.BLACK is rejected; an unknown color name makes parseColor
                // throw IllegalArgumentException, handled by the second catch.
                if(color == Color.BLACK) {

                    throw new IllegalArgumentException("Transparent color is invalid");
                }

                values[0] = color;
                values[1] = settings.optInt(1);
                values[2] = settings.optInt(2);
                return values;
            }

            // A wrong length is thrown as JSONException so that it shares the logging and
            // null-return path with parse errors.
            throw new JSONException("lightSettings don\'t have all three fields");
        } catch (JSONException e) {
            Log.w("NotificationParams", "LightSettings is invalid: " + settings + ". Skipping setting LightSettings");
        } catch (IllegalArgumentException e) {
            Log.w("NotificationParams", "LightSettings is invalid: " + settings + ". " + e.getMessage() + ". Skipping setting LightSettings");
        }

        return null;
    }

    /**
     * Needs at least two entries; each is read with optLong, so a non-numeric entry becomes 0. [0,
     * 500] gives {0, 500}, while [500] is rejected and yields null.
     */
    public long[] getVibrateTimings() {
        JSONArray timings = this.getJsonArray("gcm.n.vibrate_timings");
        if(timings == null) {
            return null;

        }

        try {
            if(timings.length() > 1) {
                long[] values = new long[timings.length()];
                int i;
                for(i = 0; i < values.length; ++i) {
                    values[i] = timings.optLong(i);
                }

                return values;
            }

            throw new JSONException("vibrateTimings have invalid length");
        } catch (JSONException | NumberFormatException e) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: " + timings + ". Skipping setting vibrateTimings.");
        }

        return null;
    }

    /**
     * Prefers a literal value stored under the key. Otherwise it resolves a string resource by
     * name in the given package, formatting it with the key's string array when one exists. It
     * returns null when no resource matches (identifier 0) or when the format arguments do not
     * fit.
     */
    public String getLocalizedString(Resources resources, String packageName, String key) {
        String rawValue = this.getRawValue(key);
        if(!TextUtils.isEmpty(rawValue)) {
            return rawValue;
        }

        String rawString = this.getRawString(key);
        if(TextUtils.isEmpty(rawString)) {
            return null;
        }

        int resourceId = resources.getIdentifier(rawString, "string", packageName);
        if(resourceId == 0) {
            Log.w("NotificationParams", stripGcmPrefix(key.concat("")) + " resource not found: " + key + " Default value will be used.");
            return null;
        }

        Object[] formatArgs = this.getStringArray(key);
        if(formatArgs == null) {
            return resources.getString(resourceId);
        }

        try {
            return resources.getString(resourceId, formatArgs);
        } catch (MissingFormatArgumentException e) {
            Log.w("NotificationParams", "Missing format argument for " + stripGcmPrefix(key) + ": " + Arrays.toString(formatArgs) + " Default value will be used.", ((Throwable)e));
        }

        return null;
    }

    /**
     * Each element is read with optString, so numbers become their text form: [1, "a"] gives {"1",
     * "a"}. Null when the key holds no valid array.
     */
    public Object[] getStringArray(String key) {
        String item;
        JSONArray array = this.getJsonArray(key.concat(""));
        if(array == null) {
            return null;
        }

        Object[] values = new String[array.length()];
        int i;
        for(i = 0; i < values.length; ++i) {
            item = array.optString(i);
            values[i] = item;
        }

        return values;
    }

    public String getRawString(String key) {
        return this.getRawValue(key.concat(""));
    }

    /**
     * Requires `target` to be the Bundle from the Bundle constructor. When the exact key is absent
     * and it uses the short prefix, the long form is tried: "gcm.n.title" falls back to
     * "gcm.notification.title". Returns null when neither is present.
     */
    public String getRawValue(String key) {
        Bundle bundle = (Bundle)this.target;
        String flatKey = null;

        // fall back to the long "gcm.notification." form of the key
        if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            if (!key.startsWith("gcm.n.")) {
                flatKey = key;
            } else {
                flatKey = key.replace("gcm.n.", "gcm.notification.");
            }

            if (bundle.containsKey(flatKey)) {
                key = flatKey;
            }
        }

        return bundle.getString(key);
    }

    /**
     * Returns a copy that keeps only keys starting with "google.c.a." plus "from". Keys are
     * iterated on the source and removed from the copy, so iteration is never disturbed.
     */
    public Bundle getAnalyticsBundle() {
        Bundle data = (Bundle) this.target;
        Bundle bundle = new Bundle(data);
        for (String key : data.keySet()) {
            if (!key.startsWith("google.c.a.") && !key.equals("from")) {
                bundle.remove(key);
            }
        }
        return bundle;
    }

    /**
     * Used only to shorten keys in log messages: "gcm.n.title" becomes "title"; other keys are
     * returned unchanged.
     */
    public static String stripGcmPrefix(String key) {
        return key.startsWith("gcm.n.") ? key.substring("gcm.n.".length()) : key;
    }

    /**
     * Produces {"name": name, "parameters": {...}} with each bundle value put as is;
     * JSONObject.put can throw for values it rejects, such as non-finite doubles.
     */
    public static String getAnalyticsJson(String name, Bundle params) throws JSONException {
        JSONObject analyticsEvent = new JSONObject();
        JSONObject analyticsParams = new JSONObject();
        for (String key : params.keySet()) {
            analyticsParams.put(key, params.get(key));
        }
        analyticsEvent.put("name", name);
        analyticsEvent.put("parameters", analyticsParams);
        return analyticsEvent.toString();
    }

    @Override
    public void logBreadcrumb(String name, Bundle params) {
        BreadcrumbLogger logger = (BreadcrumbLogger)this.target;
        if (logger != null) {
            try {
                String analyticsJson = "" + getAnalyticsJson(name, params);
                CrashReporterCore core = logger.core;
                long timestamp = System.currentTimeMillis() - core.startTime;
                ((SerialExecutor)core.backgroundWorker.executor).submit(new LogMessageTask(core, timestamp, analyticsJson));
            } catch (JSONException e) {
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null);
            }
        }
    }

    @Override
    public void onEvent(StateEvent event) {

        // The holder is held weakly so this observer does not keep it alive; once it is collected,
        // events are ignored.
        StateHolder holder = (StateHolder)((WeakReference)this.target).get();
        if (holder != null) {
            holder.setState(event.getTargetState(), false);
        }
    }

    @Override
    public void onFailure(Exception e) {
        Logger.e("Mbgl-LocationComponent", "Failed to obtain location update", e);
    }

    static {
        defaultInfoFactory = new BuiltinInfoFactory(1);
    }

    public WearDataStore(final Object target) {

        this.target = target;
    }

    public WearDataStore(ServiceClient client) {
        Objects.requireNonNull(client);
        this.target = client;
    }

    /**
     * Encodes the message as a group: the same field number is used for the opening and closing
     * tags so a reader can pair them. The body goes straight to the writer with no length prefix.
     */
    public void writeMessage(final int fieldNumber, final Object message, final MessageSchema schema) {
        CodedOutput output = (CodedOutput)this.target;
        BaseMessage value = (BaseMessage)message;
        // wrapped in start-group (3) and end-group (4) tags
        output.writeTag(fieldNumber, 3);
        schema.writeTo(value, output.writer);
        output.writeTag(fieldNumber, 4);
    }

    @Override
    public void onResultReceived(ConnectionStatus request) {
        // Status code 0 counts as success and requests the remote service with the client's
        // scopes. Any other code goes to the failure listener, or is dropped when none is set.
        boolean success = request.statusCode == 0;
        ServiceClient client = (ServiceClient)this.target;
        if (success) {
            client.getRemoteService(null, client.getScopes());
            return;
        }
        ConnectionFailedListener listener = client.failedListener;
        if (listener != null) {
            listener.onConnectionFailed(request);
        }
    }

    @Override
    public void onIntentSenderResult(Object obj) {
        ActivityResultValue result = (ActivityResultValue) obj;
        FragmentRegistry registry = (FragmentRegistry) this.target;
        // Launch records are consumed oldest first, so each result is matched to the earliest
        // pending launch. An empty queue or an unknown fragment id only logs a warning.
        LaunchedFragment launched = (LaunchedFragment) registry.launchedFragments.pollFirst();
        if (launched == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this);
            return;
        }
        String who = launched.who;
        int requestCode = launched.requestCode;
        HostedFragment fragment = registry.fragmentStore.findByWho(who);
        if (fragment == null) {
            Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + who);
        } else {
            fragment.onActivityResult(requestCode, result.resultCode, result.data);
        }
    }

    @Override
    public long getFixedOffset(int index) {
        ArgumentChecks.checkArgument(index == 0);
        return 0L;
    }

    @Override
    public int compare(long timeUs) {
        if (timeUs < 0) {
            return 0;
        }
        return -1;
    }

    @Override
    public Object getCipherInstance(String nameString) throws NoSuchAlgorithmException, NoSuchPaddingException {
        CryptoEngine engine = (CryptoEngine) this.target;
        String[] providerNames = {"GmsCore_OpenSSL", "AndroidOpenSSL"};
        ArrayList providers = new ArrayList();
        for (int i = 0; i < 2; i++) {
            Provider provider = Security.getProvider(providerNames[i]);
            if (provider != null) {
                providers.add(provider);
            }
        }
        Exception firstError = null;
        // try the preferred providers first, then the platform default
        for (Object provider : providers) {
            try {
                return engine.getInstance(nameString, (Provider) provider);
            } catch (Exception e) {
                if (firstError == null) {
                    firstError = e;
                }

            }
        }
        return engine.getInstance(nameString, null);
    }

    @Override
    public void setAnalyticsReceiver(BreadcrumbLogger logger) {
        this.target = logger;
        if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null);
        }
    }

    @Override
    public List getEventsSince(long timeUs) {
        if (timeUs >= 0) {
            return (List) this.target;
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public int getSourceType() {
        return 1;
    }

    @Override
    public void incrementCounter() {
        ((AtomicLong)this.target).getAndAdd(1L);
    }

    @Override
    public void failPermissionRequestInProgress() {
        ((PermissionRequestHandler)this.target).sendError(null, "permissionRequestInProgress", ("Another permission request is already in progress"));
    }

    @Override
    public void setLocationEnabled(boolean enabled) {
        ((PermissionRequestHandler)this.target).deliverResult(enabled);
    }

    /**
     * A null bundle throws. Otherwise the bundle is copied, so later changes to the caller's
     * bundle are not seen by getRawValue.
     */
    public WearDataStore(Bundle bundle) {
        if (bundle == null) {
            NullGuard.throwParameterNull("data");
            throw null;
        }

        this.target = new Bundle(bundle);
    }
}
