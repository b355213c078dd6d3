package com.melrofen.fmount;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrofen.fmount.folderpairs.FolderPairFragment;
import com.melrofen.fmount.receivers.BootReceiver;
import com.melrofen.fmount.utils.MountUtils;
import com.melrofen.fmount.utils.SystemHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app's static state, folders, waiting, the system's part. */
public final class TestSupport {
    private static final List<String> mounted = new ArrayList<>();

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the static state one test leaves in the app's classes; storage is mounted and granted. */
    public static void reset() throws Exception {
        FolderpairActivity.showDebugMenu = false;
        FolderpairActivity.copyInProgress = false;
        FolderpairActivity.filesPath = null;
        BootReceiver.shutdownStarted = false;
        setStatic(FolderPairFragment.class, "rootCheckPending", true);
        setStatic(MountUtils.class, "mountCommand", null);
        setStatic(MountUtils.class, "umountCommand", null);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A folder (made with its parents) holding the named files. */
    public static String folder(File parent, String path, String... files) throws IOException {
        File dir = new File(parent, path);
        assertTrue(dir.isDirectory() || dir.mkdirs());
        for (String name : files) {
            try (FileWriter writer = new FileWriter(new File(dir, name))) {
                writer.write(name);
            }
        }
        return dir.getAbsolutePath();
    }

    /** Remembers a source so that the test's end unmounts it. */
    public static String source(String path) {
        mounted.add(path);
        return path;
    }

    public static void unmountAll() {
        for (String path : mounted) {
            SystemHelper.runAsRoot("while umount '" + path + "' 2>/dev/null; do :; done");
        }
        mounted.clear();
    }

    public static int mountCount(String path) {
        int count = 0;
        for (String line : SystemHelper.runCommands(false, "cat /proc/mounts")) {
            if (line.split(" ")[1].equals(path.replace(" ", "\\040"))) {
                count++;
            }
        }
        return count;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (without moving its clock) until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void later(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The drawable the root check dialog showed in the last startApp(). */
    public static int rootCheckImage;

    /** Launches the app as a launcher would and waits until the root check is done and the list shows. */
    public static FolderpairActivity startApp() throws Exception {
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().visible().get();
        DialogFragment check = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_root_checker");
        ImageView image = (ImageView) check.getDialog().findViewById(R.id.root_img);
        waitFor(() -> image.getDrawable() != null);
        rootCheckImage = shadowOf(image.getDrawable()).getCreatedFromResId();
        later(Duration.ofMillis(1100));
        return activity;
    }

    public static ListView pairList(FolderpairActivity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    /** The dialog shown last, of the support library's kind. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    public static String message(Dialog dialog) {
        TextView view = (TextView) dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** The system's part for a started IntentService: creates it and hands it the intent. */
    public static void runService(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
    }

    public static Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * The system's part for a broadcast: hands it to each receiver the manifest declares for it
     * (Robolectric's own sendBroadcast drops intents with data before manifest receivers).
     */
    public static void broadcast(Intent intent) {
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(intent)) {
            receiver.onReceive(app(), intent);
        }
        idle();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Takes the next alarm off the schedule and returns when it would go off. */
    public static long fireNextAlarmTime() {
        return alarms().getNextScheduledAlarm().triggerAtTime;
    }

    /** The system's part for an alarm: takes the next one and broadcasts its intent. */
    public static Intent fireNextAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Intent sent = new Intent(intent);
        broadcast(intent);
        return sent;
    }
}
