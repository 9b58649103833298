/*
 * Lets a Unity game export a file to, or import one from, a document the user picks in the system
 * document UI, and sends the outcome back through UnitySendMessage. open starts this activity with
 * the receiver, ticket and file paths as extras. onCreate chooses create mode when a source path
 * is given and open mode otherwise. onActivityResult copies the bytes on a background thread with
 * an 8 MB cap. report sends one "ticket, status, message" string and closes the activity, and the
 * finished flag keeps delivery to a single message.
 */
package com.jalsatix.workshop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SandboxDocumentActivity extends Activity {
    /**
     * Checked in onActivityResult so results for other request codes are ignored.
     */
    private static final int DOCUMENT_REQUEST = 431;
    private String receiver;
    private String ticket;
    private String source;
    private String destination;
    /**
     * Set by report. It blocks a second delivery and stops onActivityResult from running after a
     * result has been sent.
     */
    private boolean finished;

    /**
     * May be called from any thread, because the intent is built and started on the UI thread.
     */
    public static void open(
            Activity activity,
            String receiver,
            String ticket,
            String source,
            String destination) {
        activity.runOnUiThread(
                () -> {
                    try {
                        Intent intent = new Intent(activity, SandboxDocumentActivity.class);
                        intent.putExtra("receiver", receiver);
                        intent.putExtra("ticket", ticket);
                        intent.putExtra("source", source);
                        intent.putExtra("destination", destination);
                        activity.startActivity(intent);
                    } catch (Exception failure) {
                        // No activity instance exists yet to call report, so the error goes
                        // straight to the receiver in the same three-line format.
                        deliver(receiver, ticket + "\nerror\n无法打开系统文件窗口。");
                    }
                });
    }

    /**
     * Finds UnityPlayer by reflection and calls UnitySendMessage with the method name
     * OnFileResult. Any failure, including a missing class, is only logged, so the caller gets no
     * result at all.
     */
    private static void deliver(String receiver, String message) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, receiver, "OnFileResult", message);
        } catch (Exception e) {
            Log.e("SandboxWorkshop", "Unable to deliver document result", e);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        receiver = getIntent().getStringExtra("receiver");
        ticket = getIntent().getStringExtra("ticket");
        source = getIntent().getStringExtra("source");
        destination = getIntent().getStringExtra("destination");
        // On re-creation the picker request is already pending, so it is not started twice. The
        // extras are still re-read above so that onActivityResult has them.
        if (saved != null) {
            return;
        }

        try {
            // A non-empty source means export, which uses CREATE_DOCUMENT with a suggested title.
            // A null or empty source means import into destination.
            boolean create = source != null && !source.isEmpty();
            Intent intent =
                    new Intent(
                            create
                                    ? Intent.ACTION_CREATE_DOCUMENT
                                    : Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            if (create) {
                intent.putExtra(Intent.EXTRA_TITLE, "Sandbox-Person-Sheet.png");
            }
            startActivityForResult(intent, DOCUMENT_REQUEST);
        } catch (Exception failure) {
            report("error", "无法打开系统文件选择器。");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != DOCUMENT_REQUEST || finished) return;
        // A cancelled picker, or one that returns no URI, reports cancel with an empty message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            report("cancel", "");
            return;
        }

        Uri documentUri = data.getData();
        // The copy runs off the UI thread. Each report call is posted back to the UI thread
        // because report calls finish.
        new Thread(
                        () -> {
                            boolean sourceToDocument =
                                    source != null && !source.isEmpty();
                            try (InputStream input =
                                            sourceToDocument
                                                    ? new FileInputStream(source)
                                                    : getContentResolver()
                                                            .openInputStream(documentUri);
                                    OutputStream output =
                                            sourceToDocument
                                                    ? getContentResolver()
                                                            .openOutputStream(documentUri, "wt")
                                                    : new FileOutputStream(destination)) {
                                if (input == null || output == null) {
                                    throw new IOException("Document unavailable");
                                }
                                long total = 0;
                                byte[] buffer = new byte[16384];
                                for (int bytes = input.read(buffer); bytes != -1;
                                        bytes = input.read(buffer)) {
                                    total += bytes;
                                    // The check runs after each read and before its write.
                                    // Example: 8 MB is 8,388,608 bytes, which is 512 full
                                    // 16384-byte reads, so the total may reach exactly the cap. A
                                    // 513th read throws before any of its bytes are written.
                                    if (total > 8L * 1024L * 1024L) {
                                        throw new IOException("File too large");
                                    }
                                    output.write(buffer, 0, bytes);
                                }
                                output.flush();
                            } catch (Exception failure) {
                                // Removes partial output. Import deletes the destination file, and
                                // export deletes the document the picker created.
                                if (!sourceToDocument) {
                                    new File(destination).delete();
                                } else {
                                    try {
                                        DocumentsContract.deleteDocument(
                                                getContentResolver(), documentUri);
                                    } catch (Exception ignored) {
                                        // Deletion is best effort.
                                    }
                                }
                                runOnUiThread(
                                        () ->
                                                report(
                                                        "error",
                                                        "文件读取或写入失败，请确认文件可用且不超过 8 MB。"));
                                return;
                            }
                            // On success the message is the document URI string for an export, or
                            // the destination path for an import.
                            runOnUiThread(
                                    () ->
                                            report(
                                                    "ok",
                                                    sourceToDocument
                                                            ? documentUri.toString()
                                                            : destination));
                        },
                        "Sandbox document copy")
                .start();
    }

    private void report(String status, String message) {
        if (finished) return;
        finished = true;
        deliver(receiver, ticket + "\n" + status + "\n" + message);
        finish();
    }
}
