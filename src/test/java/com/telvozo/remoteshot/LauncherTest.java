/*
 * Checks that the app's launcher entries carry exactly three labels, for the camera, connect and
 * gallery screens.
 */
package com.telvozo.remoteshot;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void homeScreenListsTheThreeScreens() {
        PackageManager packageManager = Support.app().getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Support.app().getPackageName());
        // A sorted set makes the order irrelevant and folds equal labels together, so the check is
        // on the distinct labels, not on the number of entries.
        Set<String> labels = new TreeSet<>();
        for (ResolveInfo info : packageManager.queryIntentActivities(home, 0)) labels.add(info.loadLabel(packageManager).toString());
        assertEquals(new TreeSet<>(java.util.Arrays.asList("初始化摄像头", "连接到摄像头", "相册")), labels);
    }
}
