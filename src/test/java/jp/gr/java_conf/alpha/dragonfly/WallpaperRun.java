/*
 * Builds a Host for each wallpaper. The Host constructor wires a Bitmap-backed Surface into the
 * engine's holder and delivers the create, surface-created and surface-changed callbacks. Once the
 * engine is shown, run() steps the main looper one scheduled task at a time and counts the frames
 * posted. openSettings finds the settings activity through the installed service's meta-data, and
 * click drives preference rows and list dialogs through the real ListView, idling the looper after
 * each step. The run test chains these together: it applies optional qualifiers and settings
 * first, then saves frames as PNG files with an optional tap halfway through.
 */
package jp.gr.java_conf.alpha.dragonfly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's wallpaper host: it binds the service, asks it for an engine, gives the
 * engine a surface over a Bitmap the size of the display, shows and hides it, hands it touches, and
 * opens the settings screen that the wallpaper's meta-data names, as the picker's Settings button
 * does. The drawing is the app's own loop. Its name is outside surefire's default patterns, so it
 * runs only when asked for:
 *
 * mvn -q test -Dtest=WallpaperRun [-Dqualifiers=land] [-Dsettings=key,key=value,...] [-Dframes=20] [-Dtap=X,Y]
 *
 * Frames and the settings screen are saved under target/run. The tests use its Host and its
 * settings helpers for the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRun {

    /** One wallpaper as the host holds it: the service, its engine and the surface it draws on. */
    static class Host {
        final ServiceController<DragonflyWallpaperService> service;
        final WallpaperService.Engine engine;
        final SurfaceHolder holder;
        final Bitmap screen;
        /**
         * Counts unlockCanvasAndPost calls, the only measure of frames drawn; run compares it
         * before and after stepping.
         */
        int posted;

        Host() {
            service = Robolectric.buildService(DragonflyWallpaperService.class).create();
            engine = service.get().onCreateEngine();
            // The display size sets the Bitmap size, so a qualifier such as land changes the
            // surface's shape.
            Display display = ((WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screen = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
            holder = engine.getSurfaceHolder();
            // The system attaches a surface and allows drawing; here the surface draws into screen.
            ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
            ((BaseSurfaceHolder) holder).mSurface = new Surface() {
                @Override
                public Canvas lockCanvas(Rect dirty) {
                    // Each lock returns a new Canvas over the same Bitmap, so every frame draws
                    // onto the previous one and tests read the result from screen.
                    return new Canvas(screen);
                }

                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    // Nothing is copied on post; this count is what run() waits for.
                    posted++;
                }
            };
            // Callbacks come in the system's order: create, surface created, then its size. The
            // engine is not yet shown at this point.
            engine.onCreate(holder);
            engine.onSurfaceCreated(holder);
            engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
        }

        /** Advances the main looper until the app's loop has posted the given frames or stops; returns those posted. */
        int run(int frames) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            int start = posted;
            // Stops once posted has grown by frames, or when ShadowLooper reports a zero next-task
            // time, meaning nothing is queued. A loop that stopped rescheduling therefore returns
            // fewer frames than asked. Each step moves the clock to the next task, so frame delays
            // pass instantly.
            while (posted - start < frames && !looper.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                looper.runToNextTask();
            }
            return posted - start;
        }

        void tap(float x, float y) {
            // DOWN and then UP at the same point 50 ms apart make a short tap. Both events go
            // straight to the engine without running the looper.
            long now = SystemClock.uptimeMillis();
            engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        }

        void destroy() {
            // Tears down in reverse order of setup, hiding the engine first so its loop stops
            // before the surface goes.
            engine.onVisibilityChanged(false);
            engine.onSurfaceDestroyed(holder);
            engine.onDestroy();
            service.destroy();
        }
    }

    /** Opens the settings activity named by the wallpaper's meta-data, as the picker does. */
    static ActivityController<? extends Activity> openSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Asks for this package's wallpaper services and builds WallpaperInfo from the first
        // match's meta-data; get(0) throws when none is installed.
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        WallpaperInfo info = new WallpaperInfo(context,
                context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
        ActivityController<? extends Activity> settings = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(Activity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Clicks the row of a preference: "key" for a check box, "key=value" for a list and its entry. */
    static void click(PreferenceActivity activity, String item) {
        // The limit of 2 keeps any further '=' in the value; a check box item has only the key
        // part.
        String[] keyValue = item.split("=", 2);
        ListView rows = activity.getListView();
        ListAdapter adapter = rows.getAdapter();
        // Rows are found through the list adapter, so only preferences shown in the list can be
        // clicked, and a key missing there throws.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object preference = adapter.getItem(i);
            if (preference instanceof Preference && keyValue[0].equals(((Preference) preference).getKey())) {
                rows.performItemClick(adapter.getView(i, null, rows), i, adapter.getItemId(i));
                // Long enough for a dialog's window to be attached, and then for its dismissal to run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (preference instanceof ListPreference) {
                    ListPreference list = (ListPreference) preference;
                    // The dialog is the one the row click opened; the entry is clicked at the
                    // position of its value in the entry values.
                    ListView choices = ((AlertDialog) list.getDialog()).getListView();
                    int index = list.findIndexOfValue(keyValue[1]);
                    choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                return;
            }
        }
        throw new IllegalArgumentException("no row " + item);
    }

    /** The screen as text: title, summary, value or checked state, and enabled state of each preference. */
    static String describe(PreferenceGroup group, String indent) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Each line holds the indent, title and summary, then the chosen entry for a list or
            // [x]/[ ] for a box. Groups recurse with two more spaces, and only leaves report
            // (disabled).
            text.append(indent).append(p.getTitle()).append(" | ").append(p.getSummary());
            if (p instanceof ListPreference) {
                text.append(" = ").append(((ListPreference) p).getEntry());
            } else if (p instanceof CheckBoxPreference) {
                text.append(((CheckBoxPreference) p).isChecked() ? " [x]" : " [ ]");
            }
            if (p instanceof PreferenceGroup) {
                text.append('\n').append(describe((PreferenceGroup) p, indent + "  "));
            } else {
                text.append(p.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        return text.toString();
    }

    static void save(Bitmap bitmap, File file) throws IOException {
        // Creates target/run on first use; the PNG format ignores the quality value of 100 because
        // it is lossless.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        File out = new File("target/run");
        // Qualifiers are applied before any Host or activity is built, so the display size follows
        // them.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        String settings = System.getProperty("settings", "");
        if (!settings.isEmpty()) {
            ActivityController<? extends Activity> controller = openSettings();
            PreferenceActivity activity = (PreferenceActivity) controller.get();
            // Items are separated by commas and passed to click in order, so later items see the
            // effect of earlier ones.
            for (String item : settings.split(",")) {
                click(activity, item.trim());
            }
            System.out.print(describe(activity.getPreferenceScreen(), ""));
            // Draws the decor view into a Bitmap of its laid-out size, capturing the screen as
            // shown.
            View root = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            save(shot, new File(out, "settings.png"));
            // The settings screen is closed before the Host is built, so the new engine reads the
            // values just stored.
            controller.pause().stop().destroy();
        }

        Host host = new Host();
        host.engine.onVisibilityChanged(true);
        // Defaults to 20 frames; the loop also ends early when run() posts nothing.
        int frames = Integer.getInteger("frames", 20);
        String tap = System.getProperty("tap", "");
        for (int i = 1; i <= frames && host.run(1) == 1; i++) {
            save(host.screen, new File(out, String.format("frame-%03d.png", i)));
            // The tap comes after frame frames/2 is saved, for example after frame 10 of 20, so
            // the later frames show its effect.
            if (i == frames / 2 && !tap.isEmpty()) {
                String[] xy = tap.split(",");
                host.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            }
        }
        host.destroy();
        System.out.println("frames posted: " + host.posted);
    }
}
