package com.mivorio.dev645423.app654753;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        if (toolbar != null) {
            // The action bar set up below exists only when a toolbar was installed here or the
            // theme supplies one, so it is null-checked too.
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The app name is placed into the formatted About title.
            String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
            actionBar.setTitle(title);
        }

        TextView textView = (TextView) findViewById(R.id.app_version);
        if (textView != null) {
            // The version string is formatted from a resource and then parsed as HTML, so markup
            // in the resource is rendered.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name is wrapped in bold tags before HTML parsing, and the view is
            // shown in case the layout hides it.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Sample Studio" + "</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.0.6/411"));
        }

        textView = (TextView) findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The analytics notice and the brand-specific views below are hidden, and only the
        // separator is made visible.
        final View analyticsNoticeView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeView != null) {
            analyticsNoticeView.setVisibility(View.GONE);
        }

        View view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        view = findViewById(R.id.about_mivorio);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.mivorio_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = findViewById(R.id.mivorio_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        textView = (TextView) findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button closes this screen instead of moving to a parent activity. The event still
        // goes on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
