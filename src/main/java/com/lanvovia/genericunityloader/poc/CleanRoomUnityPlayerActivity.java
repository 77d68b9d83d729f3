/*
 * Bridges a Unity player activity to a native library, a set of Storage Access Framework flows,
 * and display refresh settings. Gamepad key and motion events update per-device PadDeviceState
 * records. These are merged and pushed over JNI, but only when the library loaded in the static
 * initializer. Folder-picker and save-transfer flows start with an open*Picker call, continue in
 * onActivityResult (routed by request code), and usually finish on a daemon worker thread.
 * Progress and outcome go into static volatile fields that other code polls through the public
 * getters. Battery sampling and refresh-rate re-application run on one main-looper Handler that
 * the lifecycle callbacks start and stop.
 */
package com.lanvovia.genericunityloader.poc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.support.Main;
import com.unity3d.player.UnityPlayerActivity;

import io.avm.r7.s;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CleanRoomUnityPlayerActivity extends UnityPlayerActivity implements InputManager.InputDeviceListener {
    /**
     * Picker state moves through IDLE, PICKING, CANCELLED, IMPORTING, READY and ERROR. The fields
     * are static volatile because the UI thread and the SAF worker thread write them while other
     * threads read them; being static, they outlive a recreated activity instance.
     */
    private static volatile String sPickerState = "IDLE";
    private static volatile String sResolvedPcRootPath = "";
    private static volatile String sLastErrorMessage = "";

    /**
     * Import progress counters are written only by the SAF import worker (reset just before it
     * starts), so the non-atomic += on the byte count has a single writer; volatile only makes
     * each write visible to pollers.
     */
    private static volatile int sImportFilesDone = 0;
    private static volatile int sImportFilesTotal = 0;
    private static volatile long sImportBytesDone = 0L;
    private static volatile long sImportBytesTotal = 0L;
    private static volatile String sImportCurrentFile = "";

    /**
     * Request codes passed to startActivityForResult and requestPermissions; onActivityResult
     * branches on the tree, export and import codes.
     */
    private static final int REQ_OPEN_DOCUMENT_TREE  = 9001;
    private static final int REQ_MANAGE_ALL_FILES    = 9002;
    private static final int REQ_RUNTIME_STORAGE_PERMS = 9003;
    private static final int REQ_EXPORT_SAVE_ZIP     = 9004;
    private static final int REQ_IMPORT_SAVE_FILE    = 9005;

    /**
     * Save-transfer state moves through IDLE, PICKING_EXPORT, PICKING_IMPORT, EXPORTING,
     * IMPORTING, EXPORT_DONE, IMPORT_STAGED, CANCELLED and ERROR. sPendingExportSourcePath carries
     * the validated canonical temp zip path from openSaveExportPicker to the REQ_EXPORT_SAVE_ZIP
     * result.
     */
    private static volatile String sSaveTransferState = "IDLE";
    private static volatile String sSaveTransferMessage = "";
    private static volatile String sPendingExportSourcePath = "";
    private static volatile String sStagedImportFilePath = "";
    private static volatile String sStagedImportDisplayName = "";

    /**
     * Defaults to English unless the device language code starts with "pt"; setUiLanguage can
     * later override it either way.
     */
    private static volatile boolean sUiEnglish = !Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).startsWith("pt");

    /**
     * Written once by the static initializer; every native call checks it first, so a missing
     * library turns all JNI pushes into no-ops instead of link errors.
     */
    private static boolean sNativeBridgeLoaded;

    /**
     * One regular file found under the SAF data folder: its document id, its path relative to that
     * folder using '/' separators, and its provider-reported size (0 when the column is null).
     */
    private static final class SafDocEntry {
        final String docId;
        final String relPath;
        final long size;
        SafDocEntry(String docId, String relPath, long size) {
            this.docId = docId;
            this.relPath = relPath;
            this.size = size;
        }
    }

    /**
     * Bit flags OR-ed into buttonsMask; for example, A plus START held gives 1 | 1024 = 1025. The
     * merged mask sent to native is the OR across all pads.
     */
    private static final int BTN_SOUTH = 1 << 0;
    private static final int BTN_EAST = 1 << 1;
    private static final int BTN_WEST = 1 << 2;
    private static final int BTN_NORTH = 1 << 3;
    private static final int BTN_L1 = 1 << 4;
    private static final int BTN_R1 = 1 << 5;
    private static final int BTN_L2 = 1 << 6;
    private static final int BTN_R2 = 1 << 7;
    private static final int BTN_THUMBL = 1 << 8;
    private static final int BTN_THUMBR = 1 << 9;
    private static final int BTN_START = 1 << 10;
    private static final int BTN_SELECT = 1 << 11;
    private static final int BTN_DPAD_UP = 1 << 12;
    private static final int BTN_DPAD_DOWN = 1 << 13;
    private static final int BTN_DPAD_LEFT = 1 << 14;
    private static final int BTN_DPAD_RIGHT = 1 << 15;

    /**
     * Last known input of one controller: sticks in -1..1 with Y negated so up is positive,
     * triggers in 0..1, hat in -1..1. Identity fields are refreshed whenever the device is
     * rescanned.
     */
    private static final class PadDeviceState {
        int deviceId;
        int vendorId;
        int productId;
        String name;
        boolean hasSelectKey;
        int buttonsMask;

        float lx;
        float ly;
        float rx;
        float ry;
        float lt;
        float rt;
        float hatX;
        float hatY;
    }

    /**
     * Only devices that pass isRealGameController are stored, keyed by device id. mActiveGamepadId
     * is -1 when there are none. All access happens from main-thread callbacks.
     */
    private InputManager mInputManager;
    private final SparseArray<PadDeviceState> mGamepads = new SparseArray<>();
    private int mActiveGamepadId = -1;

    /**
     * The last pair sent to nativeSetGamepadConnection. The initial -1/-2 cannot equal a real pair
     * (count is at least 0), so the first call always pushes.
     */
    private int mLastPushedConnCount = -1;
    private int mLastPushedConnDeviceId = -2;

    static {
        // Catching Throwable also covers UnsatisfiedLinkError, so the activity still starts
        // without the native library, with the bridge flag left false.
        try {
            System.loadLibrary("generic_unity_parser");
            sNativeBridgeLoaded = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null is ignored; any other value selects English only if, after trimming and lowercasing, it
     * starts with "en". So "EN-us" gives English, while "es" or "pt-BR" gives Portuguese.
     */
    public void setUiLanguage(String language) {
        if (language != null) {
            sUiEnglish = language.trim().toLowerCase(Locale.ROOT).startsWith("en");
        }
    }

    /**
     * Picks the Portuguese or English string from the current sUiEnglish flag at call time, so
     * messages already stored keep the language they were built in.
     */
    private static String tr(String pt, String en) {
        return sUiEnglish ? en : pt;
    }

    // ─── Main-looper handler ──────────────────────────────────────────────────
    private final android.os.Handler mMainHandler =
        new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Target set by setTargetRefreshRate (30–240) and the last refresh rate read from the display;
     * both start at 60 and are read on the main thread.
     */
    private volatile int mTargetFrameRate = 60;
    private volatile int mActiveDisplayRefreshHz = 60;

    /**
     * Posted 250 ms after setTargetRefreshRate to apply the window mode and surface frame rate a
     * second time.
     */
    private final Runnable mRefreshRateReapplyRunnable = new Runnable() {
        @Override
        public void run() {
            applyWindowRefreshRate();
        }
    };

    /**
     * Self-rescheduling sampler: each run samples, then posts itself again after 5 s on the main
     * looper. onResume starts the chain and onPause/onDestroy cut it.
     */
    private final Runnable mBatterySampler = new Runnable() {
        @Override
        public void run() {
            sampleBatteryTelemetry();
            mMainHandler.postDelayed(this, 5000);  // every 5 seconds
        }
    };

    /**
     * Strips the "unity" extra from the intent before super.onCreate or super.onNewIntent reads
     * it. A failure to remove it is ignored.
     */
    private static void sanitizeUnityIntent(Intent intent) {
        if (intent == null) return;
        try {
            intent.removeExtra("unity");
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only if one of the two marker files exists in the app's external files directory; a
     * null directory or any exception gives false.
     */
    private static boolean isDiagnosticsOptInEnabled(Activity activity) {
        try {
            File base = activity.getExternalFilesDir(null);
            if (base == null) {
                return false;
            }
            return new File(base, "rushfuture_enable_diagnostics.txt").exists()
                || new File(base, "brc_mobile_enable_diagnostics.txt").exists();
        } catch (Throwable ignored) {
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything before super.onCreate runs before the Unity player is created: the intent is
        // already stripped and landscape plus keep-screen-on are already requested. Landscape is
        // requested again after super.onCreate so it is the last request made.
        Main.Start(this);
        s.g(this);
        sanitizeUnityIntent(getIntent());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        try {
            // The listener is registered on mMainHandler, whose looper is the main one, so
            // device add/remove/change callbacks run on the same thread as key and motion dispatch
            // that also touch mGamepads.
            mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            if (mInputManager != null) {
                mInputManager.registerInputDeviceListener(this, mMainHandler);
            }
            refreshConnectedGamepads();
        } catch (Throwable ignored) {
        }
        // Immediate first sample so native has data right away
        sampleBatteryTelemetry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans because controllers may have connected or disconnected while paused, then
        // re-applies the display mode.
        refreshConnectedGamepads();
        applyWindowRefreshRate();
        // Removing any pending sampler before posting keeps a single 5-second chain even if
        // onResume runs twice without an onPause between.
        mMainHandler.removeCallbacks(mBatterySampler);
        sampleBatteryTelemetry();
        mMainHandler.postDelayed(mBatterySampler, 5_000);
    }

    @Override
    protected void onPause() {
        // Stop sampling while activity is paused
        mMainHandler.removeCallbacks(mBatterySampler);
        // Zeroes every pad's buttons and axes and pushes the zeroed merge, so a button held while
        // the activity pauses is not left pressed on the native side.
        clearAllGamepadInputs();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyWindowRefreshRate();
        } else {
            // Release all held buttons/axes when losing focus to avoid stuck input.
            clearAllGamepadInputs();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        sanitizeUnityIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Passing null drops every pending callback on this handler, both the battery sampler and
        // the delayed refresh-rate reapply.
        mMainHandler.removeCallbacksAndMessages(null);
        try {
            if (mInputManager != null) {
                mInputManager.unregisterInputDeviceListener(this);
            }
        } catch (Throwable ignored) {
        }
        clearAllGamepadInputs();
        super.onDestroy();
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        refreshConnectedGamepads();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // Removes the device directly instead of rescanning. If it was active, the first remaining
        // key (the lowest id, since SparseArray is key-ordered) becomes active, and both pushes
        // follow so its held inputs drop out of the merge.
        mGamepads.remove(deviceId);
        if (mActiveGamepadId == deviceId) {
            mActiveGamepadId = mGamepads.size() > 0 ? mGamepads.keyAt(0) : -1;
        }
        pushGamepadConnectionIfChanged();
        pushMergedGamepadState();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        // Re-detect device when its metadata changes.
        refreshConnectedGamepads();
    }

    /**
     * Rejects null, virtual, and touchscreen devices, and any device with neither the gamepad nor
     * the joystick source. It then requires at least two of the eight listed buttons: a device
     * reporting only A and B gives 2 and passes, while one reporting only START gives 1 and fails.
     */
    private static boolean isRealGameController(InputDevice dev) {
        if (dev == null) return false;
        if (dev.isVirtual()) return false;
        int sources = dev.getSources();
        // Filtro 1: rejeitar telas de toque
        if ((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) return false;
        // Filtro 2: deve ter GAMEPAD ou JOYSTICK
        boolean hasGamepad = (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
        boolean hasJoystick = (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!hasGamepad && !hasJoystick) return false;
        // Filtro final: exigir pelo menos dois botões reais de controle
        boolean[] btnChecks = dev.hasKeys(
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT
        );
        int realButtonsCount = 0;
        for (boolean b : btnChecks) if (b) realButtonsCount++;
        return realButtonsCount >= 2;
    }

    /**
     * Adds a controller first seen through an input event, or refreshes an existing record's
     * identity. It does not push the connection; the caller pushes afterwards. A blank or null
     * name becomes the localized generic label.
     */
    private PadDeviceState registerOrUpdateDevice(InputDevice dev) {
        int deviceId = dev.getId();
        PadDeviceState state = mGamepads.get(deviceId);
        if (state == null) {
            state = new PadDeviceState();
            state.deviceId = deviceId;
            mGamepads.put(deviceId, state);
        }

        state.vendorId = dev.getVendorId();
        state.productId = dev.getProductId();
        String devName = dev.getName();
        state.name = (devName != null && !devName.trim().isEmpty())
            ? devName.trim()
            : tr("Controle USB / Bluetooth", "USB / Bluetooth Controller");

        // hasSelectKey is true when the device reports SELECT or MODE; mapKeyCodeToMask uses it to
        // decide whether BACK should act as SELECT.
        boolean[] selectCheck = dev.hasKeys(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_MODE);
        state.hasSelectKey = selectCheck != null
            && selectCheck.length >= 2
            && (selectCheck[0] || selectCheck[1]);
        return state;
    }

    /**
     * Rebuilds the set from the system's current device list. Existing PadDeviceState objects are
     * reused for still-connected ids, so held inputs survive; ids no longer reported are dropped.
     * Any exception before the copy leaves the previous map untouched.
     */
    private void refreshConnectedGamepads() {
        try {
            int[] ids = InputDevice.getDeviceIds();
            SparseArray<PadDeviceState> next = new SparseArray<>();
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    InputDevice dev = InputDevice.getDevice(ids[i]);
                    if (isRealGameController(dev)) {
                        PadDeviceState state = mGamepads.get(ids[i]);
                        if (state == null) {
                            state = new PadDeviceState();
                            state.deviceId = ids[i];
                        }
                        state.vendorId = dev.getVendorId();
                        state.productId = dev.getProductId();
                        String devName = dev.getName();
                        state.name = (devName != null && !devName.trim().isEmpty())
                            ? devName.trim()
                            : tr("Controle USB / Bluetooth", "USB / Bluetooth Controller");
                        boolean[] selectCheck = dev.hasKeys(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_MODE);
                        state.hasSelectKey = selectCheck != null
                            && selectCheck.length >= 2
                            && (selectCheck[0] || selectCheck[1]);
                        next.put(ids[i], state);
                    }
                }
            }

            // mGamepads is final, so the new set is copied into it rather than swapped in.
            mGamepads.clear();
            for (int i = 0; i < next.size(); i++) {
                mGamepads.put(next.keyAt(i), next.valueAt(i));
            }

            // The active id is kept while that device is still present; otherwise the first key
            // becomes active, or -1 when empty.
            if (mActiveGamepadId < 0 || mGamepads.get(mActiveGamepadId) == null) {
                mActiveGamepadId = mGamepads.size() > 0 ? mGamepads.keyAt(0) : -1;
            }

            pushGamepadConnectionIfChanged();
            pushMergedGamepadState();
        } catch (Throwable ignored) {
        }
    }

    private void clearAllGamepadInputs() {
        // Only clears internal state map — does NOT disconnect, remove devices, or
        // call pushGamepadConnectionIfChanged(). Use this to release held inputs
        // (e.g. onPause, onWindowFocusChanged) while keeping devices registered.
        for (int i = 0; i < mGamepads.size(); i++) {
            PadDeviceState state = mGamepads.valueAt(i);
            state.buttonsMask = 0;
            state.lx = 0f;
            state.ly = 0f;
            state.rx = 0f;
            state.ry = 0f;
            state.lt = 0f;
            state.rt = 0f;
            state.hatX = 0f;
            state.hatY = 0f;
        }
        // The zeroed state has to be pushed, or native would keep the last merged values.
        pushMergedGamepadState();
    }

    /**
     * Resolves the active pad, falling back to the first entry and writing that back to
     * mActiveGamepadId, and skips the JNI call when count and active id match the last push. For
     * example, with the last push (2, 5) and pad 5 removed, pad 7 becomes active and (1, 7, …) is
     * sent. A name or vendor change alone is not re-sent.
     */
    private void pushGamepadConnectionIfChanged() {
        if (!sNativeBridgeLoaded) return;
        int count = mGamepads.size();
        PadDeviceState active = null;
        if (mActiveGamepadId >= 0) {
            active = mGamepads.get(mActiveGamepadId);
        }
        if (active == null && count > 0) {
            active = mGamepads.valueAt(0);
            mActiveGamepadId = active.deviceId;
        }
        int deviceId = active != null ? active.deviceId : -1;

        if (count == mLastPushedConnCount && deviceId == mLastPushedConnDeviceId) return;
        mLastPushedConnCount = count;
        mLastPushedConnDeviceId = deviceId;

        try {
            if (count > 0 && active != null) {
                nativeSetGamepadConnection(count, active.deviceId, active.vendorId, active.productId, active.name);
            } else {
                // Zero devices are reported as count 0, id -1 and vendor/product 0 with an empty
                // name.
                nativeSetGamepadConnection(0, -1, 0, 0, "");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * With no pads, it sends id -1 with all zeros and resets mActiveGamepadId. Otherwise, buttons
     * are OR-ed across pads, triggers take the maximum, and each stick and hat axis independently
     * takes the value with the largest magnitude. For example, lx 0.3 on one pad and -0.7 on
     * another gives -0.7, and lx and ly may come from different pads.
     */
    private void pushMergedGamepadState() {
        if (!sNativeBridgeLoaded) return;
        if (mGamepads.size() == 0) {
            mActiveGamepadId = -1;
            try {
                nativeSetGamepadState(-1, 0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
            } catch (Throwable ignored) {
            }
            return;
        }

        int mask = 0;
        float lx = 0f;
        float ly = 0f;
        float rx = 0f;
        float ry = 0f;
        float lt = 0f;
        float rt = 0f;
        float hatX = 0f;
        float hatY = 0f;

        for (int i = 0; i < mGamepads.size(); i++) {
            PadDeviceState state = mGamepads.valueAt(i);
            mask |= state.buttonsMask;
            if (Math.abs(state.lx) > Math.abs(lx)) lx = state.lx;
            if (Math.abs(state.ly) > Math.abs(ly)) ly = state.ly;
            if (Math.abs(state.rx) > Math.abs(rx)) rx = state.rx;
            if (Math.abs(state.ry) > Math.abs(ry)) ry = state.ry;
            if (state.lt > lt) lt = state.lt;
            if (state.rt > rt) rt = state.rt;
            if (Math.abs(state.hatX) > Math.abs(hatX)) hatX = state.hatX;
            if (Math.abs(state.hatY) > Math.abs(hatY)) hatY = state.hatY;
        }

        try {
            nativeSetGamepadState(mActiveGamepadId, mask, lx, ly, rx, ry, lt, rt, hatX, hatY);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Maps a key code to one BTN_ bit, or 0 when unmapped. DPAD_CENTER aliases A and MODE aliases
     * SELECT. BACK becomes SELECT only for a known pad without SELECT/MODE keys; otherwise it
     * returns 0, and dispatchKeyEvent passes it on to super.
     */
    private static int mapKeyCodeToMask(int keyCode, PadDeviceState state) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER: return BTN_SOUTH;
            case KeyEvent.KEYCODE_BUTTON_B: return BTN_EAST;
            case KeyEvent.KEYCODE_BUTTON_X: return BTN_WEST;
            case KeyEvent.KEYCODE_BUTTON_Y: return BTN_NORTH;
            case KeyEvent.KEYCODE_BUTTON_L1: return BTN_L1;
            case KeyEvent.KEYCODE_BUTTON_R1: return BTN_R1;
            case KeyEvent.KEYCODE_BUTTON_L2: return BTN_L2;
            case KeyEvent.KEYCODE_BUTTON_R2: return BTN_R2;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return BTN_THUMBL;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return BTN_THUMBR;
            case KeyEvent.KEYCODE_BUTTON_START: return BTN_START;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_MODE: return BTN_SELECT;
            case KeyEvent.KEYCODE_DPAD_UP: return BTN_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BTN_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BTN_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BTN_DPAD_RIGHT;
            case KeyEvent.KEYCODE_BACK:
                if (state != null && !state.hasSelectKey) {
                    return BTN_SELECT;
                }
                return 0;
            default: return 0;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();

            // Volume, mute, power and camera keys always go to the default dispatch, even when
            // they come from a gamepad.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_CAMERA) {
                return super.dispatchKeyEvent(event);
            }

        int source = event.getSource();
        // True when the event source includes the gamepad, joystick or D-pad source bits.
        boolean fromGamepadMask =
            ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                || ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
                || ((source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD);

        InputDevice dev = event.getDevice();

        // A key from an unregistered device is registered on the spot, but only when its source
        // looks like a controller and the device passes isRealGameController.
        PadDeviceState state = mGamepads.get(event.getDeviceId());
        if (state == null && fromGamepadMask && isRealGameController(dev)) {
            state = registerOrUpdateDevice(dev);
        }
        if (state == null) {
            return super.dispatchKeyEvent(event);
        }

        // Se o evento não veio de gamepad e o dispositivo não é conhecido, repassar ao Unity.
        if (!fromGamepadMask && mGamepads.get(event.getDeviceId()) == null) {
            return super.dispatchKeyEvent(event);
        }

        // Keys that map to no BTN_ bit, such as letters from a pad with a keyboard, still reach
        // the default dispatch.
        int mask = mapKeyCodeToMask(keyCode, state);
        if (mask == 0) {
            return super.dispatchKeyEvent(event);
        }

        int action = event.getAction();
        // Auto-repeat DOWN events are consumed without changing state, so they never reach Unity.
        // Only the first DOWN sets the bit and makes this pad the active one.
        if (action == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                mActiveGamepadId = state.deviceId;
                state.buttonsMask |= mask;
                pushGamepadConnectionIfChanged();
                pushMergedGamepadState();
            }
            return true;
        }
        if (action == KeyEvent.ACTION_UP) {
            // Release clears only this key's bit on this pad; the merged mask keeps the bit if
            // another pad still holds it.
            state.buttonsMask &= ~mask;
            pushMergedGamepadState();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the current value (historyPos < 0) or a historical sample. It zeroes values inside the
     * deadzone, which is the larger of defaultDeadzone and the device's flat for that axis, and
     * clamps the result to ±1. For example, 0.05 with flat 0.02 and deadzone 0.08 gives 0. With a
     * device but no motion range for the axis, no deadzone is applied at all.
     */
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos, float defaultDeadzone) {
        float value;
        if (historyPos < 0) {
            value = event.getAxisValue(axis);
        } else {
            value = event.getHistoricalAxisValue(axis, historyPos);
        }
        
        if (device != null) {
            final MotionRange range = device.getMotionRange(axis, event.getSource());
            if (range != null) {
                final float flat = Math.max(defaultDeadzone, range.getFlat());
                if (Math.abs(value) <= flat) {
                    return 0f;
                }
            }
        } else {
            if (Math.abs(value) <= defaultDeadzone) {
                return 0f;
            }
        }
        if (value > 1.0f) return 1.0f;
        if (value < -1.0f) return -1.0f;
        return value;
    }

    /**
     * Zeroes the vector when its magnitude is within the radius (compared squared to skip a sqrt).
     * Otherwise it rescales the magnitude so the radius maps to 0 and 1 maps to 1, keeping
     * direction. For example, (0.5, 0) with radius 0.12 gives (0.5-0.12)/0.88 ≈ 0.432, and (1, 1)
     * has magnitude 1.414, which clamps to 1 and gives (0.707, 0.707). The radius must be below 1.
     */
    private static void applyRadialDeadzone(float x, float y, float radialDeadzone, float[] out) {
        float mag = x * x + y * y;
        if (mag <= radialDeadzone * radialDeadzone) {
            out[0] = 0f;
            out[1] = 0f;
            return;
        }
        mag = (float) Math.sqrt(mag);
        float magScaleAdjusted = (mag - radialDeadzone) / (1.0f - radialDeadzone);
        if (magScaleAdjusted > 1.0f) magScaleAdjusted = 1.0f;
        float magScale = magScaleAdjusted / mag;
        out[0] = x * magScale;
        out[1] = y * magScale;
    }

    /**
     * Takes the larger of the two axes, so a pad reporting the trigger on either axis works.
     * Values below 0.05 become 0 and values above 1 are clamped.
     */
    private static float getTriggerAxis(MotionEvent event, int axisA, int axisB, int historyPos) {
        float av = historyPos < 0 ? event.getAxisValue(axisA) : event.getHistoricalAxisValue(axisA, historyPos);
        float bv = historyPos < 0 ? event.getAxisValue(axisB) : event.getHistoricalAxisValue(axisB, historyPos);
        float v = Math.max(av, bv);
        if (v < 0.05f) {
            return 0f;
        }
        if (v > 1.0f) {
            return 1.0f;
        }
        return v;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event == null) return super.dispatchGenericMotionEvent(event);
        final int source = event.getSource();
        // Only joystick-source ACTION_MOVE events are handled; everything else goes to the default
        // dispatch.
        if ((source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.dispatchGenericMotionEvent(event);
        }

        InputDevice dev = event.getDevice();
        PadDeviceState state = mGamepads.get(event.getDeviceId());
        if (state == null && isRealGameController(dev)) {
            state = registerOrUpdateDevice(dev);
        }
        if (state == null) {
            return super.dispatchGenericMotionEvent(event);
        }

        // The per-axis deadzone runs first, then the radial deadzone on each stick vector. Only
        // the current sample is read (history -1), so batched historical samples are skipped.
        final float DEADZONE = 0.08f;
        final float RADIAL_DEADZONE = 0.12f;
        
        float lx = getCenteredAxis(event, dev, MotionEvent.AXIS_X, -1, DEADZONE);
        // Android reports stick Y as positive downward, so it is negated to make up positive; the
        // same applies to every Y axis below.
        float ly = -getCenteredAxis(event, dev, MotionEvent.AXIS_Y, -1, DEADZONE); // Inverter Y
        float[] lsVector = new float[2];
        applyRadialDeadzone(lx, ly, RADIAL_DEADZONE, lsVector);
        state.lx = lsVector[0];
        state.ly = lsVector[1];

        // The right stick is read from Z/RZ first.
        float rx = getCenteredAxis(event, dev, MotionEvent.AXIS_Z,  -1, DEADZONE);
        float ry = -getCenteredAxis(event, dev, MotionEvent.AXIS_RZ, -1, DEADZONE); // Inverter Y
        
        // RX/RY fallback for devices without a Z axis
        if (rx == 0f && ry == 0f && dev != null) {
            // RX/RY is tried only when Z/RZ both read 0 and the device declares no Z range for the
            // joystick source, so a centred Z stick on a pad that has one is not overridden.
            MotionRange rzRange = dev.getMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK);
            if (rzRange == null) {
                rx = getCenteredAxis(event, dev, MotionEvent.AXIS_RX, -1, DEADZONE);
                ry = -getCenteredAxis(event, dev, MotionEvent.AXIS_RY, -1, DEADZONE); // Inverter Y
            }
        }
        
        float[] rsVector = new float[2];
        applyRadialDeadzone(rx, ry, RADIAL_DEADZONE, rsVector);
        state.rx = rsVector[0];
        state.ry = rsVector[1];

        state.lt = getTriggerAxis(event, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_BRAKE, -1);
        state.rt = getTriggerAxis(event, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, -1);
        // The hat uses a fixed 0.25 deadzone (or the device flat if larger), so a D-pad reported
        // as a hat yields -1, 0 or 1 in practice.
        state.hatX = getCenteredAxis(event, dev, MotionEvent.AXIS_HAT_X, -1, 0.25f);
        state.hatY = -getCenteredAxis(event, dev, MotionEvent.AXIS_HAT_Y, -1, 0.25f); // Inverter Y

        // Any stick movement makes this pad active, and the event is consumed instead of reaching
        // the default dispatch.
        mActiveGamepadId = state.deviceId;
        pushGamepadConnectionIfChanged();
        pushMergedGamepadState();
        return true;
    }

    /**
     * Read-only accessors for the picker state, resolved root and last error that the UI thread
     * and the SAF worker write.
     */
    public String getSafPickerState() {
        return sPickerState;
    }

    public String getResolvedPcRootPath() {
        return sResolvedPcRootPath;
    }

    public String getLastPickerError() {
        return sLastErrorMessage;
    }

    public String getSafImportProgressSummary() {
        long doneMb = sImportBytesDone / (1024L * 1024L);
        long totalMb = Math.max(1L, sImportBytesTotal / (1024L * 1024L));
        return "[" + sImportFilesDone + "/" + sImportFilesTotal + "] " + sImportCurrentFile + " (" + doneMb + " / " + totalMb + " MB)";
    }

    /**
     * Byte progress is used when a byte total is known, file count otherwise, and 0 before either
     * is set. The result is capped at 1 because bytes actually read can exceed provider-reported
     * sizes; 512 MiB of 1024 MiB gives 0.5.
     */
    public float getSafImportProgressFraction() {
        if (sImportBytesTotal > 0L) {
            return Math.min(1.0f, (float) ((double) sImportBytesDone / sImportBytesTotal));
        }
        if (sImportFilesTotal > 0) {
            return Math.min(1.0f, (float) sImportFilesDone / sImportFilesTotal);
        }
        return 0f;
    }

    /**
     * Resets only the state and error; progress counters and sResolvedPcRootPath keep their last
     * values.
     */
    public void resetSafPickerState() {
        sPickerState = "IDLE";
        sLastErrorMessage = "";
    }

    public String getSaveTransferState() {
        return sSaveTransferState;
    }

    public String getSaveTransferMessage() {
        return sSaveTransferMessage;
    }

    public String getStagedImportFilePath() {
        return sStagedImportFilePath;
    }

    public String getStagedImportDisplayName() {
        return sStagedImportDisplayName;
    }

    /**
     * Clears the staged import fields as well, but leaves sPendingExportSourcePath and any staged
     * file on disk alone.
     */
    public void resetSaveTransferState() {
        sSaveTransferState = "IDLE";
        sSaveTransferMessage = "";
        sStagedImportFilePath = "";
        sStagedImportDisplayName = "";
    }

    /**
     * Returns silently while an export or import worker is running. The temp zip must resolve,
     * after canonicalisation of ".." and symlinks, to a non-empty regular file inside the app's
     * external files directory. Every failure is reported through ERROR and a message instead of
     * an exception.
     */
    public void openSaveExportPicker(final String suggestedFileName, String sourceZipFilePath) {
        if ("EXPORTING".equals(sSaveTransferState) || "IMPORTING".equals(sSaveTransferState)) {
            return;
        }
        try {
            if (sourceZipFilePath == null || sourceZipFilePath.trim().isEmpty()) {
                sSaveTransferMessage = tr("Arquivo temporário de exportação não informado.", "Temporary export file path was not provided.");
                sSaveTransferState = "ERROR";
                return;
            }
            File privateRoot = getExternalFilesDir(null);
            if (privateRoot == null) {
                sSaveTransferMessage = tr("Armazenamento privado do aplicativo indisponível.", "App private storage is unavailable.");
                sSaveTransferState = "ERROR";
                return;
            }
            String canonicalRoot = privateRoot.getCanonicalPath();
            // The trailing separator keeps the prefix test exact: root /x/files/ does not match a
            // sibling /x/files2/a.zip, and /x/files/../b.zip canonicalises to /x/b.zip and fails.
            if (!canonicalRoot.endsWith(File.separator)) {
                canonicalRoot = canonicalRoot + File.separator;
            }
            File source = new File(sourceZipFilePath);
            String canonicalSource = source.getCanonicalPath();
            if (!canonicalSource.startsWith(canonicalRoot) || !source.isFile() || source.length() <= 0L) {
                sSaveTransferMessage = tr("Falha de segurança ao localizar o backup temporário de save.", "Security check failed locating the temporary save backup.");
                sSaveTransferState = "ERROR";
                return;
            }
            sPendingExportSourcePath = canonicalSource;
        } catch (Throwable t) {
            sSaveTransferMessage = tr("Erro ao preparar exportação de save: ", "Error preparing save export: ") + t.getMessage();
            sSaveTransferState = "ERROR";
            return;
        }

        // A blank or null suggestion falls back to the fixed default file name.
        final String safeName = (suggestedFileName != null && !suggestedFileName.trim().isEmpty())
            ? suggestedFileName.trim() : "rushfuture_save_backup.zip";
        // State is set before the intent is posted, so a poller sees PICKING_EXPORT even before
        // the picker appears; the actual launch happens on the UI thread.
        sSaveTransferState = "PICKING_EXPORT";
        sSaveTransferMessage = tr("Escolha onde salvar o backup (.zip)...", "Choose where to save the backup (.zip)...");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/zip");
                    intent.putExtra(Intent.EXTRA_TITLE, safeName);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, REQ_EXPORT_SAVE_ZIP);
                } catch (Throwable t) {
                    // If the picker cannot launch, the temp zip is deleted here because no result
                    // callback will arrive to clean it up.
                    deleteQuietly(sPendingExportSourcePath);
                    sPendingExportSourcePath = "";
                    sSaveTransferMessage = tr("Falha ao abrir seletor de salvamento: ", "Failed to open save picker: ") + t.getMessage();
                    sSaveTransferState = "ERROR";
                }
            }
        });
    }

    /**
     * Same busy guard as export. Old staged fields are cleared first so a poller cannot mistake
     * the previous staged file for this pick's result.
     */
    public void openSaveImportPicker() {
        if ("EXPORTING".equals(sSaveTransferState) || "IMPORTING".equals(sSaveTransferState)) {
            return;
        }
        sStagedImportFilePath = "";
        sStagedImportDisplayName = "";
        sSaveTransferState = "PICKING_IMPORT";
        sSaveTransferMessage = tr("Selecione um arquivo .zip, .brp ou .brss...", "Select a .zip, .brp, or .brss file...");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is accepted; the prompt names .zip/.brp/.brss, but the
                    // extension is not checked in this method or by the worker.
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, REQ_IMPORT_SAVE_FILE);
                } catch (Throwable t) {
                    sSaveTransferMessage = tr("Falha ao abrir seletor de arquivos: ", "Failed to open file picker: ") + t.getMessage();
                    sSaveTransferState = "ERROR";
                }
            }
        });
    }

    /**
     * Null or empty paths are ignored, and both a failed delete and any exception are swallowed.
     */
    private static void deleteQuietly(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            File f = new File(path);
            if (f.exists()) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies the validated temp zip to the chosen document on a daemon thread, so the process can
     * exit without waiting. The finally block deletes the temp zip and clears the pending path
     * whether the copy succeeded or failed.
     */
    private void startSaveExportThread(final Uri targetUri, final String srcZipPath) {
        sSaveTransferState = "EXPORTING";
        sSaveTransferMessage = tr("Gravando backup de save (.zip)...", "Writing save backup (.zip)...");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File srcFile = (srcZipPath == null || srcZipPath.isEmpty()) ? null : new File(srcZipPath);
                    if (srcFile == null || !srcFile.isFile()) {
                        throw new IllegalStateException(tr("Arquivo temporário de save ausente.", "Temporary save archive is missing."));
                    }
                    ContentResolver cr = getContentResolver();
                    OutputStream out = null;
                    try {
                        // "wt" asks the provider to truncate an existing document; if that throws
                        // or returns null, the default write mode is tried next.
                        out = cr.openOutputStream(targetUri, "wt");
                    } catch (Throwable ignored) {
                    }
                    if (out == null) {
                        out = cr.openOutputStream(targetUri);
                    }
                    if (out == null) {
                        throw new IllegalStateException(tr("Não foi possível abrir destino para gravação.", "Could not open destination for writing."));
                    }
                    // try-with-resources closes both streams even when a write fails, and the
                    // flush happens before the success state is set.
                    try (FileInputStream in = new FileInputStream(srcFile); OutputStream target = out) {
                        byte[] buf = new byte[64 * 1024];
                        int r;
                        while ((r = in.read(buf)) > 0) {
                            target.write(buf, 0, r);
                        }
                        target.flush();
                    }
                    sSaveTransferMessage = tr("Backup .zip exportado com sucesso!", "Save backup .zip exported successfully!");
                    sSaveTransferState = "EXPORT_DONE";
                } catch (Throwable t) {
                    sSaveTransferMessage = tr("Falha ao exportar save: ", "Failed to export save: ") + t.getMessage();
                    sSaveTransferState = "ERROR";
                } finally {
                    deleteQuietly(srcZipPath);
                    sPendingExportSourcePath = "";
                }
            }
        }, "BRC-Save-Exporter");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Copies the picked document into one fixed staging file in app storage, on a daemon thread.
     * Success sets IMPORT_STAGED with the path and display name; validating the content is left to
     * whoever reads those fields.
     */
    private void startSaveImportThread(final Uri sourceUri) {
        sSaveTransferState = "IMPORTING";
        sSaveTransferMessage = tr("Lendo arquivo selecionado via Android SAF...", "Reading selected file via Android SAF...");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                File stagedFile = null;
                File partFile = null;
                try {
                    ContentResolver resolver = getContentResolver();
                    String displayName = "";
                    try (Cursor cursor = resolver.query(sourceUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            if (idx >= 0 && !cursor.isNull(idx)) {
                                displayName = cursor.getString(idx);
                            }
                        }
                    } catch (Throwable ignored) {
                        // Name lookup is best-effort; fall back to the URI path below.
                    }
                    // When the provider gives no name, the URI's last path segment is used up to
                    // its final '/': a segment "primary:Download/save.zip" becomes "save.zip". If
                    // there is no segment, "imported_save.bin" is used.
                    if (displayName == null || displayName.trim().isEmpty()) {
                        String fallback = sourceUri.getLastPathSegment();
                        displayName = (fallback != null && !fallback.trim().isEmpty()) ? fallback.trim() : "imported_save.bin";
                        int slash = displayName.lastIndexOf('/');
                        if (slash >= 0 && slash + 1 < displayName.length()) {
                            displayName = displayName.substring(slash + 1);
                        }
                    }

                    File externalRoot = getExternalFilesDir(null);
                    if (externalRoot == null) {
                        throw new IllegalStateException(tr("Diretório externo do aplicativo indisponível.", "App external files directory is unavailable."));
                    }

                    File transferDir = new File(externalRoot, "save_transfer_tmp");
                    if (!transferDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        transferDir.mkdirs();
                    }
                    // Data goes to a .part file first and is renamed to the staged name only after
                    // a full, synced copy, so the staged name never points at a half-written file.
                    // Each import replaces the previous staged file.
                    stagedFile = new File(transferDir, "staged_import.bin");
                    partFile = new File(transferDir, "staged_import.bin.part");
                    if (partFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        partFile.delete();
                    }

                    // The 16 MiB limit is checked as bytes arrive, so an oversized file aborts
                    // once 16777216 bytes are exceeded rather than after reading it all.
                    long maxBytes = 16L * 1024L * 1024L;
                    long total = 0L;
                    try (InputStream in = resolver.openInputStream(sourceUri); FileOutputStream out = new FileOutputStream(partFile, false)) {
                        if (in == null) {
                            throw new IllegalStateException(tr("Não foi possível ler o arquivo selecionado.", "Could not read selected file."));
                        }
                        byte[] buf = new byte[64 * 1024];
                        int r;
                        while ((r = in.read(buf)) > 0) {
                            total += r;
                            if (total > maxBytes) {
                                throw new IllegalStateException(tr("Arquivo excede o limite máximo de 16 MB.", "File exceeds the 16 MB maximum limit."));
                            }
                            out.write(buf, 0, r);
                        }
                        out.getFD().sync();
                    }
                    // Files of fewer than 16 bytes are rejected; the catch block then removes the
                    // .part file.
                    if (total < 16L) {
                        throw new IllegalStateException(tr("Arquivo selecionado é pequeno demais ou inválido.", "Selected file is too small or invalid."));
                    }

                    if (stagedFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        stagedFile.delete();
                    }
                    if (!partFile.renameTo(stagedFile)) {
                        throw new IllegalStateException(tr("Falha ao preparar arquivo importado no cache temporário.", "Failed to stage imported file in temporary cache."));
                    }

                    sStagedImportFilePath = stagedFile.getAbsolutePath();
                    sStagedImportDisplayName = displayName;
                    sSaveTransferMessage = tr("Arquivo preparado, validando save...", "File staged, validating save...");
                    sSaveTransferState = "IMPORT_STAGED";
                } catch (Throwable t) {
                    // On any failure the partial copy is removed and the staged fields are
                    // cleared, so ERROR is never paired with a stale staged path.
                    if (partFile != null && partFile.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        partFile.delete();
                    }
                    sStagedImportFilePath = "";
                    sStagedImportDisplayName = "";
                    sSaveTransferMessage = tr("Falha ao ler arquivo importado: ", "Failed to read imported file: ") + t.getMessage();
                    sSaveTransferState = "ERROR";
                }
            }
        }, "BRC-Save-Importer");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Exposes direct java.io.File storage access status.
     * True if MANAGE_EXTERNAL_STORAGE (Android 11+) or READ_EXTERNAL_STORAGE (Android 6+) is granted,
     * always true below Android 6.
     */
    public boolean hasDirectStorageAccess() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Looked up by reflection and called statically. When all-files access is not
                // granted on API 30+, the code falls through to the READ_EXTERNAL_STORAGE check
                // instead of returning false.
                Method m = Environment.class.getMethod("isExternalStorageManager");
                Object res = m.invoke(null);
                if (res instanceof Boolean && ((Boolean) res)) {
                    return true;
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Triggers or opens the current Android system permission screen.
     */
    public void requestDirectStorageAccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On API 30+ it opens the all-files-access screen for this package, falling
                    // back to the generic list screen if that launch throws. On API 23–29 it asks
                    // for runtime read/write permissions, and below 23 it does nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQ_MANAGE_ALL_FILES);
                        } catch (Throwable e) {
                            Intent fallbackIntent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivityForResult(fallbackIntent, REQ_MANAGE_ALL_FILES);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(
                            new String[]{
                                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, REQ_RUNTIME_STORAGE_PERMS
                        );
                    }
                } catch (Throwable t) {
                    // A failure here only sets sLastErrorMessage; sPickerState is left unchanged.
                    sLastErrorMessage = tr("Falha ao abrir configurações de permissão: ", "Failed to open permission settings: ") + t.getMessage();
                }
            }
        });
    }

    public void openAndroidFolderPicker() {
        // State and error are reset before posting, so pollers see PICKING at once. The
        // persistable and prefix grant flags allow the tree permission to be kept and to cover
        // child documents.
        sPickerState = "PICKING";
        sLastErrorMessage = "";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    startActivityForResult(intent, REQ_OPEN_DOCUMENT_TREE);
                } catch (Throwable t) {
                    sPickerState = "ERROR";
                    sLastErrorMessage = tr("Falha ao abrir seletor de pastas do Android: ", "Failed to open Android folder picker: ") + t.getMessage();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_OPEN_DOCUMENT_TREE) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                // A cancel only changes the state if it is still PICKING, so it cannot overwrite a
                // state set by another flow.
                if ("PICKING".equals(sPickerState)) {
                    sPickerState = "CANCELLED";
                    sLastErrorMessage = tr("Seleção de pasta cancelada.", "Folder selection cancelled.");
                }
                return;
            }

            Uri treeUri = data.getData();
            try {
                // Persists the read/write grants the picker actually returned, falling back to
                // read-only when none are reported; a failure to persist is ignored and the flow
                // continues.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(treeUri, takeFlags != 0 ? takeFlags : Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {
            }
            savePersistedTreeUri(treeUri.toString());
            handleSelectedTreeUri(treeUri);
            return;
        }

        if (requestCode == REQ_EXPORT_SAVE_ZIP) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                // A cancelled export still owns the temp zip, so it is deleted here along with the
                // pending path.
                deleteQuietly(sPendingExportSourcePath);
                sPendingExportSourcePath = "";
                sSaveTransferState = "CANCELLED";
                sSaveTransferMessage = tr("Exportação de save cancelada.", "Save export cancelled.");
                return;
            }
            // The pending path was validated in openSaveExportPicker; the worker rechecks that it
            // is still a regular file.
            startSaveExportThread(data.getData(), sPendingExportSourcePath);
            return;
        }

        if (requestCode == REQ_IMPORT_SAVE_FILE) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                sSaveTransferState = "CANCELLED";
                sSaveTransferMessage = tr("Importação de save cancelada.", "Save import cancelled.");
                return;
            }
            startSaveImportThread(data.getData());
            return;
        }
    }

    /**
     * Overwrites the file with the URI string as UTF-8. A missing external directory or a write
     * failure is ignored.
     */
    private void savePersistedTreeUri(String uriText) {
        try {
            File base = getExternalFilesDir(null);
            if (base == null) return;
            File storeFile = new File(base, "brc_saf_tree_uri.txt");
            try (FileOutputStream fos = new FileOutputStream(storeFile, false)) {
                fos.write(uriText.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries the cheap path first: map the tree to a filesystem path and look for a readable data
     * folder there, which sets READY without copying anything. Only if that fails, or throws, does
     * the full SAF copy into app storage start.
     */
    private void handleSelectedTreeUri(Uri treeUri) {
        try {
            String directPath = resolveTreeUriToPosixPath(treeUri);
            if (directPath != null && !directPath.isEmpty()) {
                String direct = findReadablePosixPcRoot(new File(directPath));
                if (direct != null) {
                    sResolvedPcRootPath = direct;
                    sPickerState = "READY";
                    return;
                }
            }
        } catch (Throwable ignored) {
        }

        // Mantemos fluxo direto por caminho quando ele parece válido e deixamos importação SAF como fallback.
        startSafImportThread(treeUri);
    }

    /**
     * Maps a tree document id to a filesystem path. "raw:/a/b" gives "/a/b", "primary:Games/X"
     * gives "<external storage>/Games/X", and "home:Y" gives "<external storage>/Documents/Y". Any
     * other volume, such as "1234-ABCD:Z", gives "/storage/1234-ABCD/Z", and an id without a colon
     * is treated as a volume with an empty relative part. Any exception gives null.
     */
    private String resolveTreeUriToPosixPath(Uri treeUri) {
        try {
            String docId = DocumentsContract.getTreeDocumentId(treeUri);
            if (docId == null || docId.isEmpty()) {
                return null;
            }

            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }

            String volume;
            String rel;
            int colon = docId.indexOf(':');
            if (colon >= 0) {
                volume = docId.substring(0, colon);
                rel = (colon + 1 < docId.length()) ? docId.substring(colon + 1) : "";
            } else {
                volume = docId;
                rel = "";
            }

            String root;
            if ("primary".equalsIgnoreCase(volume)) {
                root = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else if ("home".equalsIgnoreCase(volume)) {
                root = new File(Environment.getExternalStorageDirectory(), "Documents").getAbsolutePath();
            } else {
                root = "/storage/" + volume;
            }

            if (rel.isEmpty()) {
                return root;
            }
            return root + "/" + rel;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only for a regular file of at least 64 bytes whose first single read returns exactly 64
     * bytes, so a short read also counts as unreadable.
     */
    private static boolean canReadFileHead(File f) {
        if (f == null || !f.exists() || !f.isFile() || f.length() < 64L) return false;
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[64];
            return in.read(b) == 64;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the folder that contains the data folder, or null, looking at most two levels down.
     * If the picked folder holds globalgamemanagers itself, the parent is returned: picking
     * ".../Games/Foo_Data" gives ".../Games". If a marker-named child holds it, the picked folder
     * is returned. For each child in listing order, a "*_Data" child holding it returns the picked
     * folder, and a marker-named grandchild holding it returns that child.
     */
    private static String findReadablePosixPcRoot(File picked) {
        if (picked == null || !picked.exists() || !picked.isDirectory()) {
            return null;
        }

        if (canReadFileHead(new File(picked, "globalgamemanagers"))) {
            File parent = picked.getParentFile();
            return parent != null ? parent.getAbsolutePath() : picked.getAbsolutePath();
        }

        String[] markers = new String[]{"Bomb Rush Cyberfunk_Data", "Bomb_Rush_Cyberfunk_Data"};
        for (String m : markers) {
            File data = new File(picked, m);
            if (canReadFileHead(new File(data, "globalgamemanagers"))) {
                return picked.getAbsolutePath();
            }
        }

        File[] kids = picked.listFiles();
        if (kids != null) {
            for (File child : kids) {
                if (child == null || !child.isDirectory()) continue;
                if (child.getName().endsWith("_Data") && canReadFileHead(new File(child, "globalgamemanagers"))) {
                    return picked.getAbsolutePath();
                }
                for (String m : markers) {
                    File nested = new File(child, m);
                    if (canReadFileHead(new File(nested, "globalgamemanagers"))) {
                        return child.getAbsolutePath();
                    }
                }
            }
        }

        return null;
    }

    private void startSafImportThread(final Uri treeUri) {
        // Progress and error are reset on the calling thread before the worker starts, so a poller
        // never sees the previous run's numbers alongside IMPORTING.
        sPickerState = "IMPORTING";
        sImportCurrentFile = tr("Validando estrutura da pasta via Android SAF...", "Validating folder structure via Android SAF...");
        sImportFilesDone = 0;
        sImportFilesTotal = 0;
        sImportBytesDone = 0L;
        sImportBytesTotal = 0L;
        sLastErrorMessage = "";
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String rootDocId = DocumentsContract.getTreeDocumentId(treeUri);
                    // Searches the tree for the data folder's document id. Null means nothing
                    // matched within the search depth, which is reported as an invalid folder.
                    String dataDocId = findSafDataDocId(treeUri, rootDocId, 0);
                    if (dataDocId == null) {
                        sLastErrorMessage = tr("[INVALID_FOLDER_NO_DATA_DIR] A pasta selecionada não contém 'Bomb Rush Cyberfunk_Data' nem 'globalgamemanagers'.", "[INVALID_FOLDER_NO_DATA_DIR] The selected folder does not contain 'Bomb Rush Cyberfunk_Data' or 'globalgamemanagers'.");
                        sPickerState = "ERROR";
                        return;
                    }

                    List<SafDocEntry> files = new ArrayList<>();
                    collectSafFilesRecursive(treeUri, dataDocId, "", files);

                    // Required paths are relative to the data folder and compared
                    // case-insensitively against the collected file paths. Since only regular
                    // files are collected, each entry must be a file, not a directory; the first
                    // missing one aborts the import with its name in the message.
                    String[] required = new String[]{
                        "globalgamemanagers",
                        "globalgamemanagers.assets",
                        "sharedassets0.assets",
                        "Managed/Assembly-CSharp.dll",
                        "StreamingAssets/Assets/intro",
                        "StreamingAssets/Assets/core",
                        "StreamingAssets/Assets/mainmenu",
                        "StreamingAssets/Assets/music"
                    };
                    for (String req : required) {
                        boolean found = false;
                        for (int i = 0; i < files.size(); i++) {
                            if (req.equalsIgnoreCase(files.get(i).relPath)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            sLastErrorMessage = tr("[INCOMPLETE_FILES] Arquivo obrigatório ausente na pasta selecionada: ", "[INCOMPLETE_FILES] Missing required file in selected folder: ") + req;
                            sPickerState = "ERROR";
                            return;
                        }
                    }

                    long totalBytes = 0L;
                    for (int i = 0; i < files.size(); i++) {
                        // Negative provider sizes count as 0 toward the byte total.
                        totalBytes += Math.max(0L, files.get(i).size);
                    }
                    sImportFilesTotal = files.size();
                    sImportBytesTotal = totalBytes;

                    // The copy goes under a fixed folder in app external storage, and that staging
                    // root, not the picked folder, becomes sResolvedPcRootPath on success.
                    File stagingRoot = new File(getExternalFilesDir(null), "brc_pc_imported");
                    File dataRoot = new File(stagingRoot, "Bomb_Rush_Cyberfunk_Data");
                    if (!dataRoot.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dataRoot.mkdirs();
                    }

                    ContentResolver cr = getContentResolver();
                    byte[] buf = new byte[256 * 1024];
                    for (int i = 0; i < files.size(); i++) {
                        SafDocEntry entry = files.get(i);
                        sImportCurrentFile = entry.relPath;
                        File outFile = new File(dataRoot, entry.relPath.replace('/', File.separatorChar));
                        File parent = outFile.getParentFile();
                        if (parent != null && !parent.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            parent.mkdirs();
                        }
                        // A file already present locally with the same non-zero size is skipped
                        // and counted as done, so a re-run after an interrupted import resumes.
                        // Zero-size entries are always copied again.
                        if (outFile.exists() && entry.size > 0 && outFile.length() == entry.size) {
                            sImportBytesDone += entry.size;
                            sImportFilesDone = i + 1;
                            continue;
                        }

                        // Each file is written to a sibling .part, synced, then renamed over the
                        // target, so a crash mid-copy leaves only a .part that the next run
                        // deletes and rewrites.
                        File partFile = new File(parent, outFile.getName() + ".part");
                        if (partFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            partFile.delete();
                        }

                        try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(treeUri, entry.docId));
                             FileOutputStream out = new FileOutputStream(partFile, false)) {
                            if (in == null) {
                                throw new IllegalStateException(tr("Não foi possível abrir stream SAF para: ", "Could not open SAF stream for: ") + entry.relPath);
                            }
                            int r;
                            while ((r = in.read(buf)) > 0) {
                                out.write(buf, 0, r);
                                // Progress counts bytes actually read, which can exceed the
                                // provider-reported total; getSafImportProgressFraction caps the
                                // fraction at 1.
                                sImportBytesDone += r;
                            }
                            out.getFD().sync();
                        }

                        if (outFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            outFile.delete();
                        }
                        if (!partFile.renameTo(outFile)) {
                            throw new IllegalStateException(tr("Falha ao finalizar arquivo importado: ", "Failed to finalize imported file: ") + outFile.getAbsolutePath());
                        }
                        sImportFilesDone = i + 1;
                    }

                    sResolvedPcRootPath = stagingRoot.getAbsolutePath();
                    sPickerState = "READY";
                } catch (Throwable t) {
                    // Any failure, including a missing required stream or a failed rename, ends
                    // with ERROR and the exception's class name and message. Files already copied
                    // stay in place for the resume check.
                    sLastErrorMessage = "[SAF_IMPORT_ERROR] " + t.getClass().getSimpleName() + ": " + t.getMessage();
                    sPickerState = "ERROR";
                }
            }
        }, "BRC-SAF-Importer");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Depth-first search up to depth 2 (the picked root plus two levels below). Within one
     * listing, rows are checked in cursor order: a child file named globalgamemanagers means the
     * current folder is the data folder, and a directory with a marker name or ending in "_Data"
     * is returned directly. Other directories are searched only after the whole listing has been
     * read.
     */
    private String findSafDataDocId(Uri treeUri, String parentDocId, int depth) {
        if (parentDocId == null || depth > 2) {
            return null;
        }
        ContentResolver cr = getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        List<String> nested = new ArrayList<>();
        try (Cursor cursor = cr.query(childrenUri, new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        }, null, null, null)) {
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                if (name == null || docId == null) continue;
                if ("globalgamemanagers".equalsIgnoreCase(name)) {
                    return parentDocId;
                }
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if ("Bomb Rush Cyberfunk_Data".equalsIgnoreCase(name)
                        || "Bomb_Rush_Cyberfunk_Data".equalsIgnoreCase(name)
                        || name.endsWith("_Data")) {
                        return docId;
                    }
                    nested.add(docId);
                }
            }
        } catch (Throwable ignored) {
            // Continue with the subdirectories collected so far.
        }
        // If the query fails partway through, the subdirectories collected before the failure are
        // still searched.
        for (int i = 0; i < nested.size(); i++) {
            String found = findSafDataDocId(treeUri, nested.get(i), depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Appends every regular file under the folder, recursing into subdirectories, with '/'-joined
     * paths relative to the data folder. Only a top-level "Plugins" directory is skipped. A failed
     * query silently stops that branch, and the required-file check then reports whatever is
     * missing.
     */
    private void collectSafFilesRecursive(Uri treeUri, String parentDocId, String relPrefix, List<SafDocEntry> out) {
        ContentResolver cr = getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        try (Cursor cursor = cr.query(childrenUri, new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        }, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                String docId = cursor.getString(0);
                String name = cursor.getString(1);
                String mime = cursor.getString(2);
                long size = cursor.isNull(3) ? 0L : cursor.getLong(3);
                if (docId == null || name == null) continue;
                String rel = relPrefix.isEmpty() ? name : (relPrefix + "/" + name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    if (relPrefix.isEmpty() && "Plugins".equalsIgnoreCase(name)) {
                        continue;
                    }
                    collectSafFilesRecursive(treeUri, docId, rel, out);
                } else {
                    out.add(new SafDocEntry(docId, rel, size));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads ACTION_BATTERY_CHANGED sticky broadcast (no permission required),
     * extracts temperature (tenths °C), level, and charging flag, pushes via JNI,
     * and, when diagnostics are opted in, writes temperature to a small file.
     */
    private void sampleBatteryTelemetry() {
        try {
            // Registering with a null receiver just returns the current sticky battery intent
            // without staying registered, and it is null if none exists.
            Intent battery = registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );
            if (battery == null) return;

            int tempTenth = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // The level is scaled to a percentage and clamped to 0..100: level 45 with scale 50
            // gives 90. A missing level or a non-positive scale gives -1.
            int pct = (level >= 0 && scale > 0)
                ? Math.max(0, Math.min(100, level * 100 / scale))
                : -1;
            // A full battery on the charger also counts as charging.
            boolean charging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                             || status == BatteryManager.BATTERY_STATUS_FULL);

            // ── Push to native ────────────────────────────────────────────────────
            if (sNativeBridgeLoaded) {
                try {
                    nativeSetBatteryTelemetry(tempTenth, pct, charging ? 1 : 0);
                } catch (Throwable ignored) {}
            }

            // ── Also write last-known temp to private file when diagnostics are enabled ──
            if (tempTenth > 0 && isDiagnosticsOptInEnabled(this)) {
                File base = getExternalFilesDir(null);
                if (base != null) {
                    File f = new File(base, "battery_temp_tenths.txt");
                    try (FileOutputStream fos = new FileOutputStream(f, false)) {
                        fos.write(String.valueOf(tempTenth).getBytes(StandardCharsets.UTF_8));
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Discards the incoming cmdLine and returns an empty string, so the Unity player gets no
     * command-line arguments from here.
     */
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return "";
    }

    /**
     * Push battery telemetry to the native C++ engine via JNI.
     */
    private static native void nativeSetBatteryTelemetry(int tempTenth, int pct, int charging);

    /**
     * Receives the merged state built in pushMergedGamepadState; activeDeviceId is -1 with all
     * zeros when no pad is connected.
     */
    private static native void nativeSetGamepadState(
        int activeDeviceId,
        int mask,
        float lx, float ly, float rx, float ry, float lt, float rt,
        float hatX, float hatY
    );

    /**
     * Called only when the count or active id changes; (0, -1, 0, 0, "") means no pads.
     */
    private static native void nativeSetGamepadConnection(
        int connectedCount,
        int activeDeviceId,
        int vendorId,
        int productId,
        String gamepadName
    );

    // Sets the target frame rate (clamped to 30–240) and re-applies the display mode
    public void setTargetRefreshRate(int hz) {
        // Clamps to 30–240: 20 becomes 30, 300 becomes 240, and 90 stays 90. It applies at once on
        // the UI thread and again after 250 ms on the main handler; removing the previous reapply
        // first keeps only one pending.
        mTargetFrameRate = Math.max(30, Math.min(240, hz));
        runOnUiThread(new Runnable() {
            @Override
            public void run() { applyWindowRefreshRate(); }
        });
        // Re-apply shortly afterwards.
        mMainHandler.removeCallbacks(mRefreshRateReapplyRunnable);
        mMainHandler.postDelayed(mRefreshRateReapplyRunnable, 250);
    }

    /**
     * Reads the current display mode on API 23+ and caches it rounded (59.94 becomes 60). Below
     * 23, or on any failure, the last cached value is returned, which starts at 60.
     */
    public int getActiveDisplayRefreshHz() {
        try {
            WindowManager wm = getWindowManager();
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                if (display != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Display.Mode mode = display.getMode();
                    if (mode != null && mode.getRefreshRate() > 0f) {
                        mActiveDisplayRefreshHz = Math.round(mode.getRefreshRate());
                        return mActiveDisplayRefreshHz;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return mActiveDisplayRefreshHz;
    }

    /**
     * Walks the view tree depth-first and calls the reflected Surface.setFrameRate(float, int) on
     * every SurfaceView whose surface is currently valid, with the default compatibility. A failure
     * on one surface is swallowed and the walk goes on.
     */
    private void applySurfaceFrameRateRecursive(View view, Method setFrameRate, float fps) {
        if (view == null || setFrameRate == null) return;

        if (view instanceof SurfaceView) {
            try {
                Surface surface = ((SurfaceView) view).getHolder() != null
                    ? ((SurfaceView) view).getHolder().getSurface()
                    : null;
                if (surface != null && surface.isValid()) {
                    setFrameRate.invoke(surface, fps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                }
            } catch (Throwable ignored) {}
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applySurfaceFrameRateRecursive(group.getChildAt(i), setFrameRate, fps);
            }
        }
    }

    // Picks the display mode closest to 60/120 Hz at the current resolution and,
    // on API 30+, requests the target frame rate on every SurfaceView.
    private void applyWindowRefreshRate() {
        // Chooses the display mode by aiming at 120 Hz when the target is at least 120 and at 60
        // Hz otherwise, so a target of 90 selects the mode nearest 60. Only modes with the current
        // physical resolution are considered, and ties keep the current or earlier mode because
        // the comparison is strict. For example, modes 60/90/120 with target 144 pick 120.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowManager wm = getWindowManager();
                Display display = wm != null ? wm.getDefaultDisplay() : null;
                if (display != null) {
                    Display.Mode current = display.getMode();
                    if (current != null) {
                        mActiveDisplayRefreshHz = Math.round(current.getRefreshRate());
                        Display.Mode[] modes = display.getSupportedModes();
                        float desired = (mTargetFrameRate >= 120) ? 120f : 60f;
                        Display.Mode best = current;
                        float bestDiff = Math.abs(current.getRefreshRate() - desired);
                        if (modes != null) {
                            for (int i = 0; i < modes.length; i++) {
                                Display.Mode m = modes[i];
                                if (m == null) continue;
                                if (m.getPhysicalWidth() != current.getPhysicalWidth() ||
                                    m.getPhysicalHeight() != current.getPhysicalHeight()) {
                                    continue;
                                }
                                float diff = Math.abs(m.getRefreshRate() - desired);
                                if (diff < bestDiff) {
                                    best = m;
                                    bestDiff = diff;
                                }
                            }
                        }

                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        // Window attributes are written only when the preferred mode id differs or
                        // the rate differs by more than 0.05 Hz, which avoids a layout update on
                        // every focus change.
                        if (lp != null &&
                            (lp.preferredDisplayModeId != best.getModeId() ||
                             Math.abs(lp.preferredRefreshRate - best.getRefreshRate()) > 0.05f)) {
                            lp.preferredDisplayModeId = best.getModeId();
                            lp.preferredRefreshRate = best.getRefreshRate();
                            getWindow().setAttributes(lp);
                        }
                    }
                }
            }

            // Traversa a hierarquia de views da Unity para chamar Surface.setFrameRate nas SurfaceViews
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow() != null) {
                // On API 30+ the exact target (e.g. 90) is passed to each surface as a frame-rate
                // hint, separately from the 60/120 mode choice above. The method is looked up by
                // reflection, and any failure is caught by the outer handler.
                Method setFrameRate = Surface.class.getMethod(
                    "setFrameRate", float.class, int.class);
                applySurfaceFrameRateRecursive(
                    getWindow().getDecorView(), setFrameRate, mTargetFrameRate);
            }
        } catch (Throwable ignored) {}
    }
}
