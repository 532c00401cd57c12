/*
 * Tests the settings screen opened through WallpaperRun.openSettings, clicking rows through its
 * real list with WallpaperRun.click as a user would. assertBoxes checks the dragonfly type check
 * boxes, both which of them are checked and whether the unchecked ones are enabled. Together the
 * tests cover the limits that keep at least two types on and disable the remaining boxes once five
 * are on. Each test starts from the default choice of types 1, 7 and 12.
 */
package jp.gr.java_conf.alpha.dragonfly;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DragonflyWallpaperSettingTest {
    /**
     * Kept so that a test can tear the screen down and open it again.
     */
    private ActivityController<? extends Activity> controller;
    private PreferenceActivity screen;

    private void open() throws Exception {
        controller = WallpaperRun.openSettings();
        screen = (PreferenceActivity) controller.get();
    }

    /**
     * Clicks run in order and each one idles the looper, so a later click sees the state an
     * earlier one left.
     */
    private void click(String... items) {
        for (String item : items) {
            WallpaperRun.click(screen, item);
        }
    }

    private CheckBoxPreference box(int type) {
        return (CheckBoxPreference) screen.findPreference("animation_type" + type);
    }

    /** Fails unless exactly the given boxes are checked and their being enabled is as given for the rest. */
    private void assertBoxes(boolean othersEnabled, Integer... checked) {
        // A checked box must always be enabled; an unchecked one is enabled only when
        // othersEnabled is true.
        List<Integer> on = Arrays.asList(checked);
        for (int type = 1; type <= DragonflyWallpaperSetting.SELECTABLE_TYPES; type++) {
            assertEquals("box " + type, on.contains(type), box(type).isChecked());
            assertEquals("box " + type, on.contains(type) || othersEnabled, box(type).isEnabled());
        }
    }

    /**
     * Walks nested groups depth-first, so keys come out in screen order; the groups themselves are
     * not listed.
     */
    private static void collect(PreferenceGroup group, List<String> lists, List<String> boxes) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof ListPreference) {
                lists.add(p.getKey());
            } else if (p instanceof CheckBoxPreference) {
                boxes.add(p.getKey());
            } else if (p instanceof PreferenceGroup) {
                collect((PreferenceGroup) p, lists, boxes);
            }
        }
    }

    @Test
    public void screenShowsSettingsAndStoresChoiceWhereEngineReadsIt() throws Exception {
        open();
        List<String> lists = new ArrayList<>(), boxes = new ArrayList<>();
        collect(screen.getPreferenceScreen(), lists, boxes);
        assertEquals(Arrays.asList("background_type", "display_speed", "display_scalemode", "display_scale", "max_display"), lists);
        assertEquals(DragonflyWallpaperSetting.SELECTABLE_TYPES, boxes.size());
        assertBoxes(true, 1, 7, 12);

        // Choosing 250 in the list dialog must store it as a string in the same preferences file
        // the service reads.
        click("display_speed=250");
        assertEquals("250", RuntimeEnvironment.getApplication()
                .getSharedPreferences(DragonflyWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
                .getString("display_speed", null));
    }

    @Test
    public void atLeastTwoTypesStayOn() throws Exception {
        open();
        // Unchecking 1 works and leaves 7 and 12. Unchecking 7 would then leave a single type, so
        // that click must be refused.
        click("animation_type1", "animation_type7");
        assertBoxes(true, 7, 12);
    }

    @Test
    public void fifthTypeDisablesOthersAndUncheckingOneEnablesThem() throws Exception {
        open();
        // Adding 2 and 3 to the three defaults makes five, which disables every unchecked box;
        // unchecking one of them re-enables the rest.
        click("animation_type2", "animation_type3");
        assertBoxes(false, 1, 2, 3, 7, 12);
        click("animation_type2");
        assertBoxes(true, 1, 3, 7, 12);
    }

    @Test
    public void reopenedScreenRestoresDisabledState() throws Exception {
        open();
        click("animation_type2", "animation_type3");
        // After a full teardown, the new screen must rebuild the disabled state from the stored
        // choices rather than from earlier clicks.
        controller.pause().stop().destroy();
        open();
        assertBoxes(false, 1, 2, 3, 7, 12);
    }
}
