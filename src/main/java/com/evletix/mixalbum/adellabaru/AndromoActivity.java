package com.evletix.mixalbum.adellabaru;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook and
 * the toolbar up as the action bar; once the screen's own onCreate has run, onToolbarSwatchReady
 * hands it the toolbar colour and the delayed ad load follows.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById below, or the toolbar lookup finds no view.
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The Up arrow shows only when isParentReachable says a parent screen can be reached.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so its views exist when the colour
        // arrives. The primary colour comes from the theme, and no toolbar colour is given.
        onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), -1);
        // Posted so the ad load runs after creation has returned. A screen that was finished in
        // the meantime skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        }
    }

    /**
     * Called once the screen's controls exist, with the toolbar's colour; -1 means no colour is known.
     */
    protected abstract void onToolbarSwatchReady(int primary, int toolbar);

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and flag are ignored, and the platform's menu creation decides the result.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Kept across a configuration change: the value returned here is what
     * getLastNonConfigurationInstance() gives the next instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses hand over retained state only through
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Up is reachable when one of the screen's parent screens is a class of this app.
     */
    public static class ParentChecker {

        /**
         * style is not used.
         */
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // A name counts only if it loads as an Activity subclass. A class that
                        // exists but is not an Activity is skipped, and the loop goes on.
                        if (Activity.class.isAssignableFrom(Class.forName(name))) {
                            return true;
                        }
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
