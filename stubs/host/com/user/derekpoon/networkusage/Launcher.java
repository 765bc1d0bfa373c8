/*
 * Host stand-in: starts MainActivity under Robolectric as Android's launcher would, with the
 * device's network statistics stand-in installed and both permissions granted, and saves a PNG of
 * each of the three pages under target/. Run by the README's start command, not by the test suite.
 */
package com.user.derekpoon.networkusage;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final String[] PAGES = {"current", "history", "setting"};

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granted up front, unlike a device, where the user grants it.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) application.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ALLOWED);
        NetworkStatsStandIn.install();
        // AsyncTasks run at once on the calling thread, unlike Android, which runs them on a
        // background executor, so each task's work finishes within the call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        View root = activity.getWindow().getDecorView();
        for (int page = 0; page < PAGES.length; page++) {
            viewPager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/" + PAGES[page] + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
