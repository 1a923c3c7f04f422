/*
 * Lists the app's launcher entries and starts each one as a home screen would. It then prints the
 * activity's class name with its action bar title.
 */
package com.telvozo.remoteshot;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): opens each launcher entry of the manifest as a phone's home screen
 * would, and prints its action bar title.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The home intent is limited to this app's package, so only the app's own launcher
        // activities are started.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(home, 0)) {
            Intent intent = new Intent(home).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // Each entry is built with the home intent aimed at its class and run through setup(),
            // so the action bar exists before its title is read.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(AppCompatActivity.class), intent).setup().get();
            System.out.println(info.activityInfo.name + ": " + activity.getSupportActionBar().getTitle());
        }
    }
}
