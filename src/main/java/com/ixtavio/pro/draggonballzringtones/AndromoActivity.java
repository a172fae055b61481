package com.ixtavio.pro.draggonballzringtones;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout and toolbar, shows Up when a parent
 * screen exists, and adds the app's own menu entries (About).
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Decides whether a screen's parent, named by getParentClassNamesArray, can be reached. */
    static class ParentChecker
    {
        /** Whether one of the screen's parent classes is an activity of this app. */
        boolean isReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity))
                return false;
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    if (Activity.class.isAssignableFrom(Class.forName(name)))
                        return true;
                }
                catch (ClassNotFoundException e)
                {
                    // Not part of this app.
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the window's status bar itself. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Whether Up leads to a parent screen. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** The class names of the screens above this one. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; the views are looked up after it. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
    }

    /** Once the screen has built its views, it gets the toolbar's colours and may load ads. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        onDelayedAdLoad();
    }

    /** Called with the toolbar's colour and its text colour; -1 for none. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
    }

    /** Called once the screen is up and ads may load. */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int title)
    {
        setTitle(title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    /** Adds the app's own entries to a screen's menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail)
    {
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.about)
        {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
