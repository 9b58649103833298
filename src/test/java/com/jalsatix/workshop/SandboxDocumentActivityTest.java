/*
 * Tests SandboxDocumentActivity end to end through UnityHostExample.pick. Export copies a source
 * file into the picked document, import copies the picked document to a destination path, a
 * cancelled picker reports cancel, and imports are capped at 8 MiB. Each case checks the picker
 * intent and the single reply the activity sends through UnityPlayer. That reply list is static,
 * so every test starts by clearing it.
 */
package com.jalsatix.workshop;

import static com.jalsatix.UnityHostExample.pick;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SandboxDocumentActivityTest {
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes, the largest import that is accepted.
     */
    private static final int LIMIT = 8 * 1024 * 1024;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Activity game;

    @Before
    public void startGame() {
        UnityPlayer.messages.clear();
        game = Robolectric.setupActivity(Activity.class);
    }

    private File file(String name, int size) throws Exception {
        File file = folder.newFile(name);
        byte[] bytes = new byte[size];
        // The cast wraps every 256 bytes, so the content varies and a shifted or truncated copy
        // fails assertArrayEquals.
        for (int i = 0; i < size; i++) bytes[i] = (byte) i;
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void exportCopiesSourceIntoCreatedDocument() throws Exception {
        File sheet = file("sheet.png", 40000);
        File document = folder.newFile("picked.png");
        Uri uri = Uri.fromFile(document);

        Intent picker = pick(game, sheet.getPath(), "", Activity.RESULT_OK, uri);

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("image/png", picker.getType());
        // The suggested title is fixed and does not follow the source name "sheet.png".
        assertEquals("Sandbox-Person-Sheet.png", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertArrayEquals(
                Files.readAllBytes(sheet.toPath()), Files.readAllBytes(document.toPath()));
        // Each reply goes to object "Sheet", method "OnFileResult", and its payload is the tag
        // "t1", the status, then the written document's Uri for an export.
        assertEquals(List.of("Sheet.OnFileResult: t1\nok\n" + uri), UnityPlayer.messages);
    }

    @Test
    public void importCopiesPickedDocumentIntoDestination() throws Exception {
        File document = file("picked.png", 40000);
        File destination = new File(folder.getRoot(), "imported.png");

        Intent picker =
                pick(game, "", destination.getPath(), Activity.RESULT_OK, Uri.fromFile(document));

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/png", picker.getType());
        assertArrayEquals(
                Files.readAllBytes(document.toPath()), Files.readAllBytes(destination.toPath()));
        // For an import the third line is the destination path, not a Uri.
        assertEquals(
                List.of("Sheet.OnFileResult: t1\nok\n" + destination.getPath()),
                UnityPlayer.messages);
    }

    @Test
    public void cancelledPickerReportsCancel() throws Exception {
        // A cancel returns null data, so the third line of the payload stays empty.
        pick(game, "", folder.getRoot() + "/none.png", Activity.RESULT_CANCELED, null);

        assertEquals(List.of("Sheet.OnFileResult: t1\ncancel\n"), UnityPlayer.messages);
    }

    @Test
    public void importAcceptsEightMebibytesAndRemovesOutputAboveThem() throws Exception {
        File destination = new File(folder.getRoot(), "imported.png");
        Uri limit = Uri.fromFile(file("limit.png", LIMIT));
        // Exactly LIMIT bytes must be copied whole.
        pick(game, "", destination.getPath(), Activity.RESULT_OK, limit);
        assertEquals(LIMIT, destination.length());

        // Clearing here means only the second pick's reply is checked.
        UnityPlayer.messages.clear();
        Uri big = Uri.fromFile(file("big.png", LIMIT + 1));
        pick(game, "", destination.getPath(), Activity.RESULT_OK, big);

        // The oversized import leaves no file at all, not even the LIMIT-byte file written by the
        // first pick, and it reports an error with a message about the 8 MB cap.
        assertFalse(destination.exists());
        assertEquals(
                List.of("Sheet.OnFileResult: t1\nerror\n文件读取或写入失败，请确认文件可用且不超过 8 MB。"),
                UnityPlayer.messages);
    }
}
