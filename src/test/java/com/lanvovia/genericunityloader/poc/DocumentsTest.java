package com.lanvovia.genericunityloader.poc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static final String[] REQUIRED = {
        "globalgamemanagers", "globalgamemanagers.assets", "sharedassets0.assets", "Managed/Assembly-CSharp.dll",
        "StreamingAssets/Assets/intro", "StreamingAssets/Assets/core", "StreamingAssets/Assets/mainmenu",
        "StreamingAssets/Assets/music"
    };

    private CleanRoomUnityPlayerActivity activity;
    private File card;

    @Before
    public void setUp() throws IOException {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        card = RuntimeEnvironment.getTempDirectory().create("sdcard").toFile();
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get().mount("1234-ABCD", card);
        activity = CleanRoomUnityPlayerActivityTest.launch();
        activity.setUiLanguage("en");
    }

    private static File write(File root, String path, byte[] bytes) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static File gameFolder(File root, String... leaveOut) throws IOException {
        List<String> missing = Arrays.asList(leaveOut);
        for (String path : REQUIRED) {
            if (!missing.contains(path)) write(root, "Game_Data/" + path, bytes("head of " + path + " ".repeat(64)));
        }
        write(root, "Game_Data/Plugins/x86_64/steam_api64.dll", bytes("plugin"));
        return root;
    }

    private IntentForResult picker() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private void answer(IntentForResult picker, Uri uri) {
        shadowOf(activity).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            uri == null ? null : new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private static String await(Supplier<String> state, String... busy) throws InterruptedException {
        List<String> working = Arrays.asList(busy);
        for (int i = 0; i < 500 && working.contains(state.get()); i++) Thread.sleep(20);
        return state.get();
    }

    private String pickFolder(String treeDocId) throws InterruptedException {
        activity.openAndroidFolderPicker();
        answer(picker(), DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, treeDocId));
        return await(activity::getSafPickerState, "PICKING", "IMPORTING");
    }

    private static Uri document(String docId) {
        return DocumentsContract.buildDocumentUri(ExternalStorageProvider.AUTHORITY, docId);
    }

    @Test
    public void dataFolderIsCopiedThroughTheProviderIntoAppStorage() throws Exception {
        gameFolder(new File(card, "Games"));
        assertEquals("READY", pickFolder("1234-ABCD:Games"));

        File staging = new File(activity.getExternalFilesDir(null), "brc_pc_imported");
        assertEquals(staging.getAbsolutePath(), activity.getResolvedPcRootPath());
        File data = staging.listFiles()[0];
        for (String path : REQUIRED) {
            assertArrayEquals(Files.readAllBytes(new File(card, "Games/Game_Data/" + path).toPath()),
                Files.readAllBytes(new File(data, path).toPath()));
        }
        assertFalse(new File(data, "Plugins").exists());
        assertEquals(1f, activity.getSafImportProgressFraction(), 0f);
        assertTrue(activity.getSafImportProgressSummary().startsWith("[8/8] "));
        assertEquals(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1234-ABCD:Games").toString(),
            new String(Files.readAllBytes(new File(activity.getExternalFilesDir(null), "brc_saf_tree_uri.txt").toPath()), StandardCharsets.UTF_8));

        byte[] core = Files.readAllBytes(new File(data, "StreamingAssets/Assets/core").toPath());
        write(card, "Games/Game_Data/StreamingAssets/Assets/core", new byte[core.length]);
        write(card, "Games/Game_Data/StreamingAssets/Assets/intro", bytes("a new intro of another size"));
        assertEquals("READY", pickFolder("1234-ABCD:Games"));
        assertArrayEquals(core, Files.readAllBytes(new File(data, "StreamingAssets/Assets/core").toPath()));
        assertEquals("a new intro of another size", new String(Files.readAllBytes(new File(data, "StreamingAssets/Assets/intro").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void dataFolderReadableByPathIsUsedInPlace() throws Exception {
        File games = gameFolder(new File(Environment.getExternalStorageDirectory(), "Games"));
        assertEquals("READY", pickFolder("primary:Games"));
        assertEquals(games.getAbsolutePath(), activity.getResolvedPcRootPath());
        assertFalse(new File(activity.getExternalFilesDir(null), "brc_pc_imported").exists());
    }

    @Test
    public void incompleteOrMissingDataFolderAndCancelGiveTheirStates() throws Exception {
        gameFolder(new File(card, "Games"), "Managed/Assembly-CSharp.dll");
        assertEquals("ERROR", pickFolder("1234-ABCD:Games"));
        assertEquals("[INCOMPLETE_FILES] Missing required file in selected folder: Managed/Assembly-CSharp.dll",
            activity.getLastPickerError());

        write(card, "Music/track.ogg", bytes("music"));
        assertEquals("ERROR", pickFolder("1234-ABCD:Music"));
        assertTrue(activity.getLastPickerError().startsWith("[INVALID_FOLDER_NO_DATA_DIR]"));

        activity.openAndroidFolderPicker();
        answer(picker(), null);
        assertEquals("CANCELLED", activity.getSafPickerState());
    }

    @Test
    public void saveZipIsExportedToTheChosenDocument() throws Exception {
        byte[] zip = bytes("PK\u0003\u0004 save backup");
        File temp = write(activity.getExternalFilesDir(null), "export/save.zip", zip);
        File target = write(card, "Download/backup.zip", new byte[0]);
        activity.openSaveExportPicker("backup.zip", temp.getPath());
        IntentForResult picker = picker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("application/zip", picker.intent.getType());
        assertEquals("backup.zip", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        answer(picker, document("1234-ABCD:Download/backup.zip"));
        assertEquals("EXPORT_DONE", await(activity::getSaveTransferState, "EXPORTING"));
        assertArrayEquals(zip, Files.readAllBytes(target.toPath()));
        assertFalse(temp.exists());
    }

    @Test
    public void exportRefusesPathsOutsideAppStorageAndCancelDeletesTheZip() throws Exception {
        File outside = write(card, "save.zip", bytes("PK outside"));
        File sibling = write(activity.getExternalFilesDir(null).getParentFile(), "other/save.zip", bytes("PK sibling"));
        for (String path : new String[]{outside.getPath(), activity.getExternalFilesDir(null) + "/../other/save.zip"}) {
            activity.openSaveExportPicker("backup.zip", path);
            assertEquals("ERROR", activity.getSaveTransferState());
            assertEquals("Security check failed locating the temporary save backup.", activity.getSaveTransferMessage());
        }
        assertTrue(outside.exists() && sibling.exists());

        File temp = write(activity.getExternalFilesDir(null), "save.zip", bytes("PK inside"));
        activity.openSaveExportPicker("", temp.getPath());
        IntentForResult picker = picker();
        assertEquals("rushfuture_save_backup.zip", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        answer(picker, null);
        assertEquals("CANCELLED", activity.getSaveTransferState());
        assertFalse(temp.exists());
    }

    private String importDocument(String docId) throws InterruptedException {
        activity.openSaveImportPicker();
        IntentForResult picker = picker();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        answer(picker, docId == null ? null : document(docId));
        return await(activity::getSaveTransferState, "PICKING_IMPORT", "IMPORTING");
    }

    @Test
    public void pickedSaveIsStagedWithItsDisplayName() throws Exception {
        byte[] save = bytes("a save slot of more than sixteen bytes");
        write(card, "Saves/slot1.brss", save);
        assertEquals("IMPORT_STAGED", importDocument("1234-ABCD:Saves/slot1.brss"));
        assertEquals("slot1.brss", activity.getStagedImportDisplayName());
        assertArrayEquals(save, Files.readAllBytes(new File(activity.getStagedImportFilePath()).toPath()));
    }

    @Test
    public void importRefusesTinyAndOversizedFilesAndHonoursCancel() throws Exception {
        File part = new File(activity.getExternalFilesDir(null), "save_transfer_tmp/staged_import.bin.part");
        write(card, "tiny.zip", bytes("PK short"));
        try (RandomAccessFile big = new RandomAccessFile(new File(card, "big.zip"), "rw")) {
            big.setLength(16L * 1024L * 1024L + 1L);
        }
        for (String docId : new String[]{"1234-ABCD:tiny.zip", "1234-ABCD:big.zip"}) {
            assertEquals("ERROR", importDocument(docId));
            assertEquals("", activity.getStagedImportFilePath());
            assertFalse(part.exists());
        }
        assertTrue(activity.getSaveTransferMessage().endsWith("File exceeds the 16 MB maximum limit."));

        assertEquals("CANCELLED", importDocument(null));
    }
}
