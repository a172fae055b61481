package com.ixtavio.pro.draggonballzringtones;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    // Data
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        // Setup the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the toolbar is missing, this only logs and carries on, so getSupportActionBar below
        // may return null and has to be checked before use.
        if (toolbar != null)
            setSupportActionBar(toolbar);
        else
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");

        // Get the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.getDisplayOptions();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.show();
            // Shows the up arrow, whose android.R.id.home clicks are handled in
            // onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            // The app name is passed as the format argument of the about_dialog_title resource.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Set the app version
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null)
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));

        // Set the dev name
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if(appDeveloper != null)
        {
            // The bold tag inside the argument renders only because of Html.fromHtml; the view is
            // then made visible, since the layout may start with it hidden.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        // Set the build version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null)
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));

        // Set the copyright info
        TextView copyrightText = (TextView) findViewById(R.id.copyright);
        if (copyrightText != null)
            copyrightText.setText(getString(R.string.about_dialog_copyright, "2018"));

        // Hide the analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null)
            analyticsNotice.setVisibility(View.GONE);

        // Show the separator line
        View separator = findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);

        // Hide the Andromo logo and about text
        View andromoAbout = findViewById(R.id.about_andromo);
        if (andromoAbout != null)
            andromoAbout.setVisibility(View.GONE);
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null)
            andromoLogo.setVisibility(View.GONE);
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null)
            andromoBanner.setVisibility(View.GONE);

        // Hide the custom text
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null)
            customText.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow finishes the activity, but the click is still handed to super and super's
        // result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        String screenName = "About " + getString(R.string.app_name);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
