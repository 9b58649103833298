/*
 * Runs SandboxAnalyticsBridge against mocked static Umeng classes: calls before initialize must do
 * nothing, initialize starts the SDK once, and setPaused and finish reach MobclickAgent only while
 * the bridge is running. Both static mocks feed one InOrder, so the order of calls is checked
 * across the two classes and not only within each.
 */
package com.jalsatix.analytics;

import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mockStatic;

import android.app.Activity;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bridge keeps static state, so its cases run in this one order. */
@RunWith(RobolectricTestRunner.class)
public class SandboxAnalyticsBridgeTest {
    @Test
    public void startsOnceThenAlternatesResumeAndPauseUntilFinish() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Context context = activity.getApplicationContext();
        // The same key and the channel "taptap" must reach both preInit and init.
        String key = "YOUR_UMENG_APP_KEY";
        try (MockedStatic<UMConfigure> configure = mockStatic(UMConfigure.class);
                MockedStatic<MobclickAgent> agent = mockStatic(MobclickAgent.class)) {
            // The bridge has not been initialized yet, so these two calls must leave both mocks
            // untouched.
            SandboxAnalyticsBridge.setPaused(activity, false);
            SandboxAnalyticsBridge.finish(activity);
            configure.verifyNoInteractions();
            agent.verifyNoInteractions();

            SandboxAnalyticsBridge.initialize(activity, true, true);
            // A second initialize must be ignored: it adds no second preInit or init, and its
            // false flag never reaches setLogEnabled.
            SandboxAnalyticsBridge.initialize(activity, false, true);
            SandboxAnalyticsBridge.setPaused(activity, false);
            // The verified order below shows that finish while resumed calls onPause before
            // onKillProcess, and passes the application context rather than the activity.
            SandboxAnalyticsBridge.finish(activity);
            // This comes after finish, so verifyNoMoreInteractions proves that it reaches nothing.
            SandboxAnalyticsBridge.setPaused(activity, true);

            InOrder order = inOrder(UMConfigure.class, MobclickAgent.class);
            order.verify(configure, () -> UMConfigure.setLogEnabled(true));
            order.verify(configure, () -> UMConfigure.preInit(context, key, "taptap"));
            order.verify(
                    agent,
                    () ->
                            MobclickAgent.setPageCollectionMode(
                                    MobclickAgent.PageMode.LEGACY_MANUAL));
            order.verify(agent, () -> MobclickAgent.setCatchUncaughtExceptions(false));
            order.verify(configure, () -> UMConfigure.init(context, key, "taptap", 1, null));
            order.verify(agent, () -> MobclickAgent.onResume(activity));
            order.verify(agent, () -> MobclickAgent.onPause(activity));
            order.verify(agent, () -> MobclickAgent.onKillProcess(context));
            // These calls catch any extra call, such as a repeated start or a pause after finish.
            configure.verifyNoMoreInteractions();
            agent.verifyNoMoreInteractions();
        }
    }
}
