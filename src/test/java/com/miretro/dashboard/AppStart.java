package com.miretro.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (see README): starts the stub server, then the
 * activity named by -Dstart.activity (MainActivity by default) with the extras of -Dstart.extras
 * ("name=value,..."; whole numbers go in as int), through create, start and resume. Prints the
 * texts on screen, and those of a dialog that it shows, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test public void start() throws Exception {
        Host.stubUp();
        // The device's battery, which Robolectric leaves unset.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()
            .getSystemService(android.os.BatteryManager.class))
            .setIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        String name = System.getProperty("start.activity", MainActivity.class.getName());
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].matches("-?[0-9]+")) intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        for (String text : Host.texts(window)) System.out.println(text);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            for (String text : Host.texts(dialog.getWindow().getDecorView())) System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
            Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream output = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== window written to target/start.png");
    }
}
