/*
 * Checks under Robolectric that AppUtils answers installed-app questions from the package manager,
 * and that launchApp starts a package's launcher activity with a URL as its data. Each test
 * instance builds its own activity. Packages go into that activity's shadow package manager.
 * Started intents are read back from the activity's shadow after the main looper is drained.
 */
package com.king.app_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Registers a PackageInfo with only the package name set. That is enough for the package to
     * count as installed, but it gives the package no activities.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void isAppInstalledFollowsThePackageManager() {
        install("com.example.game");

        assertTrue(AppUtils.isAppInstalled(activity, "com.example.game"));
        assertFalse(AppUtils.isAppInstalled(activity, "com.example.missing"));
    }

    @Test
    public void launchAppStartsTheLauncherActivityWithTheUrl() {
        install("com.example.game");
        // com.example.nolauncher is installed with no activity at all, so it serves as the
        // negative case for launchApp. Only com.example.game gets an activity with a MAIN/LAUNCHER
        // filter.
        install("com.example.nolauncher");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName("com.example.game", "com.example.game.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);

        assertTrue(AppUtils.launchApp(activity, "com.example.game", "game://host/level"));
        // Idling the main looper runs any posted work before the started intent is read, so the
        // check holds whether launchApp starts the activity directly or through the looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals(Uri.parse("game://host/level"), started.getData());

        // An installed package with no launcher activity makes launchApp return false. The null
        // after idling shows that no intent was queued either.
        assertFalse(AppUtils.launchApp(activity, "com.example.nolauncher", "game://host"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
