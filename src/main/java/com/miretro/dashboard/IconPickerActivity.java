/*
 * Shows the icon library for picking and returns the chosen icon as a PNG. choose draws the icon's
 * drawable into a bitmap, saves it under the cache and sets a content URI with read permission as
 * the result; the library's close callback finishes with no result. The library takes saved state
 * before it is shown, and back goes to it first.
 */
package com.miretro.dashboard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Started by a launcher's pick-icon request: the icon library in choose mode. The chosen icon is
 * returned as a PNG through SharedFileProvider; back cancels.
 */
public final class IconPickerActivity extends DashboardActivity {
    private IconLibrary library;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        library = new IconLibrary(this, this::finish, this::choose);
        library.restore(savedInstanceState);
        library.show();
    }

    @Override public void onBackPressed() {
        // Only when back() reports false does the default back handling close the activity.
        if (!library.back()) super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        library.save(outState);
    }

    private void choose(IconLibrary.Icon icon) {
        Drawable drawable = getDrawable(pack.drawable(icon.drawable));
        // Drawables without an intrinsic size report -1, so each side is clamped to at least one
        // pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
            Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        File directory = new File(getCacheDir(), "icon-picker");
        File png = new File(directory, UUID.randomUUID() + ".png");
        try {
            // mkdirs returns false for a folder that already exists, so it is only tried when the
            // folder is missing.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("No icon folder");
            try (OutputStream output = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        } catch (IOException exception) {
            // On failure no result is set and the activity stays open.
            feedback("Couldn\u2019t share this icon.");
            return;
        }
        setResult(RESULT_OK, new Intent().setData(SharedFileProvider.iconUri(this, png))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
    }

    @Override protected void onDestroy() {
        library.close();
        super.onDestroy();
    }
}
