/*
 * Wraps the Umeng analytics SDK behind three synchronized static calls that share two flags.
 * initialize configures and starts the SDK once, turning off optional collection modules by
 * reflection before init runs. setPaused forwards resume and pause to MobclickAgent only when the
 * state actually changes. finish pauses first, then signals process kill. Calls made before
 * initialize succeeds are ignored.
 */
package com.jalsatix.analytics;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

/** Owns Umeng initialization. */
public final class SandboxAnalyticsBridge {
    private static final String APP_KEY = "YOUR_UMENG_APP_KEY";
    private static final String CHANNEL = "taptap";
    /**
     * Set only by initialize and never cleared, so later initialize calls return at once.
     */
    private static boolean initialized;
    /**
     * Records whether onResume was the last call reported, so repeated calls in the same direction
     * are dropped.
     */
    private static boolean resumed;

    private SandboxAnalyticsBridge() {
    }

    public static synchronized void initialize(
            Activity activity, boolean logEnabled, boolean resumeNow) {
        if (initialized || activity == null) return;
        Context context = activity.getApplicationContext();
        UMConfigure.setLogEnabled(logEnabled);
        UMConfigure.preInit(context, APP_KEY, CHANNEL);
        // Runs between preInit and init, so the extra modules are off before the SDK starts.
        disableOptionalCollection(context);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL);
        MobclickAgent.setCatchUncaughtExceptions(false);
        UMConfigure.init(context, APP_KEY, CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, null);
        initialized = true;
        if (resumeNow) setPaused(activity, false);
    }

    private static void disableOptionalCollection(Context context) {
        try {
            Class<?> manager = Class.forName("com.uyumao.sdk.UYMManager");
            // Builds the names enableYm1 through enableYm6 and calls each statically with false.
            for (int module = 1; module <= 6; module++) {
                manager.getMethod("enableYm" + module, Context.class, boolean.class)
                        .invoke(null, context, false);
            }
        } catch (ClassNotFoundException ignored) {
            // Optional collection modules are not present.
        } catch (ReflectiveOperationException failure) {
            // Propagates out of initialize before the flag is set, so initialized stays false and
            // a later call retries.
            throw new IllegalStateException(
                    "Cannot disable optional statistics collection", failure);
        }
    }

    public static synchronized void setPaused(Activity activity, boolean paused) {
        // Example: with resumed false, a pause call gives resumed == !paused and nothing is sent,
        // while the first resume passes and flips the flag.
        if (!initialized || activity == null || resumed == !paused) return;
        if (paused) MobclickAgent.onPause(activity);
        else MobclickAgent.onResume(activity);
        resumed = !paused;
    }

    public static synchronized void finish(Activity activity) {
        if (!initialized || activity == null) return;
        // A resumed activity therefore always reports onPause before the kill call.
        setPaused(activity, true);
        MobclickAgent.onKillProcess(activity.getApplicationContext());
    }
}
