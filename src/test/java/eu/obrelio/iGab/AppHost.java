package eu.obrelio.iGab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.StandInBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app the way a device does, under Robolectric: the billing stand-in is bound to the
 * billing intent, the manifest's launcher activity starts, the splash time passes (and its video,
 * if one plays, to its end), and the screen reached is printed. Run by README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * The device setting that FFmpeg.loadBinary needs at the app's start, set before every app is
     * created: a CPU ABI it reads without its ARM JNI probe, which Robolectric's default has.
     */
    public static class Device implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        }
    }

    /**
     * Android lists only an asset folder's own entries; Robolectric also lists the files of its
     * subfolders by their nested paths. The host gives Android's answer.
     */
    @Implements(AssetManager.class)
    public static class Assets extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            Set<String> entries = new LinkedHashSet<String>();
            for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
                entries.add(name.split("/")[0]);
            }
            return entries.toArray(new String[0]);
        }
    }

    /**
     * The host's part once the app is created: the billing service for the app's bind intent.
     * FFmpegAndroid's debug check clears the flags of the app's ApplicationInfo in place; on a
     * device that is the app's own copy, here the package manager shares it, so its
     * FLAG_INSTALLED is set back.
     */
    public static void device(IBinder billing) {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Starts the launcher activity and follows the app until it rests; returns the screen shown. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
        if (video != null && video.isShown()) {
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        for (Intent next = nextScreen(activity); next != null; next = nextScreen(activity)) {
            activity = start(next);
        }
        return activity;
    }

    /** The next screen of the app started, passing intents with no component (system dialogs). */
    static Intent nextScreen(Activity activity) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until done holds, while the app's background work goes on. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        device(new StandInBillingService());
        Activity screen = launch();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }
}
