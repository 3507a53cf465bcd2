/*
 * Shows the detail page for one selected item and adapts to its destination. Wallpapers are parsed
 * from an intent extra, and their full image is fetched and decoded on a single background worker;
 * setting and saving the wallpaper stay disabled until that load succeeds. Built-in widgets get a
 * live RemoteViews preview and a pin request, icons link to the apply screen, and other items get
 * an external link. The fields busy and remoteFile are shared between loadRemote,
 * chooseWallpaperTarget and saveImage, and the save flow finishes in onActivityResult.
 */
package com.miretro.iconpack;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.miretro.iconpack.data.PackRepository;
import com.miretro.dashboard.data.RemoteMedia;
import com.miretro.iconpack.data.WallpaperDiagnostics;
import com.miretro.iconpack.data.WallpaperRepository;
import com.miretro.iconpack.ui.AssetImages;
import com.miretro.iconpack.ui.RemoteImage;
import com.miretro.iconpack.widgets.BasicWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DetailActivity extends ScreenActivity {
    /**
     * Request code for the create-document picker, so onActivityResult can tell the save result
     * apart and copy the image to the returned URI.
     */
    private static final int SAVE = 20;
    /**
     * A single thread runs fetch, decode, set and save jobs one at a time in the order they were
     * submitted; onDestroy stops it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Destination destination;
    private JSONObject item;
    private ImageView preview;
    private TextView status;
    private TextView retry;
    private TextView apply;
    private TextView save;
    /**
     * Non-null only after a preview has loaded; chooseWallpaperTarget and saveImage return early
     * while it is null.
     */
    private File remoteFile;
    /**
     * Set on the main thread while a load or a wallpaper set is running, so a second load or apply
     * cannot start.
     */
    private boolean busy;
    private WallpaperDiagnostics wallpaperDiagnostics;
    private TextView wallpaperCopy;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        destination = destination(Destination.ICONS);
        if (destination == Destination.WALLPAPERS) {
            // Wallpapers arrive as a JSON string extra rather than an id; any parse or normalize
            // failure leaves item null and shows the unavailable state below.
            try { item = WallpaperRepository.normalize(new JSONObject(getIntent().getStringExtra("remote_item"))); }
            catch (Exception ignored) { item = null; }
        } else {
            item = repository.find(destination, getIntent().getStringExtra("item_id"));
        }
        shell(item == null ? "Preview unavailable" : PackRepository.title(item), repository.name());
        LinearLayout page = scrolling();
        // With no item the method returns before preview, status and the buttons are assigned.
        if (item == null) {
            ui.add(page, ui.empty("Content unavailable", "Return to the collection and select an item.", null), 0);
            return;
        }
        LinearLayout stage = ui.panel(false);
        preview = new ImageView(this);
        preview.setContentDescription(PackRepository.title(item));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Icons get a 200dp preview; every other destination gets 300dp.
        stage.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(destination == Destination.ICONS ? 200 : 300)));
        ui.add(page, stage, 0);
        status = ui.muted("", 12); ui.add(page, status, 12);
        if (!item.optString("status").isEmpty()) ui.add(page, ui.eyebrow(item.optString("status")), 8);
        if (!item.optString("description").isEmpty()) ui.add(page, ui.text(item.optString("description"), 14, false), 10);
        if (!item.optString("category").isEmpty()) ui.add(page, ui.eyebrow(item.optString("category")), 8);
        if (destination == Destination.WALLPAPERS) {
            if (!item.optString("author").isEmpty()) ui.add(page, ui.muted("By " + item.optString("author"), 12), 7);
            if (!item.optString("updatedAt").isEmpty()) ui.add(page, ui.muted("Updated " + item.optString("updatedAt"), 11), 5);
            retry = ui.action("RETRY PREVIEW →", false, this::loadRemote);
            ui.add(page, retry, 5);
            wallpaperDiagnostics = new WallpaperDiagnostics();
            wallpaperCopy = ui.action("COPY DIAGNOSTICS", false, () -> {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(repository.name() + " wallpaper diagnostics", wallpaperDiagnostics.copyText()));
                feedback("Diagnostics copied");
            });
            wallpaperCopy.setTag("wallpaper_diagnostics");
            wallpaperCopy.setVisibility(View.GONE);
            ui.add(page, wallpaperCopy, 0);
            apply = ui.action("SET WALLPAPER", true, this::chooseWallpaperTarget);
            apply.setTag("wallpaper_apply"); ui.add(page, apply, 12);
            save = ui.action("DOWNLOAD →", false, this::saveImage);
            save.setTag("wallpaper_download");
            // The button is added unless the pack has a wallpaperOptions object with allowDownload
            // set to false; a missing object or key allows downloads. It is still created, so
            // updateActions can toggle it either way.
            if (repository.pack.optJSONObject("wallpaperOptions") == null || repository.pack.optJSONObject("wallpaperOptions").optBoolean("allowDownload", true)) ui.add(page, save, 3);
            // Runs only after retry, wallpaperCopy and save exist, because loadRemote and its
            // callback use them.
            loadRemote();
        } else {
            AssetImages.load(this, preview, item.optString("image"), 1024);
            status.setText(AssetImages.dimensions(this, item.optString("image")));
            if (destination == Destination.ICONS) {
                ui.add(page, ui.muted("Part of " + repository.name() + ". Launcher coverage has not been verified.", 12), 8);
                ui.add(page, ui.action("APPLY THIS PACK →", false, () -> Navigator.open(this, Destination.APPLY)), 10);
            } else if (destination == Destination.WIDGETS) {
                String stateName = item.optString("integrationState");
                // Only BUILT_IN widgets get a live preview and a pin button; other states just
                // change the status text.
                if ("BUILT_IN".equals(stateName)) {
                    String widgetType = item.optString("type");
                    // The ImageView is swapped for views inflated from the same RemoteViews that
                    // is later sent as the pin preview.
                    stage.removeAllViews();
                    RemoteViews widgetViews = BasicWidgetProvider.views(this, widgetType);
                    stage.addView(widgetViews.apply(this, stage), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(120)));
                    status.setText("Functional Android widget · " + widgetType);
                    TextView pin = ui.action("ADD TO HOME SCREEN →", true, () -> {
                        AppWidgetManager manager = AppWidgetManager.getInstance(this);
                        // Pinning needs API 26 or later and launcher support; otherwise the user
                        // gets manual steps.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                                || !manager.isRequestPinAppWidgetSupported()) {
                            feedback("Long-press your launcher Home screen, choose Widgets, then "
                                    + repository.name() + ".");
                            return;
                        }
                        // This local Bundle shadows the preview field and carries widgetViews as
                        // the launcher's preview.
                        android.os.Bundle preview = new android.os.Bundle();
                        preview.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, widgetViews);
                        ComponentName provider = new ComponentName(this, BasicWidgetProvider.provider(widgetType));
                        // A false return means the launcher did not accept the request.
                        if (!manager.requestPinAppWidget(provider, preview, null)) {
                            feedback("Open your launcher's Widgets picker to add this widget.");
                        }
                    });
                    pin.setTag("widget_pin");
                    ui.add(page, pin, 12);
                } else {
                status.setText("WEATHER_UNCONFIGURED".equals(stateName)
                        ? "Preview only · weather source not configured"
                        : "FUNCTIONAL_PAYLOAD_PRESENT".equals(stateName)
                        ? "Static preview · supplied payload not integrated"
                        : "Static preview · not an installed Android widget");
                }
            } else {
                String url = item.optString("url");
                // The link button appears only when safeUrl accepts the URL.
                if (Navigator.safeUrl(url)) ui.add(page, ui.action("VIEW / GET ↗", true, () -> { if (!Navigator.external(this, url)) feedback("No app available to open this link."); }), 16);
            }
        }
    }

    private void chooseWallpaperTarget() {
        // Taps are ignored until a preview has loaded and while a job is running.
        if (remoteFile == null || busy) return;
        WallpaperManager manager = WallpaperManager.getInstance(this);
        if (!manager.isWallpaperSupported() || !manager.isSetWallpaperAllowed()) {
            feedback("Wallpaper changes aren't supported on this device.");
            return;
        }
        new AlertDialog.Builder(this).setTitle("Set wallpaper").setItems(new String[]{
                "Home screen", "Lock screen", "Home and lock screens"}, (dialog, selected) -> {
            // Order matches the dialog items, so choice 2 maps to FLAG_SYSTEM | FLAG_LOCK, which
            // covers both screens.
            int[] targets = new int[]{WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK,
                    WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK};
            busy = true; updateActions(false); status.setText("Setting wallpaper…");
            worker.execute(() -> {
                boolean ok = false;
                // Fetches by URL again instead of reading remoteFile.
                try (InputStream input = new FileInputStream(RemoteMedia.fetch(
                        getApplicationContext(), item.optString("imageUrl")))) {
                    // A null crop hint passes the whole image, and true is allowBackup; ok is set
                    // whenever no exception is thrown.
                    manager.setStream(input, null, true, targets[selected]); ok = true;
                } catch (Exception ignored) {}
                // Copied to a final local for the lambda; the UI is left alone once the activity
                // is destroyed.
                boolean success = ok; runOnUiThread(() -> { if (isDestroyed()) return;
                    busy = false; updateActions(true); status.setText(success
                            ? "Wallpaper set" : "Couldn't set wallpaper. Please try again."); });
            });
        }).setNegativeButton("Cancel", null).show();
    }

    private void loadRemote() {
        if (busy) return;
        // Clearing remoteFile and disabling actions keeps apply and save off until a new file
        // decodes.
        busy = true; remoteFile = null; updateActions(false);
        status.setText("Loading full-resolution image…"); retry.setVisibility(View.GONE);
        worker.execute(() -> {
            Bitmap bitmap = null; File file = null;
            try { file = RemoteMedia.fetch(getApplicationContext(), item.optString("imageUrl"));
                bitmap = RemoteMedia.bitmap(file, 1600);
                // A null decode is turned into an exception so it is recorded as a preview.load
                // failure.
                if (bitmap == null) throw new IOException("Wallpaper decode failed"); }
            catch (OutOfMemoryError error) {
                RemoteImage.trimMemory(); wallpaperDiagnostics.failure("preview.decode", error);
            } catch (Exception error) {
                wallpaperDiagnostics.failure("preview.load", error);
            }
            Bitmap ready = bitmap; File ready_file = file;
            runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy = false;
                // On failure, retry and diagnostics become visible, and the actions stay disabled
                // because updateActions(true) is not reached.
                if (ready == null) { status.setText("Couldn't load the wallpaper. Check your connection and retry."); retry.setVisibility(View.VISIBLE); wallpaperCopy.setVisibility(View.VISIBLE); return; }
                wallpaperCopy.setVisibility(View.GONE);
                // A bounds-only decode reads the file's own width and height without allocating
                // pixels, so the label shows the file's size, not the decoded bitmap's.
                remoteFile = ready_file; preview.setImageBitmap(ready); BitmapFactory.Options d = new BitmapFactory.Options(); d.inJustDecodeBounds = true; BitmapFactory.decodeFile(ready_file.getAbsolutePath(), d);
                status.setText(d.outWidth + " × " + d.outHeight + " px"); updateActions(true); });
        });
    }
    private void saveImage() {
        // A bounds-only decode is enough to get the MIME type for the picker.
        if (remoteFile == null) return; BitmapFactory.Options d = new BitmapFactory.Options(); d.inJustDecodeBounds = true; BitmapFactory.decodeFile(remoteFile.getAbsolutePath(), d);
        // A null type falls back to image/png; any other type keeps its MIME but gets .png, so
        // image/gif is saved as name.png.
        String mime = d.outMimeType == null ? "image/png" : d.outMimeType, ext = mime.equals("image/jpeg") ? ".jpg" : mime.equals("image/webp") ? ".webp" : ".png";
        // Characters other than letters, digits, space, underscore and hyphen become underscores,
        // so "Sky/Night:1" becomes "Sky_Night_1".
        String base = item.optString("title", "wallpaper").replaceAll("[^\\p{L}\\p{N} _-]", "_");
        try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, base + ext), SAVE); }
        catch (ActivityNotFoundException error) { feedback("No file picker available on this device."); }
    }
    /**
     * Null checks are needed because save and apply exist only for wallpapers; disabled buttons
     * are dimmed to 45% opacity.
     */
    private void updateActions(boolean enabled) { for (TextView button : new TextView[]{save, apply}) if (button != null) { button.setEnabled(enabled); button.setAlpha(enabled ? 1f : 0.45f); } }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Acts only on the save request when the user picked a destination URI.
        if (request == SAVE && result == RESULT_OK && data != null && data.getData() != null) {
            Uri output = data.getData(); String source = item.optString("imageUrl");
            worker.execute(() -> { boolean ok = false;
                // The source is fetched by URL again, and the target is opened in "w" mode.
                try (InputStream input = new FileInputStream(RemoteMedia.fetch(getApplicationContext(), source)); OutputStream stream = getContentResolver().openOutputStream(output, "w")) {
                    // A null stream from the resolver counts as a failure; otherwise the copy runs
                    // in 16 KB chunks until read returns -1.
                    if (stream == null) throw new IOException(); byte[] buffer = new byte[16384]; int count; while ((count = input.read(buffer)) != -1) stream.write(buffer, 0, count); ok = true;
                } catch (Exception ignored) {} boolean saved = ok; runOnUiThread(() -> { if (!isDestroyed()) feedback(saved ? "Wallpaper saved" : "Couldn't save the wallpaper. Try again."); });
            });
        }
    }
    /**
     * shutdownNow interrupts the running job and drops queued ones; posted UI callbacks check
     * isDestroyed themselves.
     */
    @Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
