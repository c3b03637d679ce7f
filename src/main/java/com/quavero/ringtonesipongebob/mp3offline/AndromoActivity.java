package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A screen sets its layout in the no-arg setContentView() hook; the
 * layout's Toolbar (R.id.toolbar) becomes the action bar, and Up goes to the first class named
 * by getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Says whether a screen shows Up to its parent. The app uses the material navigation style,
     * in which every screen below the start screen does.
     */
    public static class NavigationHelper {
        private static final String APP_STYLE = "material";

        public boolean isParentReachable(Activity activity, String style) {
            return APP_STYLE.equals(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                ActionBar actionBar = this.getSupportActionBar();
                if (actionBar != null && this.hasParent()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the screen's views (the music controls) exist when
     * it gets the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled() && this.findViewById(R.id.toolbar) != null) {
            int titleColor = -1;
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                titleColor = ThemeUtils.getTitleColor(ThemeUtils.obtainStyle(this, themeId));
            }
            this.onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), titleColor);
        }
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                AndromoActivity.this.onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the layout. Every screen overrides it.
     */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Full class names of the screen's parents; Up goes to the first.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    // The analytics hooks: the app sends nothing anywhere.
    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            this.setTitle(titleRes);
        }
    }

    /**
     * Called with the toolbar's background colour and title colour (-1 when unknown).
     */
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
    }

    /**
     * Called once the screen is shown, when a banner may load. AdsHelper is a stand-in, so the
     * base loads nothing.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens' onCreateOptionsMenu(Menu) ends here. The app has no menu items shared by all
     * screens, so the flag for them adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this.hasParent()) {
            Intent intent = new Intent();
            intent.setClassName(this, this.getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(intent);
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean hasParent() {
        String[] parents = this.getParentClassNamesArray();
        return this.isParentReachable() && parents != null && parents.length > 0;
    }
}
