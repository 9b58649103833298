/*
 * Drives SandboxDocumentActivity under Robolectric the way the Unity game does: a plain host
 * activity opens it, the activity's document picker is answered with a given result and Uri, and
 * the main looper is idled until the activity finishes. run() uses this helper twice between
 * starting and finishing the analytics bridge, first exporting the sheet into the document and
 * then importing the document into the destination. The workshop tests reuse pick for every case.
 */
package com.jalsatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.jalsatix.analytics.SandboxAnalyticsBridge;
import com.jalsatix.workshop.SandboxDocumentActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the Unity game's part on a plain host activity, and answers the system file
 * window with the file named by -Ddocument. Run with
 * mvn -q test -Dtest=UnityHostExample -Dsheet=... -Ddocument=... -Ddestination=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Opens the document activity as the game does, answers its picker and returns the picker. */
    public static Intent pick(
            Activity game, String source, String destination, int result, Uri document)
            throws InterruptedException {
        // Going by the tests, a non-empty source with an empty destination makes an export picker,
        // and an empty source with a destination makes an import picker.
        SandboxDocumentActivity.open(game, "Sheet", "t1", source, destination);
        SandboxDocumentActivity activity =
                Robolectric.buildActivity(
                                SandboxDocumentActivity.class,
                                shadowOf(game).getNextStartedActivity())
                        .setup()
                        .get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, result, new Intent().setData(document));
        // Waits at most about five seconds (500 × 10 ms), idling the main looper each round so
        // that posted work can run, and returns even if the activity never finishes.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return picker;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Activity host = Robolectric.setupActivity(Activity.class);
        SandboxAnalyticsBridge.initialize(host, true, true);
        Uri document = Uri.fromFile(new File(System.getProperty("document")));
        pick(host, System.getProperty("sheet"), "", Activity.RESULT_OK, document);
        pick(host, "", System.getProperty("destination"), Activity.RESULT_OK, document);
        // Pauses before finish, as a game does before exiting.
        SandboxAnalyticsBridge.setPaused(host, true);
        SandboxAnalyticsBridge.finish(host);
    }
}
