package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import co.garlador.stubs.BackendStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in for each test, points the SDK at it, and forgets the SDK's
 * process-wide state between tests (Robolectric keeps static fields across tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    static final String APP_CONFIG = "game-1:key-1:secret-1";

    BackendStub backend;
    ActivityController<Activity> activityController;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start();
        System.setProperty("garlador.apiUrl", backend.url());
        for (String[] field : new String[][]{{"Garlador", "instance"}, {"Garlador", "pendingDeepLink"},
                {"BitmapLoader", "instance"}, {"RecordingManager", "sharedCapture"}}) {
            setStatic(field[0], field[1], null);
        }
        setStatic("Garlador", "resetRequested", false);
        setStatic("EventDispatcher", "hasEventListener", false);
        setStatic("SharingManager", "shareInProgress", false);
        HandlerHolder.handlerRef.set(null);
        GifSettings.colorTable = GifColorTable.ANALYZED;
        NetworkMonitor.retryScheduled.set(false);
        Diagnostics.setInstrumentationRate(0);
        Diagnostics.buildPayload(); // drops actions sampled by an earlier test
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    Activity activity() {
        if (activityController == null) {
            activityController = Robolectric.buildActivity(Activity.class).setup();
        }
        return activityController.get();
    }

    Garlador start(GarladorConfig config) {
        return Garlador.start(activity(), APP_CONFIG, config);
    }

    /** A laid-out View of the given size in the test's activity, like a game's screen. */
    View gameView(int width, int height) {
        View view = new View(activity());
        activity().setContentView(view, new ViewGroup.LayoutParams(width, height));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Captures one frame of the view per colour into the recording of the config (null: default). */
    static void captureFrames(Garlador garlador, View view, RecordingConfig config, int... colors) throws Exception {
        String id = config == null ? "" : config.getRecordingId();
        for (int color : colors) {
            view.setBackgroundColor(color);
            garlador.captureFrame(view, config);
            awaitTrue("recording", () -> garlador.recordingManager.findRecording(id) != null);
            garlador.recordingManager.findRecording(id).takeFrames(5000);
        }
    }

    /** An app on this device that takes ACTION_SEND of the given type. */
    void addShareTarget(String packageName, String className, String mimeType) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        info.nonLocalizedLabel = className;
        shadowOf(activity().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType(mimeType), info);
    }

    /** The bytes behind a content URI, or null while it cannot be read. */
    byte[] read(Uri uri) {
        try (InputStream in = activity().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        } catch (Exception e) {
            return null;
        }
    }

    static int centerColor(File frame) {
        Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Lets time pass on Robolectric's clock, which the SDK's handler threads follow, until the
     * condition holds, for at most 10 s.
     */
    static void awaitTrue(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void setStatic(String className, String name, Object value) throws Exception {
        Field field = Class.forName("co.garlador.garlador." + className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
