/*
 * Collects SDK diagnostics in one process-wide instance: log and timing lines kept in bounded
 * trace buffers, sampled per-thread actions, and exception reports. Static helpers forward to
 * instance, so their callers share the same buffers, submitter and instrumentation rate.
 * startAction opens an Action on the calling thread's stack, the put methods annotate the top
 * action, and endAction moves it into actionBuffer, which drainActions or buildPayload empty.
 * Exception reports and submitDebugData go to the DebugSubmitter set by setSubmitter, and an
 * exception reported before then is held and sent once one is attached. Verbose, debug and timing
 * output is produced only while setEnabled(true) is in effect.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

class Diagnostics {
    /**
     * Shared instance that the static entry points delegate to, so callers record into the same
     * buffers.
     */
    static final Diagnostics instance = new Diagnostics();

    private final Object pendingLock = new Object();
    /**
     * Holds at most one undelivered exception report, written and drained under pendingLock; a
     * newer report replaces an older one.
     */
    private Map<String, Object> pendingDebugData;

    /**
     * volatile so a submitter attached on one thread is visible to sendDebugData's unlocked check
     * on another.
     */
    private volatile DebugSubmitter submitter;
    private static String packageName;
    /**
     * Timestamped warning and debug lines; each of these two trace buffers is guarded by locking
     * on itself, and both are copied into exception and debug reports.
     */
    private final RingBuffer<String> logTrace = new RingBuffer<>(50);
    private final RingBuffer<String> callTrace = new RingBuffer<>(50);
    /**
     * Finished actions awaiting drainActions; guarded by this instance's monitor, which popAction
     * and drainActionBuffer both hold.
     */
    private final RingBuffer<Action> actionBuffer = new RingBuffer<>(50);
    private static final Random random = new Random();

    // Flag if debugging is enabled, default to false. Override by calling setEnabled().
    private static volatile boolean debugEnabled = false;
    /**
     * Sample one in this many actions; 0, the initial value, disables sampling so startAction
     * records nothing.
     */
    private volatile int instrumentationRate = 0;

    /**
     * Per-thread stack of open actions, so startAction/endAction pairs must balance on the same
     * thread.
     */
    private final ThreadLocal<Stack<Action>> actionStack = new ActionStackLocal();

    public static boolean isEnabled() {
        return debugEnabled;
    }
    public static void setEnabled(boolean enabled) {
        Diagnostics.debugEnabled = enabled;
        // Passes the same flag to the native layer through JNI.setDebug.
        JNI.setDebug(enabled);
    }

    public static void warn(String format, Object... objects) {
        instance.logWarning(format, objects);
    }

    void logWarning(String format, Object... objects) {
        String message = formatMessage(format, objects);

        try {
            // Warnings are written even when debugging is off; if Log throws, the message goes to
            // standard output instead and is still added to logTrace.
            Log.w("Garlador", message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }

        synchronized (logTrace) {
            logTrace.add(withTimestamp(message));
        }
    }

    @SuppressWarnings("unused")
    public static void warnOnly(@NonNull String format, Object... objects) {
        instance.logWarningOnly(format, objects);
    }

    void logWarningOnly(@NonNull String format, Object... objects) {
        String message = formatMessage(format, objects);

        // Unlike logWarning, writes only to Logcat: nothing goes into logTrace and an exception
        // from Log is not caught.
        Log.w("Garlador", message);
    }

    static void setSubmitter(DebugSubmitter submitter) {
        instance.attachSubmitter(submitter);
    }

    void attachSubmitter(DebugSubmitter submitter) {
        this.submitter = submitter;
        // The field is set before taking the lock; the pending report is then sent under
        // pendingLock so it cannot race with handleUncaughtException storing a new one.
        synchronized (pendingLock) {
            if (pendingDebugData != null) {
                submitter.submit(pendingDebugData);
                pendingDebugData = null;
            }
        }
    }

    static void setInstrumentationRate(int rate) {
        instance.applyInstrumentationRate(rate);
    }

    void applyInstrumentationRate(int rate) {
        this.instrumentationRate = rate;
    }

    static void setPackageName(String packageName) {
        Diagnostics.packageName = packageName;
    }

    static void setNativeLogger() {
        JNI.setDebugLogger();
    }

    public static void logDebug(String message) {
        instance.recordDebugLog(message);
    }

    void recordDebugLog(String message) {
        if (Diagnostics.debugEnabled) {
            // %.4096s keeps only the first 4096 characters of the message, and the thread name is
            // prefixed, e.g. "Thread main: ...".
            message = String.format("Thread %s: %.4096s", currentThreadName(), message);
            printDebug("Garlador", message);
            synchronized (logTrace) {
                logTrace.add(withTimestamp(message));
            }
        }
    }

    public static void logVerbose(String format, Object... objects) {
        instance.recordVerbose(format, objects);
    }

    void recordVerbose(String format, Object... objects) {
        if (Diagnostics.debugEnabled) {
            // The formatted text is then passed to recordDebugLog as an argument, not as a format,
            // so a literal % in it is not reinterpreted.
            String message = formatMessage(format, objects);
            recordDebugLog(message);
        }
    }

    private static String formatMessage(String format, Object... objects) {
        // With no arguments the format is returned untouched, so "100%" logs as is; a bad format
        // or mismatched arguments is reported through logException and the raw format is returned.
        if (objects != null && objects.length > 0) {
            try {
                return String.format(format, objects);
            } catch (IllegalFormatException e) {
                logException(e);
            }
        }
        return format;
    }

    public static void logTiming(String functionName, long startTimeNs) {
        instance.logTimingDetails(functionName, startTimeNs, null);
    }

    void logTimingDetails(String functionName, long startTimeNs, @Nullable String details) {
        if (Diagnostics.debugEnabled) {
            // Elapsed nanoseconds become milliseconds; e.g. 2,345,678 ns gives total_time=2.35ms.
            double timeMs = (System.nanoTime() - startTimeNs) / 1.0e6;
            String message = String.format(Locale.ENGLISH, "Thread %s: %s total_time=%.2fms", currentThreadName(), functionName, timeMs);
            if (details != null) {
                message += " " + details;
            }

            printDebug("GarladorCanonical", message);

            synchronized (callTrace) {
                callTrace.add(withTimestamp(message));
            }
        }
    }

    private static void printDebug(String tag, String message) {
        try {
            Log.d(tag, message);
        } catch (RuntimeException e) {
            // Fall back to the console if logging throws.
            System.out.println(message);
        }
    }

    static String stackTraceToString(Throwable e) {
        // Renders the throwable and then each cause in turn, one "at" line per frame, until
        // getCause() returns null.
        StringBuilder builder = new StringBuilder(e.toString() + "\n");

        for (StackTraceElement traceElement : e.getStackTrace()) {
            builder.append("\t").append(" at ").append(traceElement.toString()).append("\n");
        }

        while (e.getCause() != null) {
            e = e.getCause();
            builder.append("Caused by: ").append(e.toString()).append("\n");

            for (StackTraceElement traceElement : e.getStackTrace()) {
                builder.append("\t").append(" at ").append(traceElement.toString()).append("\n");
            }
        }

        return builder.toString();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Logs an exception with a detailed message.
     */
    static void logExceptionWithMessage(@NonNull String message, @NonNull Exception e) {
        // E.g. message "upload" with an IOException saying "timeout" gives "upload:
        // java.io.IOException: timeout"; the new exception takes e's cause and stack trace, not e
        // itself as its cause.
        String completeMessage = formatMessage("%s: %s: %s", message, e.getClass().getName(), e.getMessage());
        Exception newException = new Exception(completeMessage, e.getCause());
        newException.setStackTrace(e.getStackTrace());
        logException(newException);
    }

    static void logException(Throwable e) {
        instance.handleUncaughtException(e, Thread.currentThread());
    }

    static void logExceptionInThread(Throwable e, Thread thread) {
        instance.handleUncaughtException(e, thread);
    }

    void handleUncaughtException(Throwable e, Thread thread) {
        // Order: log the trace, tag the current thread's open action if it has one, then build and
        // deliver the report.
        warn("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceToString(e));

        addErrorDetails(e);

        Map<String, Object> data = new HashMap<>();
        data.put("text", "Uncaught RuntimeException");

        // Each report carries device info plus copies of callTrace and logTrace taken at this
        // moment.
        Map<String, Object> debugInfo = buildDebugData();
        debugInfo.put("stacktrace", stackTraceToString(e));
        debugInfo.put("thread", thread.getName());
        data.put("data", debugInfo);

        // Checked and stored under the lock that attachSubmitter drains under, so a submitter
        // attached meanwhile either drains this report or is seen here.
        synchronized (pendingLock) {
            if (submitter == null) {
                // Buffer this exception report to be delivered once a submitter is set.
                // Only the latest event in the buffer will be kept.
                logDebug("Not configured for connectivity yet, storing debug data for later");
                pendingDebugData = data;
            } else {
                submitter.submit(data);
            }
        }

        // After reporting, a WrappedException is rethrown so it still reaches the caller; other
        // throwables are only reported.
        if (e instanceof WrappedException) {
            throw (WrappedException) e;
        }
    }

    /**
     * Report an error from a Throwable.
     * Can be used to log where an error comes from.
     *
     * @param e the Throwable to log.
     */
    static void reportError(Throwable e) {
        instance.addErrorDetails(e);
    }

    void addErrorDetails(Throwable e) {
        putStringValue("error", e.getClass().getName());
        putStringValue("error-message", e.getMessage());
    }

    static void submitDebugData(String text) {
        instance.sendDebugData(text);
    }

    void sendDebugData(String text) {
        // Unlike exception reports, this text is dropped, not buffered, when no submitter is
        // attached yet.
        if (submitter == null) {
            warn("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("text", text);

        data.put("data", buildDebugData());

        submitter.submit(data);
    }

    /**
     * Drain and return the instrumented action buffer.
     *
     * This method is synchronized with additions to the buffer.
     */
    @NonNull
    static List<Action> drainActions() {
        return instance.drainActionBuffer();
    }

    @NonNull
    synchronized List<Action> drainActionBuffer() {
        // Drained actions are removed, so a later drain returns only actions finished after this
        // one.
        List<Action> actions = new ArrayList<>(actionBuffer.getSize());
        while (!actionBuffer.isEmpty()) {
            actions.add(actionBuffer.poll());
        }
        return actions;
    }

    /**
     * Build a payload with context information and the drained action buffer.
     * Returns null if there are no actions.
     */
    @Nullable
    static Map<String, Object> buildPayload() {
        return instance.createPayload();
    }

    @Nullable
    Map<String, Object> createPayload() {
        Map<String, Object> payload = null;

        List<Action> actions = drainActions();
        // Returns null rather than an empty payload when no action has finished since the last
        // drain.
        if (!actions.isEmpty()) {
            payload = new HashMap<>();
            payload.put("context", devicePayload());
            payload.put("data", actions);
        }
        return payload;
    }

    private static Map<String, Object> devicePayload() {
        return instance.deviceInfo();
    }

    private Map<String, Object> deviceInfo() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("hardware", Build.MODEL);
        payload.put("os", Build.VERSION.RELEASE);
        payload.put("platform", "Android");
        payload.put("sdkVersion", "4.3.1");
        return payload;
    }

    private Map<String, Object> buildDebugData() {
        Map<String, Object> payload = deviceInfo();

        synchronized (callTrace) {
            payload.put("callTrace", callTrace.toArray());
        }
        synchronized (logTrace) {
            payload.put("logTrace", logTrace.toArray());
        }

        if (packageName != null) {
            payload.put("package", packageName);
        }

        // Add some overall device state info which is useful when looking at error events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            payload.put("diskProperties", diskStats());
        }
        payload.put("availableHeapSpace", availableHeapBytes());

        return payload;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Map<String, Long> diskStats() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

        Map<String, Long> stats = new HashMap<>();

        stats.put("free", stat.getAvailableBytes());
        stats.put("capacity", stat.getTotalBytes());

        // Without a Garlador instance or its context, only free and capacity are reported and the
        // "garlador" entry is omitted.
        Garlador garlador = Garlador.getInstance();
        Context context = null;

        if (garlador != null) {
            context = garlador.getContext();
        }

        if (context != null) {
            File root = context.getFilesDir();
            // Total size of the three SDK folders plus every shared_prefs file whose name contains
            // "garlador". shared_prefs is a sibling of the files dir.
            long garladorSize = GarladorUtils.folderSize(new File(root, "Garlador")) +
                    GarladorUtils.folderSize(new File(root, "Garlador-Retry")) +
                    GarladorUtils.folderSize(new File(root, "Garlador-Upload"));

            File prefsDir = new File(root.getParentFile(), "shared_prefs");
            File[] prefsFiles = prefsDir.listFiles();
            // listFiles returns null when shared_prefs is missing or unreadable, leaving only the
            // folder sizes; the name match is case-sensitive, so a file containing only "Garlador"
            // is not counted.
            if (prefsFiles != null) {
                for (File file : prefsFiles) {
                    if (file.getName().contains("garlador")) {
                        garladorSize += file.length();
                    }
                }
            }

            stats.put("garlador", garladorSize);
        }

        return stats;
    }
    private static long availableHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        // Headroom the heap can still grow into: maxMemory minus used, e.g. max 256 MB, total 64
        // MB and free 16 MB give 256 - 48 = 208 MB.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - usedMemory;
    }

    private static String withTimestamp(String message) {
        // Seconds since the epoch with millisecond precision, e.g. 1500 ms prints "1.500 message".
        double timestamp = System.currentTimeMillis() / 1000.0;
        return String.format(Locale.ENGLISH, "%.3f %s", timestamp, message);
    }

    /**
     * Start a new instrumented action with a certain name.
     *
     * If instrumentation is enabled, this may start sampling (measuring) this action.
     */
    @AnyThread
    static void startAction(@NonNull String name) {
        instance.startActionSampled(name, instance.instrumentationRate);
    }

    @AnyThread
    static void startActionWithRate(@NonNull String name, int instrumentationRate) {
        instance.startActionSampled(name, instrumentationRate);
    }

    @AnyThread
    void startActionSampled(@NonNull String name, int instrumentationRate) {
        // Only allow sampling 1/n actions by enforcing a random that denies all but a rate of n.
        if (instrumentationRate != 0) {
            int sampling;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sampling = ThreadLocalRandom.current().nextInt(instrumentationRate);
            } else {
                sampling = random.nextInt(instrumentationRate);
            }
            if (sampling != 0) {
                // If not sampled, let's avoid incurring too much overhead
                return;
            }
        } else {
            // Don't even create the action if not sampled
            return;
        }

        Action action = new Action(name);

        Stack<Action> actionStack = this.actionStack.get();

        // At depth 8 the new action is tagged, a StackOverflowError report is submitted and the
        // stack is cleared, so the new action becomes the only open one; actions cleared this way
        // never reach actionBuffer.
        if (actionStack.size() >= 8) {
            action.data.put("instrumentation-error", "overflow");
            handleUncaughtException(new StackOverflowError("Instrumenting action caused overflow: " + name), Thread.currentThread());
            actionStack.removeAllElements();
        }
        actionStack.push(action);

        // Always add a timestamp and the instrumentation rate.
        putStringValue("date", GarladorUtils.formatDate(new Date(ClockSync.now())));
        putIntValue("instrumentationRate", instrumentationRate);
    }

    /**
     * Stop the current instrumented action.
     *
     * It will only record the action in the buffer if it was actually sampled.
     */
    @AnyThread
    static void endAction() {
        instance.popAction();
    }

    @AnyThread
    @Nullable
    Action popAction() {
        Stack<Action> actionStack = this.actionStack.get();
        Action action;
        // When the stack is empty, e.g. after a single start that was not sampled, nothing is
        // recorded and null is returned.
        if (actionStack.isEmpty()) {
            action = null;
        } else {
            action = actionStack.pop();

            action.finish();

            if (Diagnostics.debugEnabled) {
                logTimingDetails(action.name, action.startNanos, action.toString());
            }

            // Same monitor as drainActionBuffer, so a drain never sees a half-added action.
            synchronized (this) {
                actionBuffer.add(action);
            }
        }
        return action;
    }

    @AnyThread
    static void recordQueueWait(long startTimeNanos) {
        recordElapsedNanos("queueWaitMs", startTimeNanos);
    }

    @AnyThread
    static void recordElapsedNanos(@NonNull String key, long startTimeNanos) {
        // Milliseconds as a float, e.g. 1,500,000 ns gives 1.5.
        putDouble(key, (System.nanoTime() - startTimeNanos) / 1e6f);
    }

    /**
     * Applies the settings the backend sends, such as "instrumentationRate".
     */
    static void configure(@Nullable Map<String, Object> config) {
        // Non-numeric or absent values leave the rate unchanged; a fractional value is truncated,
        // e.g. 5.7 becomes 5.
        if (config != null && config.get("instrumentationRate") instanceof Number) {
            setInstrumentationRate(((Number) config.get("instrumentationRate")).intValue());
        }
    }

    @AnyThread
    static void putString(@NonNull String key, String value) {
        instance.putStringValue(key, value);
    }

    @AnyThread
    static void putInt(@NonNull String key, int value) {
        instance.putIntValue(key, value);
    }

    @AnyThread
    static void putLong(@NonNull String key, long value) {
        instance.putLongValue(key, value);
    }

    @AnyThread
    static void putDouble(@NonNull String key, double value) {
        instance.putDoubleValue(key, value);
    }

    @AnyThread
    static void putBoolean(@NonNull String key, boolean value) {
        instance.putBooleanValue(key, value);
    }

    @AnyThread
    static void putObject(@NonNull String key, Object value) {
        instance.putObjectValue(key, value);
    }

    @AnyThread
    void putStringValue(@NonNull String key, String value) {
        // Each put writes only to the top open action of the calling thread and is silently
        // dropped when that thread has none.
        Stack<Action> actionStack = this.actionStack.get();
        if (!actionStack.isEmpty()) {
            actionStack.peek().data.put(key, value);
        }
    }

    @AnyThread
    void putIntValue(@NonNull String key, int value) {
        Stack<Action> actionStack = this.actionStack.get();
        if (!actionStack.isEmpty()) {
            actionStack.peek().data.put(key, value);
        }
    }

    @AnyThread
    void putLongValue(@NonNull String key, long value) {
        Stack<Action> actionStack = this.actionStack.get();
        if (!actionStack.isEmpty()) {
            actionStack.peek().data.put(key, value);
        }
    }

    @AnyThread
    void putDoubleValue(@NonNull String key, double value) {
        Stack<Action> actionStack = this.actionStack.get();
        if (!actionStack.isEmpty()) {
            actionStack.peek().data.put(key, value);
        }
    }

    @AnyThread
    void putBooleanValue(@NonNull String key, boolean value) {
        Stack<Action> actionStack = this.actionStack.get();
        if (!actionStack.isEmpty()) {
            actionStack.peek().data.put(key, value);
        }
    }

    @AnyThread
    void putObjectValue(@NonNull String key, Object value) {
        Stack<Action> actionStack = this.actionStack.get();
        if (!actionStack.isEmpty()) {
            Action action = actionStack.peek();
            // Non-null values are stored as their toString() text, null as null.
            if (value == null) {
                action.data.put(key, null);
            } else {
                action.data.put(key, value.toString());
            }
        }
    }
}
