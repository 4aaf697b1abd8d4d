/*
 * Robolectric tests run a small AndromoActivity subclass, Screen, through setup and recreate. The
 * first test checks the toolbar title that Screen sets in onCreate, that the up arrow is off, and
 * that onToolbarSwatchReady is called only after Screen's whole onCreate has finished, with the
 * toolbar's background colour as primary. The second checks that the object Screen retains comes
 * back to the new instance after a recreate.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    @Test
    public void toolbarIsTitledAndSwatchFollowsTheScreensOnCreate() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        ActionBar actionBar = screen.getActionBar();
        assertEquals(screen.getString(R.string.Audio600842_activity_title), String.valueOf(actionBar.getTitle()));
        // The home-as-up bit of the display options must be clear, so the toolbar shows no up
        // arrow.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // created becomes true only at the end of Screen.onCreate, after super.onCreate returns,
        // so a true copy proves the hook did not run inside super.onCreate.
        assertTrue("hook ran before the screen's controls existed", screen.swatchAfterCreate);
        // The toolbar background must be a ColorDrawable, or this cast throws, and its colour is
        // the value the hook must receive as primary.
        int toolbarColor = ((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor();
        assertEquals(toolbarColor, screen.swatch);
    }

    @Test
    public void retainedInstanceSurvivesRecreate() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        // Every Screen makes its own kept object, so assertSame below can only pass if restored
        // came from the old instance across recreate.
        Object kept = controller.get().kept;

        controller.recreate();

        assertSame(kept, controller.get().restored);
    }

    /**
     * Gives fixed answers to the activity's hooks and records when and with what the swatch hook
     * is called.
     */
    public static class Screen extends AndromoActivity {

        final Object kept = new Object();
        Object restored;
        boolean created;
        boolean swatchAfterCreate;
        int swatch;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio600842_activity_title);
            // On the first creation there is no retained object and this is null; after a recreate
            // it is the kept object of the previous instance.
            restored = getLastNonConfigurationInstance();
            created = true;
        }

        @Override
        protected void setContentView() {
            // The audio_main layout must contain a view with id toolbar, which the first test
            // reads.
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onToolbarSwatchReady(int primary, int toolbar) {
            swatchAfterCreate = created;
            swatch = primary;
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            return kept;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return null;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }
}
