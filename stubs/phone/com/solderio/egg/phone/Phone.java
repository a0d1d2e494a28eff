/*
 * Keeps its own back stack of Screens and a map of running services keyed by class name, and after
 * each script command drain() repeatedly turns the starts, stops and finishes that Robolectric
 * recorded into lifecycle calls until a pass changes nothing; its launch rules are fewer than
 * Android's, as the comments below note.
 */
package com.solderio.egg.phone;

/*
 * Stand-in for the phone: runs the app under Robolectric as a phone would. It starts the server
 * stand-in and the thermometer stand-in, points RetrofitClient at the server, opens the launcher,
 * opens each activity that the app starts, creates and stops each service that it starts and
 * stops (reporting them as running to ActivityManager), and lets background threads and the main
 * looper run. It follows the script named by -Dscript, a command a line (see README.md).
 * Run: mvn -q test -Dtest=Phone -Dscript=FILE
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.app.Notification;
import android.app.Service;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.solderio.egg.network.RetrofitClient;
import com.solderio.egg.server.EggServer;
import com.solderio.egg.utils.MusicAlert;
import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a common phone's 1080x1920 pixels; tests keep their own screen
public class Phone {
    /** An open activity, and who waits for its result. */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Screen requester;
        int requestCode = -1;
        boolean resumed = true;

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private Application app;
    private ShadowApplication shadowApp;
    public EggServer server;
    public Thermometer thermometer;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        boot();
        try {
            String script = System.getProperty("script");
            if (script == null || script.isEmpty()) {
                System.out.print(screen());
                return;
            }
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    act(line);
                } catch (RuntimeException e) {
                    System.out.println("!! " + e);
                }
            }
        } finally {
            shutdown();
        }
    }

    /** Starts the stand-ins, points the app at the server and opens the launcher. */
    public void boot() throws Exception {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null); // a new process: no receivers left from an earlier run in this JVM
        server = new EggServer(Paths.get("stubs/server/seed.json"));
        server.start(0);
        System.setProperty("egg.server", server.url());
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        thermometer = Thermometer.install(app);
        // Every media source is reported as 600000 ms long and ready with no preparation delay,
        // whatever the file; a phone would take the length from the file itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(launch);
        settle(300);
    }

    /** Closes every screen and service, ends the app's sound and stops the server. */
    public void shutdown() {
        while (!stack.isEmpty()) {
            close(stack.get(stack.size() - 1));
        }
        for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
            c.destroy();
        }
        services.clear();
        MusicAlert.getInstance().stopMusic(); // the process ends, and the sound it plays with it
        server.stop();
    }

    /** The activity on top. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Runs one script command, then lets the phone settle. */
    public void act(String line) throws Exception {
        execute(line.trim().split("\\s+", 3));
    }

    private void execute(String[] w) throws Exception {
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "type":
                ((EditText) find(arg)).setText(rest);
                break;
            case "click":
                click(find(w.length > 2 ? arg + " " + rest : arg));
                break;
            case "check":
            case "uncheck":
                CompoundButton box = (CompoundButton) find(w.length > 2 ? arg + " " + rest : arg);
                if (box.isChecked() != w[0].equals("check")) {
                    box.performClick();
                }
                break;
            case "slide":
                View slid = find(arg);
                if (slid instanceof SeekArc) {
                    String[] range = rest.split("\\s+");
                    slide((SeekArc) slid, Float.parseFloat(range[0]), Float.parseFloat(range[1]));
                } else {
                    slide(slid, Integer.parseInt(rest));
                }
                break;
            case "sms":
                ((EditText) find(arg)).setText(server.newestCode());
                break;
            case "photo":
                File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
                pictures.mkdirs();
                Files.copy(Paths.get(arg), new File(pictures, Paths.get(arg).getFileName().toString()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                break;
            case "choose":
                choose(w.length > 2 ? new String[] {arg, rest} : new String[] {arg});
                break;
            case "back":
                back();
                break;
            case "wait":
                settle((long) (Double.parseDouble(arg) * 1000));
                return;
            case "thermo":
                thermo(arg, rest);
                break;
            case "lock":
            case "unlock":
                shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                        .setinRestrictedInputMode(w[0].equals("lock"));
                shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                        .setKeyguardLocked(w[0].equals("lock"));
                break;
            case "screen":
                System.out.print(screen());
                break;
            case "screenshot":
                screenshot(arg);
                break;
            case "server":
                System.out.println(server.state());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
        settle(300);
    }

    // ------------------------------------------------------------------ the phone's part

    /** Runs the main looper and background work for at least ms, and on while a request is open. */
    public void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        long limit = end + 10000;
        do {
            drain();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end
                || (requestsOpen() && System.currentTimeMillis() < limit));
        drain();
    }

    private boolean requestsOpen() {
        OkHttpClient client = (OkHttpClient) RetrofitClient.getInstance().callFactory();
        return client.dispatcher().runningCallsCount() > 0;
    }

    /** Does what the system would do with the activities and services that the app started. */
    private void drain() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                    changed = true;
                }
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                changed = true;
            }
            for (Intent started : startedActivities()) {
                open(started);
                changed = true;
            }
            for (Screen s : new ArrayList<>(stack)) {
                if (s.activity().isFinishing()) {
                    close(s);
                    changed = true;
                }
            }
            if (!stack.isEmpty()) {
                Screen top = stack.get(stack.size() - 1);
                if (!top.resumed) {
                    top.controller.restart().start().resume().visible();
                    top.resumed = true;
                    changed = true;
                }
            }
            reportServices();
        }
    }

    /** The activities started since the last look, oldest first (Robolectric hands them back newest first). */
    private List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            intents.add(0, intent);
        }
        return intents;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = services.get(name);
        try {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
                // The binder is set up only when a service is first started here, so a service
                // that is bound but never started is not created, as Android's BIND_AUTO_CREATE
                // would create it.
                shadowApp.setComponentNameAndServiceForBindService(intent.getComponent(), c.get().onBind(intent));
            }
            // The start id passed is the number of running services, not a count of starts of this
            // service as Android gives, so a second start of the same service can get an id it
            // already had.
            c.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reportServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        ShadowActivity.IntentForResult forResult = top == null ? null
                : shadowOf(top.activity()).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadowOf(top.activity()).getNextStartedActivityForResult();
        } else {
            forResult = null;
        }
        // Any CLEAR_TASK flag empties the whole stack here, while Android honours it only together
        // with FLAG_ACTIVITY_NEW_TASK.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(stack.size() - 1));
            }
            top = null;
        }
        String name = intent.getComponent().getClassName();
        // Only the singleTop launch mode or FLAG_ACTIVITY_SINGLE_TOP reuses the top activity;
        // singleTask, singleInstance and FLAG_ACTIVITY_CLEAR_TOP are not honoured, so such a start
        // stacks a new screen.
        if (top != null && top.activity().getClass().getName().equals(name) && singleTop(intent)) {
            top.controller.newIntent(intent);
            return;
        }
        if (top != null && top.resumed) {
            top.controller.pause();
        }
        Screen screen = new Screen();
        try {
            screen.controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (top != null && top.resumed) {
            top.controller.stop();
            top.resumed = false;
        }
        if (forResult != null) {
            screen.requester = top;
            screen.requestCode = forResult.requestCode;
        }
        stack.add(screen);
    }

    private boolean singleTop(Intent intent) {
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private void close(Screen s) {
        boolean wasTop = stack.indexOf(s) == stack.size() - 1;
        stack.remove(s);
        if (s.resumed) {
            s.controller.pause();
        }
        // The result reaches the requester only when the closing screen was on top, and it arrives
        // while the requester is still stopped: drain restarts the requester later, whereas
        // Android delivers it after onStart, just before onResume.
        if (wasTop && s.requester != null && stack.contains(s.requester)) {
            ShadowActivity done = shadowOf(s.activity());
            shadowOf(s.requester.activity()).callOnActivityResult(s.requestCode, done.getResultCode(), done.getResultIntent());
        }
        if (s.resumed) {
            s.controller.stop();
        }
        s.controller.destroy();
    }

    // ------------------------------------------------------------------ what a person does

    /** The windows a person sees, the top one first: dialogs and popups over the top activity. */
    private List<View> windows() {
        List<View> hidden = new ArrayList<>();
        for (int i = 0; i < stack.size() - 1; i++) {
            hidden.add(stack.get(i).activity().getWindow().getDecorView());
        }
        List<View> result = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.isShown() && !hidden.contains(root)) {
                result.add(0, root);
            }
        }
        return result;
    }

    /** A shown view by its id name, or else by its text, in the top window that has it. */
    private View find(String key) {
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        for (View root : windows()) {
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null || !v.isShown()) {
                v = byText(root, key);
            }
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + key + " on the screen");
    }

    /** A shown view with that text, a clickable one before others. */
    private View byText(View root, String text) {
        List<View> found = new ArrayList<>();
        withText(root, text, found);
        for (View v : found) {
            if (v.isClickable()) {
                return v;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private void withText(View v, String text, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && Arrays.asList(((TextView) v).getText().toString().split("\n")).contains(text)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                withText(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    private void click(View v) {
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (!v.isClickable() || v == row) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return;
                }
                break;
            }
        }
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** Drags a bar's thumb from where it is to the value, with touch events, as a finger would. */
    private void slide(View v, int value) throws Exception {
        SeekBar bar = v instanceof SeekBar ? (SeekBar) v : (SeekBar) v.getClass().getField("seekbar").get(v);
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() / 2f;
        float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
        float to = bar.getPaddingLeft() + width * value / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        touch(bar, t, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 10; i++) {
            touch(bar, t, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
        }
        touch(bar, t, MotionEvent.ACTION_UP, to, y);
    }

    /** Drags the arc's min and max thumbs to those values, the one in the way first, as a finger would. */
    private void slide(SeekArc arc, float min, float max) throws Exception {
        float lowest = arcField(arc, "min");
        float sweep = arcField(arc, "SWEEP") / (arcField(arc, "max") - lowest);
        float toMin = (min - lowest) * sweep;
        float toMax = (max - lowest) * sweep;
        if (toMin > arcField(arc, "maxAngle")) {
            drag(arc, arcField(arc, "maxAngle"), toMax);
            drag(arc, arcField(arc, "minAngle"), toMin);
        } else {
            drag(arc, arcField(arc, "minAngle"), toMin);
            drag(arc, arcField(arc, "maxAngle"), toMax);
        }
    }

    private float arcField(SeekArc arc, String name) throws Exception {
        Field f = SeekArc.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(arc);
    }

    /** Touches the arc at one angle (degrees from its start) and moves along it to another. */
    private void drag(SeekArc arc, float from, float to) throws Exception {
        float start = arcField(arc, "START");
        float cx = (arc.getWidth() + arc.getPaddingLeft() - arc.getPaddingRight()) / 2f;
        float cy = (arc.getHeight() + arc.getPaddingTop() - arc.getPaddingBottom()) / 2f;
        float r = Math.min(arc.getWidth() - arc.getPaddingLeft() - arc.getPaddingRight(),
                arc.getHeight() - arc.getPaddingTop() - arc.getPaddingBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            double a = Math.toRadians(start + from + (to - from) * Math.min(i, 10) / 10);
            touch(arc, t, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    cx + r * (float) Math.cos(a), cy + r * (float) Math.sin(a));
        }
    }

    private void touch(View v, long downTime, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Sets the wheels or the date of the open picker, top window first. */
    private void choose(String[] values) {
        for (View root : windows()) {
            List<View> wheels = new ArrayList<>();
            collect(root, wheels);
            if (wheels.isEmpty()) {
                continue;
            }
            if (wheels.get(0) instanceof DatePicker) {
                String[] d = values[0].split("-");
                ((DatePicker) wheels.get(0)).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
                return;
            }
            for (int i = 0; i < values.length && i < wheels.size(); i++) {
                NumberPicker wheel = (NumberPicker) wheels.get(i);
                String[] shown = wheel.getDisplayedValues();
                int index = shown == null ? -1 : Arrays.asList(shown).indexOf(values[i]);
                wheel.setValue(index >= 0 ? wheel.getMinValue() + index : Integer.parseInt(values[i]));
            }
            return;
        }
        throw new IllegalArgumentException("no picker is open");
    }

    private void collect(View v, List<View> wheels) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof DatePicker || v instanceof NumberPicker) {
            wheels.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), wheels);
            }
        }
    }

    private void back() {
        View top = windows().get(0);
        if (!stack.isEmpty() && top == stack.get(stack.size() - 1).activity().getWindow().getDecorView()) {
            // onBackPressed is called directly, so the activity's own onKeyDown and
            // dispatchKeyEvent handling of the back key is skipped, unlike a back press on a
            // phone.
            stack.get(stack.size() - 1).activity().onBackPressed();
        } else {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private void thermo(String what, String value) {
        switch (what) {
            case "temperature":
                thermometer.setTemperature(Double.parseDouble(value));
                break;
            case "posture":
                thermometer.setPosture(Integer.parseInt(value));
                break;
            case "battery":
                thermometer.setBattery(Integer.parseInt(value));
                break;
            case "off":
                thermometer.switchOff();
                break;
            case "on":
                thermometer.switchOn();
                break;
            default:
                throw new IllegalArgumentException("thermo temperature|posture|battery|off|on");
        }
    }

    // ------------------------------------------------------------------ what a person sees

    /** What a person sees: the top window's texts, new toasts, notifications, vibration and sound. */
    public String screen() throws Exception {
        StringBuilder out = new StringBuilder();
        String top = stack.isEmpty() ? "-" : stack.get(stack.size() - 1).activity().getClass().getSimpleName();
        List<View> windows = windows();
        boolean over = !stack.isEmpty() && !windows.isEmpty()
                && windows.get(0) != stack.get(stack.size() - 1).activity().getWindow().getDecorView();
        out.append("=== ").append(top).append(over ? " (对话框/弹窗)" : "").append(" ===\n");
        if (!windows.isEmpty()) {
            texts(windows.get(0), out);
        }
        List<Toast> toasts = shadowApp.getShownToasts();
        for (int i = toastsShown; i < toasts.size(); i++) {
            Object shadow = Shadow.extract(toasts.get(i));
            Field text = shadow.getClass().getDeclaredField("text");
            text.setAccessible(true);
            out.append("[toast] ").append(text.get(shadow)).append('\n');
        }
        toastsShown = toasts.size();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            Notification notification = n.getNotification();
            out.append("[notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(": ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        boolean vibrating = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
        out.append("[phone] vibrating: ").append(vibrating ? "yes" : "no")
                .append(", sounding: ").append(sounding() ? "yes" : "no")
                .append(", thermometer: ").append(thermometer.isOn() ? (thermometer.isConnected() ? "connected" : "on") : "off")
                .append('\n');
        return out.toString();
    }

    private boolean sounding() throws IllegalAccessException {
        for (Field f : MusicAlert.class.getDeclaredFields()) {
            if (f.getType() == MediaPlayer.class) {
                f.setAccessible(true);
                MediaPlayer player = (MediaPlayer) f.get(MusicAlert.getInstance());
                return player != null && player.isPlaying();
            }
        }
        return false;
    }

    private void texts(View v, StringBuilder out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof CompoundButton) {
            out.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof EditText) {
            out.append("[").append(name(v)).append(": ").append(((EditText) v).getText()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof SeekBar) {
            out.append("[").append(name(v)).append(" ").append(((SeekBar) v).getProgress()).append("/").append(((SeekBar) v).getMax()).append("]\n");
        } else if (v instanceof LineChart) {
            ILineDataSet set = ((LineChart) v).getData() == null ? null : ((LineChart) v).getData().getDataSetByIndex(0);
            int n = set == null ? 0 : set.getEntryCount();
            out.append("[chart ").append(n).append(n == 0 ? "" : ", newest " + set.getEntryForIndex(n - 1).getY()).append("]\n");
        } else if (v instanceof NumberPicker) {
            NumberPicker p = (NumberPicker) v;
            String[] shown = p.getDisplayedValues();
            out.append("[wheel ").append(shown == null ? String.valueOf(p.getValue()) : shown[p.getValue() - p.getMinValue()]).append("]\n");
            return;
        } else if (v instanceof DatePicker) {
            DatePicker d = (DatePicker) v;
            out.append("[date ").append(d.getYear()).append('-').append(d.getMonth() + 1).append('-').append(d.getDayOfMonth()).append("]\n");
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private String name(View v) {
        return v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
    }

    /** Draws the shown windows, bottom first, into one PNG. */
    private void screenshot(String path) throws Exception {
        List<View> windows = windows();
        View base = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            canvas.save();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            Rect at = new Rect(); // where the window manager puts it: popups at their gravity, dialogs centred
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, w.getWidth(), w.getHeight(),
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
            canvas.translate(at.left, at.top);
            // Only the windows' views are drawn, so the dimming behind a dialog and the system
            // bars, which Android adds outside the app's views, do not appear in the picture.
            w.draw(canvas);
            canvas.restore();
        }
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + file.getAbsolutePath());
    }
}
