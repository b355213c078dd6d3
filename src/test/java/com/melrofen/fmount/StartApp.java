package com.melrofen.fmount;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * "Start the app" as a launcher would, under Robolectric: not matched by surefire's default
 * includes, run it with -Dtest=StartApp. The user grants the storage permission, the root check
 * dialog runs against this machine's su, then the pair list shows; a PNG of the screen is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FolderpairActivity activity = Robolectric.buildActivity(FolderpairActivity.class).setup().visible().get();
        // the root check runs su on its own thread, then posts its result and continues a second later
        for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag("fragment_root_checker") != null; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        System.out.println("started: title=" + toolbar.getTitle() + ", folder pairs=" + list.getAdapter().getCount()
                + ", busybox installed=" + new File(FolderpairActivity.filesPath, "busybox").canExecute()
                + ", premium=" + FolderpairActivity.showDebugMenu);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
