package com.mivorio.dev645423.app654753;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view, then puts a toolbar
 * above it as the action bar (when {@link #isToolbarEnabled()}). The options menu gets an About
 * item, and Up leads to the parent screen named by {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            setupToolbar();
        }
    }

    /** Sets the screen's content view; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen's Up closes it and returns to the screen that opened it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether Up leads to the parent named by getParentClassNamesArray(). */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screen; the first is the one Up starts. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The screen type an analytics report would name; the app sends no analytics. */
    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** Whether the screen colours the window itself; the base colours nothing but the toolbar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when a toolbar colour (background, foreground; -1 for none) is known. The base only
     * takes the colour from the theme, so nothing calls it yet.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        if (getActionBar() != null) {
            getActionBar().setTitle(stringRes);
        }
    }

    /**
     * Uses the layout's R.id.toolbar, or puts a new toolbar (themed with R.attr.toolbar_theme,
     * coloured with R.attr.colorPrimary) above the content.
     */
    private void setupToolbar() {
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            toolbar = (Toolbar) view;
        } else {
            TypedArray a = obtainStyledAttributes(new int[]{R.attr.toolbar_theme, R.attr.colorPrimary});
            int theme = a.getResourceId(0, 0);
            int color = a.getColor(1, 0);
            a.recycle();

            toolbar = new Toolbar(theme != 0 ? new ContextThemeWrapper(this, theme) : this);
            toolbar.setId(R.id.toolbar);
            toolbar.setBackgroundColor(color);

            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(toolbar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            while (content.getChildCount() > 0) {
                View child = content.getChildAt(0);
                content.removeViewAt(0);
                column.addView(child, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            content.addView(column, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setSupportActionBar(toolbar);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /**
     * Adds the About item. hasParent tells that an enclosing menu already holds it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasParent) {
        if (!hasParent) {
            menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, R.string.about_menu_title);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        if (id == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            if (isParentReachable()) {
                Intent intent = new Intent();
                intent.setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent is one of the app's declared activities. The answer is kept
     * under the caller's key.
     */
    static class ParentChecker {
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        boolean isReachable(MivorioActivity activity, String key) {
            Boolean known = reachable.get(key);
            if (known == null) {
                String[] names = activity.getParentClassNamesArray();
                known = false;
                if (names != null && names.length > 0) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[0]), 0);
                        known = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        known = false;
                    }
                }
                reachable.put(key, known);
            }
            return known;
        }
    }
}
