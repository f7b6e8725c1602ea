package com.galneno.scriptrunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import scripthost.ScriptHost;

// The start: Android's way, under Robolectric. Run with: mvn -B test -Dtest=StartTest
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsMainScreen() throws Exception {
        // Port 0 lets the system pick a free port, and UseAsProxy sends the JVM's HTTPS traffic
        // through this host; those proxy properties stay set after Stop.
        ScriptHost host = new ScriptHost(0, new File("stubs/scripthost/scripts")).UseAsProxy();
        try {
            Application application = RuntimeEnvironment.getApplication();
            PackageManager pm = application.getPackageManager();
            // Grants every permission the manifest requests, so no runtime permission check stops
            // the start.
            shadowOf(application).grantPermissions(pm.getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

            Intent launch = pm.getLaunchIntentForPackage(application.getPackageName());
            // The activity comes from the launch intent, so the test follows whichever activity
            // the manifest declares; setup() runs create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Runs tasks still queued on the main looper, so the views are read in their settled
            // state.
            shadowOf(Looper.getMainLooper()).idle();

            String title = ((TextView) activity.findViewById(R.id.activity_title)).getText().toString();
            System.out.println("Main screen: " + title);
            ListView list = activity.findViewById(R.id.main_list);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println("  script: " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.script_title)).getText());
            // The expected title is app_name_version with #VERSION# replaced by "1.0".
            assertEquals(application.getString(R.string.app_name_version).replace("#VERSION#", "1.0"), title);

            View root = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            // PNG is lossless, so the quality of 100 is ignored.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Saved target/main-screen.png");
        } finally { host.Stop(); }
    }
}
