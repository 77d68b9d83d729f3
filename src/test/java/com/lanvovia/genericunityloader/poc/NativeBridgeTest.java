/*
 * Checks what the player activity passes to its native bridge for gamepads and battery by reading
 * each bridge call back as logged text. Tests register shadow input devices with addDevice and
 * feed key and motion events through the activity's dispatch methods. They then compare the last
 * nativeSetGamepadState, nativeSetGamepadConnection or nativeSetBatteryTelemetry line with the
 * expected text. Battery values come from sticky broadcasts, and the main looper is advanced to
 * reach timed samples.
 */
package com.lanvovia.genericunityloader.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.BatteryManager;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * The sources every pad here reports; onlyRealControllersCount adds touchscreen or uses
     * keyboard alone to show which devices are refused.
     */
    private static final int PAD_SOURCES = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    /**
     * The connection logged with no pad attached: count 0, id -1, zero vendor and product, empty
     * name.
     */
    private static final String NO_PAD = "nativeSetGamepadConnection(0, -1, 0, 0, \"\")";

    /**
     * Each native call is one logged line, so the list keeps call order and its size counts the
     * calls made so far.
     */
    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("generic_unity_parser")) calls.add(item.msg);
        return calls;
    }

    /**
     * Keeps overwriting found so the latest match wins; returns null when none has been logged.
     */
    private static String last(String method) {
        String found = null;
        for (String call : calls()) if (call.startsWith(method)) found = call;
        return found;
    }

    private static String state(int id, int mask, String axes) {
        return "nativeSetGamepadState(" + id + ", " + mask + ", " + axes + ")";
    }

    private static final String CENTRED = "0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000, 0.000";

    /**
     * The name has surrounding spaces, and the product is 0x2e0 plus the id, so pad 5 reports 1118
     * and 741 with a trimmed name. The device and the keys it claims are registered on the shadow
     * InputManager, then the activity's callback is called directly.
     */
    private static void addDevice(CleanRoomUnityPlayerActivity activity, int id, int sources, int... keys) {
        InputManager inputManager = activity.getSystemService(InputManager.class);
        InputDevice device = InputDeviceBuilder.newBuilder().setId(id).setName(" Pad " + id + " ")
            .setVendorId(0x45e).setProductId(0x2e0 + id).setSources(sources)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.02f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.02f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
            .build();
        shadowOf(inputManager).addInputDevice(device);
        shadowOf(inputManager).addInputDeviceKeys(id, keys);
        activity.onInputDeviceAdded(id);
    }

    private static void addPad(CleanRoomUnityPlayerActivity activity, int id) {
        addDevice(activity, id, PAD_SOURCES, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START);
    }

    /**
     * Returns whether the activity consumed the event, which the tests read as whether it took the
     * key as pad input.
     */
    private static boolean key(CleanRoomUnityPlayerActivity activity, int deviceId, int action, int keyCode) {
        return activity.dispatchKeyEvent(fromDevice(new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD)));
    }

    private static void press(CleanRoomUnityPlayerActivity activity, int deviceId, int... keyCodes) {
        for (int keyCode : keyCodes) assertTrue(key(activity, deviceId, KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Arguments come in pairs of axis id and value, the id carried as a float and cast back.
     */
    private static void move(CleanRoomUnityPlayerActivity activity, int deviceId, float... axisValues) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axisValues.length; i += 2) coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        assertTrue(activity.dispatchGenericMotionEvent(fromDevice(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[]{pointer}, new MotionEvent.PointerCoords[]{coords},
            0, 0, 1f, 1f, deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0))));
    }

    /** Robolectric's events carry no device of their own; the system's carry the sender's. */
    private static <T extends InputEvent> T fromDevice(T event) {
        shadowOf(event).setDevice(InputDevice.getDevice(event.getDeviceId()));
        return event;
    }

    @Test
    public void padButtonsAndConnectionReachNative() {
        CleanRoomUnityPlayerActivity activity = CleanRoomUnityPlayerActivityTest.launch();
        assertEquals(NO_PAD, last("nativeSetGamepadConnection"));
        assertEquals(state(-1, 0, CENTRED), last("nativeSetGamepadState"));

        addPad(activity, 5);
        // Count 1, id 5; 0x45e is 1118 and 0x2e0 + 5 is 741.
        assertEquals("nativeSetGamepadConnection(1, 5, 1118, 741, \"Pad 5\")", last("nativeSetGamepadConnection"));
        press(activity, 5, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_START);
        // A is bit 0 and START is bit 10: 1 + 1024 = 1025, and releasing A leaves 1024.
        assertEquals(state(5, 1025, CENTRED), last("nativeSetGamepadState"));
        assertTrue(key(activity, 5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(state(5, 1024, CENTRED), last("nativeSetGamepadState"));
    }

    @Test
    public void padsMergeButtonsLargestAxesAndHighestTriggers() {
        CleanRoomUnityPlayerActivity activity = CleanRoomUnityPlayerActivityTest.launch();
        addPad(activity, 5);
        addPad(activity, 6);
        press(activity, 5, KeyEvent.KEYCODE_BUTTON_A);
        move(activity, 5, MotionEvent.AXIS_X, -0.7f, MotionEvent.AXIS_LTRIGGER, 0.2f, MotionEvent.AXIS_HAT_X, 1f);
        press(activity, 6, KeyEvent.KEYCODE_BUTTON_B);
        // Merged: mask 3 from A and B; X keeps the larger -0.7, shown as -0.659; the left trigger
        // takes BRAKE 0.6 over LTRIGGER 0.2; GAS 1.5 shows as 1.000. Count 2 and id 6 name pad 6.
        move(activity, 6, MotionEvent.AXIS_X, 0.3f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_BRAKE, 0.6f,
            MotionEvent.AXIS_GAS, 1.5f, MotionEvent.AXIS_HAT_Y, 0.2f);
        assertEquals(state(6, 3, "-0.659, 0.451, 0.000, 0.000, 0.600, 1.000, 1.000, 0.000"), last("nativeSetGamepadState"));
        assertEquals("nativeSetGamepadConnection(2, 6, 1118, 742, \"Pad 6\")", last("nativeSetGamepadConnection"));
    }

    @Test
    public void sticksHaveDeadzonesAndUpIsPositive() {
        CleanRoomUnityPlayerActivity activity = CleanRoomUnityPlayerActivityTest.launch();
        addPad(activity, 5);
        move(activity, 5, MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Y, -0.5f, MotionEvent.AXIS_RX, 0.1f, MotionEvent.AXIS_RY, 0.5f);
        // X 0.05 drops to 0, and Y -0.5 becomes +0.432 because up reads positive; the right
        // stick's 0.1 and 0.5 come out as 0.087 and -0.434.
        assertEquals(state(5, 0, "0.000, 0.432, 0.087, -0.434, 0.000, 0.000, 0.000, 0.000"), last("nativeSetGamepadState"));
        move(activity, 5, MotionEvent.AXIS_X, 0.09f, MotionEvent.AXIS_Y, 0.05f, MotionEvent.AXIS_LTRIGGER, 0.04f);
        // Small values on X, Y and the left trigger all read as zero.
        assertEquals(state(5, 0, CENTRED), last("nativeSetGamepadState"));
    }

    @Test
    public void onlyRealControllersCount() {
        CleanRoomUnityPlayerActivity activity = CleanRoomUnityPlayerActivityTest.launch();
        // Refused in turn: a pad without A or B, one that is also a touchscreen, one with a
        // negative id, and a keyboard.
        addDevice(activity, 7, PAD_SOURCES, KeyEvent.KEYCODE_BUTTON_START);
        addDevice(activity, 8, PAD_SOURCES | InputDevice.SOURCE_TOUCHSCREEN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        addDevice(activity, -1, PAD_SOURCES, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        addDevice(activity, 9, InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
        // Counted after the adds, so the check covers only the key press, which must go unconsumed
        // and log nothing.
        int pushed = calls().size();
        assertFalse(key(activity, 7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        assertEquals(pushed, calls().size());
        assertEquals(NO_PAD, last("nativeSetGamepadConnection"));
    }

    @Test
    public void backIsSelectOnlyOnPadsWithoutSelectAndSystemKeysPassThrough() {
        CleanRoomUnityPlayerActivity activity = CleanRoomUnityPlayerActivityTest.launch();
        addPad(activity, 5);
        addDevice(activity, 6, PAD_SOURCES, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_SELECT);
        // Pad 5 has no SELECT key, so BACK acts as select and sets bit 11, 2048.
        press(activity, 5, KeyEvent.KEYCODE_BACK);
        assertEquals(state(5, 2048, CENTRED), last("nativeSetGamepadState"));

        // Pad 6 has SELECT, so its BACK is left alone; volume and letter keys from either pad make
        // no call.
        int pushed = calls().size();
        for (int keyCode : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_A}) {
            key(activity, 6, KeyEvent.ACTION_DOWN, keyCode);
        }
        key(activity, 5, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(pushed, calls().size());
    }

    @Test
    public void focusLossPauseAndRemovalReleaseThePad() {
        ActivityController<CleanRoomUnityPlayerActivity> controller = CleanRoomUnityPlayerActivityTest.start(null);
        CleanRoomUnityPlayerActivity activity = controller.get();
        addPad(activity, 5);
        press(activity, 5, KeyEvent.KEYCODE_BUTTON_A);
        // Losing focus clears held buttons and centres the axes but keeps id 5; pause does the
        // same after a stick move.
        controller.windowFocusChanged(false);
        assertEquals(state(5, 0, CENTRED), last("nativeSetGamepadState"));
        move(activity, 5, MotionEvent.AXIS_X, 1f);
        controller.pause();
        assertEquals(state(5, 0, CENTRED), last("nativeSetGamepadState"));

        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(5);
        activity.onInputDeviceRemoved(5);
        assertEquals(NO_PAD, last("nativeSetGamepadConnection"));
        assertEquals(state(-1, 0, CENTRED), last("nativeSetGamepadState"));
    }

    /**
     * Posts sticky battery data with temperature 312 and scale 50; a negative level leaves
     * EXTRA_LEVEL out.
     */
    private static void battery(int level, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, status);
        if (level >= 0) battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    @Test
    public void batteryIsSampledAtLaunchThenEveryFiveSecondsUntilPause() {
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        ActivityController<CleanRoomUnityPlayerActivity> controller = CleanRoomUnityPlayerActivityTest.start(null);
        // 45 of 50 is 90 percent, and charging gives 1.
        assertEquals("nativeSetBatteryTelemetry(312, 90, 1)", last("nativeSetBatteryTelemetry"));

        battery(-1, BatteryManager.BATTERY_STATUS_FULL);
        // A missing level gives -1, and FULL still gives 1, seen after five seconds on the main
        // looper.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("nativeSetBatteryTelemetry(312, -1, 1)", last("nativeSetBatteryTelemetry"));

        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // After pause, ten seconds bring no sample; resume samples at once: 60 of 50 is 120
        // percent, held to 100, and discharging gives 0.
        controller.pause();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("nativeSetBatteryTelemetry(312, -1, 1)", last("nativeSetBatteryTelemetry"));
        controller.resume();
        assertEquals("nativeSetBatteryTelemetry(312, 100, 0)", last("nativeSetBatteryTelemetry"));
    }

    @Test
    public void batteryTemperatureIsWrittenOnlyWithTheDiagnosticsMarker() throws Exception {
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING);
        Context context = RuntimeEnvironment.getApplication();
        // The file appears only when the marker file exists at launch, and then holds the raw 312.
        File temperature = new File(context.getExternalFilesDir(null), "battery_temp_tenths.txt");
        CleanRoomUnityPlayerActivityTest.launch();
        assertFalse(temperature.exists());

        assertTrue(new File(context.getExternalFilesDir(null), "rushfuture_enable_diagnostics.txt").createNewFile());
        CleanRoomUnityPlayerActivityTest.launch();
        assertEquals("312", new String(Files.readAllBytes(temperature.toPath())));
    }
}
