/*
 * Robolectric tests that drive the wallpaper service through WallpaperRun.Host, which owns a
 * service, its engine and a Bitmap-backed surface, and step the main looper one frame at a time
 * with run. Each test keeps its Host in the host field so tearDown can destroy it. The checks read
 * the service's static fields (mBackgroundImageFar, bitAnimation, isDebugMode) and the engine's
 * private AnimationStates array to see what the loop drew or loaded. Settings are written straight
 * into the preferences the service reads, and the next run call is expected to pick them up. Pixel
 * checks compare screen colours with the centre colour of drawable resources.
 */
package jp.gr.java_conf.alpha.dragonfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DragonflyWallpaperServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by shown() so that tearDown can stop the engine and service. A Host built directly, like
     * the preview in homeEngineDrawsOnAfterPreviewReloadsFewerTypes, is not tracked here and must
     * be destroyed by hand.
     */
    private WallpaperRun.Host host;

    @After
    public void tearDown() {
        // Null when a test never called shown(), as in debugModeFollowsDebuggableFlag.
        if (host != null) {
            host.destroy();
        }
    }

    /**
     * Builds a fresh Host and shows its engine, which lets run() find frames to post. It replaces
     * host without destroying any Host stored there before.
     */
    private WallpaperRun.Host shown() {
        host = new WallpaperRun.Host();
        host.engine.onVisibilityChanged(true);
        return host;
    }

    /**
     * The resource id is looked up by name at run time so that tests can build names like
     * animation7_2 from numbers.
     */
    private Bitmap drawable(String name) {
        return BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    /**
     * The centre colour serves as a fingerprint that tests compare between source art, loaded
     * bitmaps and the screen.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * commit() writes synchronously, so the value is stored before the next host.run reads the
     * preferences.
     */
    private void setPreference(String key, String value) {
        context.getSharedPreferences(DragonflyWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private void setPreference(String key, boolean value) {
        context.getSharedPreferences(DragonflyWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }

    @Test
    public void loopDrawsBackgroundAndDragonfliesEveryDisplaySpeed() {
        shown();
        // On the paused main looper, runToNextTask moves the clock to each task's time. The 120 ms
        // measured here is therefore the delay the loop waits before posting one frame under
        // default settings.
        long before = SystemClock.uptimeMillis();
        assertEquals(1, host.run(1));
        assertEquals(120, SystemClock.uptimeMillis() - before);
        // With no settings stored, the default background is background_1, and its centre colour
        // must show at the screen's corner.
        assertEquals(centre(drawable("background_1")), host.screen.getPixel(0, 0));
        assertEquals(host.screen.getWidth(), DragonflyWallpaperService.mBackgroundImageFar.getWidth());
        assertEquals(host.screen.getHeight(), DragonflyWallpaperService.mBackgroundImageFar.getHeight());

        // Colours of every frame of the three default types; finding any one of them on screen
        // shows that a dragonfly was drawn.
        Set<Integer> dragonflies = new HashSet<>();
        for (int type : new int[] {1, 7, 12}) {
            for (int frame = 1; frame <= 3; frame++) {
                dragonflies.add(centre(drawable("animation" + type + "_" + frame)));
            }
        }
        int[] pixels = new int[host.screen.getWidth() * host.screen.getHeight()];
        boolean seen = false;
        // Dragonflies may start off screen, so up to 200 frames run until one shows, and each run
        // must still post exactly one frame.
        for (int i = 0; i < 200 && !seen; i++) {
            assertEquals(1, host.run(1));
            host.screen.getPixels(pixels, 0, host.screen.getWidth(), 0, 0, host.screen.getWidth(), host.screen.getHeight());
            for (int pixel : pixels) {
                seen |= dragonflies.contains(pixel);
            }
        }
        assertTrue("no dragonfly drawn", seen);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBackgroundIsTurned() {
        // Under the land qualifier the display is wider than it is tall, and the background bitmap
        // must take the screen's landscape width and height.
        shown().run(1);
        Bitmap background = DragonflyWallpaperService.mBackgroundImageFar;
        assertTrue(host.screen.getWidth() > host.screen.getHeight());
        assertEquals(host.screen.getWidth(), background.getWidth());
        assertEquals(host.screen.getHeight(), background.getHeight());
    }

    @Test
    public void loopStopsWhenHiddenOrSurfaceDestroyedAndRestartsWhenShown() {
        shown();
        assertEquals(3, host.run(3));
        host.engine.onVisibilityChanged(false);
        // run returns fewer frames than asked once the looper has nothing scheduled, so 0 means
        // the hidden engine posted no frame and left no callback queued.
        assertEquals(0, host.run(3));
        host.engine.onVisibilityChanged(true);
        assertEquals(3, host.run(3));
        // Losing the surface must stop the loop even though the engine is still visible.
        host.engine.onSurfaceDestroyed(host.holder);
        assertEquals(0, host.run(3));
    }

    @Test
    public void tapSendsDragonflyAwayAndEmptyGroundChangesNothing() {
        shown();
        // AnimationStates is private to the engine, so it is read by reflection. The checks below
        // assume the loop updates this same array's elements.
        AnimationState[] states = ReflectionHelpers.getField(host.engine, "AnimationStates");
        AnimationState target = null;
        // Up to 300 frames run until some slot is on screen and not already flying away; when
        // several qualify in one frame, the last one wins.
        for (int i = 0; i < 300 && target == null; i++) {
            host.run(1);
            for (AnimationState s : states) {
                if (onScreen(s) && s.iState != DragonflyWallpaperService.STATE_FLYAWAY) {
                    target = s;
                }
            }
        }
        assertNotNull("no dragonfly on screen", target);

        // A tap far from every dragonfly must leave each slot's iState unchanged.
        List<Integer> before = stateOf(states);
        int[] empty = emptyGround(states);
        host.tap(empty[0], empty[1]);
        assertEquals(before, stateOf(states));

        // No frame runs between choosing the target and tapping it, so its centre is still where
        // the test computes it; the tap must switch it to STATE_FLYAWAY.
        host.tap(target.iPositionX + target.iHalfWidth, target.iPositionY + target.iHalfHeight);
        assertEquals(DragonflyWallpaperService.STATE_FLYAWAY, target.iState);
    }

    /** Whether the slot holds a dragonfly whose centre is on the screen. */
    private boolean onScreen(AnimationState s) {
        // The centre is the top-left position plus half the size. The bounds are strict, so a
        // centre exactly on an edge counts as off screen, and an empty slot (type 0) never counts.
        int x = s.iPositionX + s.iHalfWidth, y = s.iPositionY + s.iHalfHeight;
        return s.iAnimationType != 0 && x > 0 && x < host.screen.getWidth() && y > 0 && y < host.screen.getHeight();
    }

    /**
     * Only iState is copied, so the before and after comparison ignores dragonflies that merely
     * moved.
     */
    private static List<Integer> stateOf(AnimationState[] states) {
        List<Integer> list = new ArrayList<>();
        for (AnimationState s : states) {
            list.add(s.iState);
        }
        return list;
    }

    /** A point at least a half diagonal away from every dragonfly. */
    private int[] emptyGround(AnimationState[] states) {
        // Scans a 10-pixel grid column by column and returns the first point clear of every live
        // dragonfly. A dragonfly blocks a point only when both the x and y distance to its centre
        // are within iHalfDiagonal. For example, a centre at (100,200) with iHalfDiagonal 30
        // blocks (110,220) but not (110,240).
        for (int x = 0; x < host.screen.getWidth(); x += 10) {
            for (int y = 0; y < host.screen.getHeight(); y += 10) {
                boolean clear = true;
                for (AnimationState s : states) {
                    clear &= s.iAnimationType == 0
                            || Math.abs(x - s.iPositionX - s.iHalfWidth) > s.iHalfDiagonal
                            || Math.abs(y - s.iPositionY - s.iHalfHeight) > s.iHalfDiagonal;
                }
                if (clear) {
                    return new int[] {x, y};
                }
            }
        }
        // Reached only when no grid point is clear, which fails the test.
        throw new AssertionError("no empty ground");
    }

    @Test
    public void changedSettingsAreReadAndBitmapsReloaded() {
        shown().run(1);
        // With no type chosen, rows 0..2 hold types 1, 7 and 12, scaled by REAL_SCALE x 0.75.
        int[] types = {1, 7, 12};
        for (int row = 0; row < types.length; row++) {
            for (int frame = 0; frame < 3; frame++) {
                Bitmap art = drawable("animation" + types[row] + "_" + (frame + 1));
                Bitmap loaded = DragonflyWallpaperService.bitAnimation[row][frame];
                assertEquals(centre(art), centre(loaded));
                // The expected height is truncated by the int cast, the same way as the loaded
                // bitmap's height. For example, an image 100 pixels high with a REAL_SCALE entry
                // of 1.2 gives (int)(100*1.2*0.75) = 90.
                assertEquals((int) (art.getHeight() * DragonflyWallpaperService.REAL_SCALE[types[row] - 1] * 0.75f),
                        loaded.getHeight());
            }
        }

        // Both changes must take effect on the very next frame, without recreating the engine.
        setPreference("background_type", "4");
        setPreference("display_scalemode", "2");
        host.run(1);
        assertEquals(centre(drawable("background_4")), host.screen.getPixel(0, 0));
        Bitmap art = drawable("animation7_1");
        // Under scale mode 2, row 1 (type 7) is scaled by 0.75 alone, no longer by its REAL_SCALE
        // entry.
        assertEquals((int) (art.getHeight() * 0.75f), DragonflyWallpaperService.bitAnimation[1][0].getHeight());
    }

    @Test
    public void homeEngineDrawsOnAfterPreviewReloadsFewerTypes() {
        // With types 1..5 turned on, the loop runs until a dragonfly from row 2 or above is on
        // screen, so home holds slots that point at higher rows.
        for (int type = 1; type <= 5; type++) {
            setPreference("animation_type" + type, true);
        }
        WallpaperRun.Host home = shown();
        AnimationState[] states = ReflectionHelpers.getField(home.engine, "AnimationStates");
        boolean highRow = false;
        for (int i = 0; i < 500 && !highRow; i++) {
            home.run(1);
            for (AnimationState s : states) {
                highRow |= onScreen(s) && s.iBitmapNumber >= 2;
            }
        }
        assertTrue("no dragonfly of rows 2..4 on screen", highRow);

        // The settings screen's preview reloads the shared bitmaps with two types while home is hidden.
        home.engine.onVisibilityChanged(false);
        WallpaperRun.Host preview = new WallpaperRun.Host();
        preview.engine.onVisibilityChanged(true);
        // Turning types 3..5 off before the preview draws makes it reload fewer rows into the
        // shared static bitmaps, while home's slots still hold their old row numbers.
        for (int type = 3; type <= 5; type++) {
            setPreference("animation_type" + type, false);
        }
        assertEquals(1, preview.run(1));
        preview.destroy();
        home.engine.onVisibilityChanged(true);
        // Home must still post a frame when shown again, after the preview replaced the shared
        // bitmaps.
        assertEquals(1, home.run(1));
    }

    @Test
    public void debugModeFollowsDebuggableFlag() {
        // Robolectric's package info is mutable, so flipping FLAG_DEBUGGABLE before each create
        // changes what the new service sees.
        ApplicationInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildService(DragonflyWallpaperService.class).create();
        // isDebugMode is static, so each service's create overwrites the value left by the
        // previous one.
        assertTrue(DragonflyWallpaperService.isDebugMode);

        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildService(DragonflyWallpaperService.class).create();
        assertFalse(DragonflyWallpaperService.isDebugMode);
    }
}
