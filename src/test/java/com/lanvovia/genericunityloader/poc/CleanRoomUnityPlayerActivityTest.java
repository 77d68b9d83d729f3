/*
 * Checks the player activity's launch handling, refresh-rate choice, localized transfer messages
 * and storage access inside Robolectric. Each test gets a fresh activity from start or launch,
 * which the document's other test classes also call. It then drives the activity through its
 * public methods and reads back window attributes, log lines, started intents or a private field.
 */
package com.lanvovia.genericunityloader.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CleanRoomUnityPlayerActivityTest {
    /**
     * Returns the controller, not the activity, so callers can keep driving the lifecycle with
     * newIntent, pause or resume; setup brings the activity through create, start and resume to
     * visible.
     */
    static ActivityController<CleanRoomUnityPlayerActivity> start(Intent intent) {
        return Robolectric.buildActivity(CleanRoomUnityPlayerActivity.class, intent).setup();
    }

    static CleanRoomUnityPlayerActivity launch() {
        return start(null).get();
    }

    /**
     * Keeps log order and drops every other tag, so whole lists can be compared. The list is
     * rebuilt from the start of the test on each call, so indexes count every line logged so far.
     */
    private static List<String> stubLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("stubs") || item.tag.equals("Unity")) lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void launchStripsUnityArgumentsAndHoldsLandscapeScreen() {
        // The extra carries player arguments. The expectations show that it is removed from the
        // intent and that the player still receives an empty command line.
        ActivityController<CleanRoomUnityPlayerActivity> controller =
            start(new Intent(Intent.ACTION_MAIN).putExtra("unity", "-force-vulkan"));
        CleanRoomUnityPlayerActivity activity = controller.get();

        assertEquals(List.of("Main.Start", "s.g", "player command line: \"\""), stubLog());
        assertFalse(activity.getIntent().hasExtra("unity"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // An intent delivered to the running activity is stripped in place, on this same object,
        // and adds a fourth line, index 3, with the same empty command line.
        Intent next = new Intent().putExtra("unity", "-batchmode");
        controller.newIntent(next);
        assertFalse(next.hasExtra("unity"));
        assertEquals("player command line: \"\"", stubLog().get(3));
    }

    @Test
    public void refreshRateTargetPicksTheModeNearest60Or120AtTheCurrentResolution() throws Exception {
        CleanRoomUnityPlayerActivity activity = launch();
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth();
        int h = current.getPhysicalHeight();
        // Mode 4 is 120 Hz but at twice the current resolution, so it must be passed over; modes 1
        // to 3 share the current size.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            mode(4, w * 2, h * 2, 120f), mode(1, w, h, 60f), mode(2, w, h, 90f), mode(3, w, h, 120f));
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();

        // 144 lies nearer 120 than 60, so the same-size 120 Hz mode 3 is chosen rather than mode
        // 4.
        activity.setTargetRefreshRate(144);
        assertEquals(3, attributes.preferredDisplayModeId);
        assertEquals(120f, attributes.preferredRefreshRate, 0f);

        // 90 is equally far from 60 and 120; the expectations show the tie going to 60 Hz with the
        // display's current mode id.
        activity.setTargetRefreshRate(90);
        assertEquals(current.getModeId(), attributes.preferredDisplayModeId);
        assertEquals(60f, attributes.preferredRefreshRate, 0f);

        // The target frame rate is private, so it is read by reflection: 20 is raised to 30 and
        // 300 is lowered to 240.
        Field target = CleanRoomUnityPlayerActivity.class.getDeclaredField("mTargetFrameRate");
        target.setAccessible(true);
        activity.setTargetRefreshRate(20);
        assertEquals(30, target.getInt(activity));
        activity.setTargetRefreshRate(300);
        assertEquals(240, target.getInt(activity));

        // Replaces the default display's modes with one 89.9 Hz mode and makes it active; the
        // reported rate comes back rounded to 90.
        Display.Mode hz90 = mode(5, w, h, 89.9f);
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
            ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
            ClassParameter.from(Consumer.class, (Consumer<DisplayConfig>) config -> {
                config.supportedModes = new Display.Mode[]{hz90};
                config.modeId = 5;
            }));
        assertEquals(90, activity.getActiveDisplayRefreshHz());
    }

    private static Display.Mode mode(int id, int width, int height, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height).setRefreshRate(hz).build();
    }

    @Test
    public void messagesFollowTheUiLanguage() {
        CleanRoomUnityPlayerActivity activity = launch();
        // "EN-us" still gives English text, so case and region do not block the match; a blank
        // path sets the ERROR state.
        activity.setUiLanguage("EN-us");
        activity.openSaveExportPicker("save.zip", " ");
        assertEquals("ERROR", activity.getSaveTransferState());
        assertEquals("Temporary export file path was not provided.", activity.getSaveTransferMessage());

        activity.setUiLanguage(null);
        activity.openSaveExportPicker("save.zip", "");
        assertEquals("Temporary export file path was not provided.", activity.getSaveTransferMessage());

        // Spanish is expected to get the Portuguese text.
        for (String portuguese : new String[]{"pt-BR", "es"}) {
            activity.setUiLanguage(portuguese);
            activity.openSaveExportPicker("save.zip", null);
            assertEquals("Arquivo temporário de exportação não informado.", activity.getSaveTransferMessage());
        }
    }

    @Test
    public void storageAccessComesFromAllFilesAccessOrTheReadPermission() {
        ShadowEnvironment.addExternalDir("emulated/0");
        CleanRoomUnityPlayerActivity activity = launch();
        // Either grant is enough: the all-files app op in MODE_ALLOWED, or READ_EXTERNAL_STORAGE
        // with the op back in MODE_ERRORED.
        allFilesAccess(activity, AppOpsManager.MODE_ERRORED);
        assertFalse(activity.hasDirectStorageAccess());
        allFilesAccess(activity, AppOpsManager.MODE_ALLOWED);
        assertTrue(activity.hasDirectStorageAccess());
        allFilesAccess(activity, AppOpsManager.MODE_ERRORED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(activity.hasDirectStorageAccess());
    }

    /**
     * Sets the all-files app op for this app's uid and package on the shadow AppOpsManager.
     */
    private static void allFilesAccess(Context context, int mode) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    @Test
    public void storageRequestOpensAllFilesAccessForThisPackage() {
        CleanRoomUnityPlayerActivity activity = launch();
        // The request is a for-result start of the all-files access settings screen, aimed at this
        // app's package URI with request code 9002.
        activity.requestDirectStorageAccess();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.intent.getAction());
        assertEquals("package:com.talrevex.rushfuture", started.intent.getDataString());
        assertEquals(9002, started.requestCode);
    }
}
