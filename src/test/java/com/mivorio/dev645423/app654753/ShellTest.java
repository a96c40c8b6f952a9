/*
 * Robolectric tests of the app's navigation: the home list and its launches, the options menu, the
 * About screen's texts and the Up action from an audio screen. Each test builds a fresh activity
 * with setup(), which runs it through create, start and resume. Tests then check the intent the
 * shadow recorded, since Robolectric records the intent instead of starting the activity.
 * getNextStartedActivity removes the intent it returns, so each test reads it only once.
 */
package com.mivorio.dev645423.app654753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void homeListsTheScreensAndATapStartsTheOneChosen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);

        // Six screens are listed, and position 2 must show the Audio180671 title, so the test
        // depends on the list's order as well as its length.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio180671_activity_title), list.getAdapter().getItem(2));

        // The item listener gets a null view here, so it must launch from the position or id alone
        // (both 2), not from the row view.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev645423.app654753.Audio180671", started.getComponent().getClassName());
    }

    @Test
    public void theOptionsMenuOpensAbout() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // assertTrue needs the activity to report the menu_about item as handled, not only to
        // start About.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_about));
        assertEquals(MivorioAboutActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsTextsAndUpClosesIt() {
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();

        // The expected texts are fixed strings, so changing the version, developer or year in
        // resources means changing these lines too.
        assertEquals("About Mivorio Audio", about.getActionBar().getTitle().toString());
        assertEquals("Version 5.0.6", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.6/411", text(about, R.id.build_version));
        assertEquals("Copyright © 2017", text(about, R.id.copyright));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // Up on About is expected to finish the screen, and no started intent is checked.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void upFromAnAudioScreenReturnsHome() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Registers the binder of a created AudioService for an intent with action
        // <package>.audio.action.START aimed at AudioService. A bindService call with an equal
        // intent during the screen's setup then receives that binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app.getPackageName() + ".audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        Audio180648 screen = Robolectric.buildActivity(Audio180648.class).setup().get();
        assertEquals(screen.getString(R.string.Audio180648_activity_title),
                screen.getActionBar().getTitle().toString());

        // Unlike About, Up here must both start HomeActivity and finish the audio screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Casts without a check, so the id must belong to a TextView in the activity's layout.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
