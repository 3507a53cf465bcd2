/*
 * Shows a searchable grid of catalog entries, either icon packs or watch faces, read from a
 * bundled JSON asset. For watch faces, a worker thread then swaps in saved or freshly fetched
 * lists. open() sets the status text, renders the screen and, for watch faces, starts refresh();
 * render() installs updateList, which filters items into visible and redraws the grid. Artwork
 * loads on the worker through load(), and a result is applied only while the target view's tag
 * still holds that request's cancellation token. While the preview dialog is open, refresh results
 * are held back by refreshPending and applied when it is dismissed.
 */
package com.miretro.dashboard;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretro.dashboard.data.RemoteFiles;
import com.miretro.dashboard.data.RemoteMedia;
import com.miretro.dashboard.data.WatchCatalogRepository;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

final class Discovery {
    /**
     * Artwork heights in dp for a grid tile and the preview; load() also uses them as the
     * requested thumbnail width and height.
     */
    private static final int TILE_ART = 116, DETAIL_ART = 252;
    private final MainActivity ui; private final boolean watch; private final String title, feed;
    private final List<JSONObject> bundled = new ArrayList<>(), visible = new ArrayList<>();
    /**
     * items starts as bundled and is replaced by refresh(); status text later depends on whether
     * it is still that same list object.
     */
    private List<JSONObject> items = bundled; private String query = "", status = "";
    private Future<?> refresh; private Future<?> detailRequest; private Dialog preview; private ImageView detailArtwork;
    /**
     * A no-op until render() replaces it, so refresh results that arrive before the screen is
     * built update nothing visible.
     */
    private RemoteFiles.Cancellation detailCancellation; private Runnable updateList = () -> {};
    /**
     * closed makes every queued UI callback a no-op once close() has run.
     */
    private boolean refreshPending, closed;

    /**
     * Grid tile that the GridView recycles; every bind() stops the previous image load before
     * starting a new one.
     */
    private final class ProductRow extends LinearLayout {
        private final ImageView artwork = ui.art("");
        private final TextView name = ui.label("", 15), error = ui.text("", 13, "muted");
        private Future<?> request; private RemoteFiles.Cancellation token;
        ProductRow() {
            super(ui); setOrientation(VERTICAL); setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(9)); setBackground(ui.surface(19, true));
            FrameLayout frame = new FrameLayout(ui); GradientDrawable b = new GradientDrawable(); b.setColor(ui.pack.color("background")); b.setCornerRadius(ui.dp(13));
            frame.setBackground(b); artwork.setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6)); frame.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
            error.setGravity(Gravity.CENTER); frame.addView(error, new FrameLayout.LayoutParams(-1, -1));
            addView(frame, new LayoutParams(-1, ui.dp(TILE_ART)));
            name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END); name.setPaddingRelative(ui.dp(3), ui.dp(7), ui.dp(3), 0);
            addView(name, new LayoutParams(-1, -2));
        }
        void bind(JSONObject item) {
            cancel(); name.setText(item.optString("name")); error.setText(""); artwork.setImageDrawable(null);
            // A fresh token per bind is stored as the view tag, so a late result from an earlier
            // item fails the tag check in load().
            token = new RemoteFiles.Cancellation(); artwork.setTag(token); request = load(item, artwork, error, token, ui.dp(TILE_ART));
        }
        void cancel() {
            if (token != null) token.cancel();
            if (request != null) request.cancel(true);
            // Clearing the tag drops an in-flight result even if cancelling does not stop the
            // worker in time.
            artwork.setTag(null);
        }
        @Override protected void onDetachedFromWindow() { cancel(); super.onDetachedFromWindow(); }
    }

    Discovery(MainActivity activity, boolean watchFaces) {
        ui = activity; watch = watchFaces; title = watch ? "Watch Faces" : "Find your next icon pack";
        feed = ui.pack.value("watchFaceFeedUrl");
        JSONArray source = ui.pack.data(watch ? "watch-faces.json" : "products.json");
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            // Skips null entries; for icon packs it also skips the entry whose packageName is this
            // app's own package, while watch faces keep every entry.
            if (item != null && (watch || !ui.getPackageName().equals(item.optString("packageName")))) bundled.add(item);
        }
        items = bundled;
    }

    private void addDetail(LinearLayout parent, JSONObject item) {
        ImageView art = ui.art(""); int height = ui.dp(DETAIL_ART); LinearLayout frame = ui.vertical();
        frame.setBackground(ui.surface(22, true)); frame.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(6));
        parent.addView(frame); frame.addView(art, new LinearLayout.LayoutParams(-1, height)); TextView message = ui.text("", 14, "muted");
        message.setGravity(Gravity.CENTER); frame.addView(message); detailCancellation = new RemoteFiles.Cancellation();
        // The token and future are kept in fields so cancelDetail() can stop this load when the
        // dialog is dismissed.
        detailArtwork = art; art.setTag(detailCancellation); detailRequest = load(item, art, message, detailCancellation, height);
        if (!item.optString("description").isEmpty()) ui.note(frame, item.optString("description"));
        ui.spacer(parent, 9); String url = item.optString("url");
        // The Google Play row is added only when Navigator.safeUrl accepts the URL.
        if (Navigator.safeUrl(url)) ui.row(parent, "View on Google Play", () -> Navigator.web(ui, url));
    }

    private void cancelDetail() {
        if (detailArtwork != null) detailArtwork.setTag(null);
        if (detailCancellation != null) detailCancellation.cancel();
        if (detailRequest != null) detailRequest.cancel(true);
        // Nulling the fields makes a second call harmless, as close() may run after the dismiss
        // listener already cancelled.
        detailArtwork = null; detailCancellation = null; detailRequest = null;
    }

    private Future<?> load(JSONObject item, ImageView art, TextView message, RemoteFiles.Cancellation token, int size) {
        // Captures the current root view; if ui.root refers to a different view when the bitmap
        // arrives, the result is discarded.
        View scope = ui.root;
        return ui.worker.submit(() -> {
            Bitmap bitmap = null;
            try {
                // An "art" key means a bundled asset decoded at full size; otherwise a remote
                // thumbnail is fetched at size by size. Any exception leaves bitmap null, which
                // shows "Preview unavailable".
                if (item.has("art")) { try (InputStream input = ui.getAssets().open(item.optString("art"))) { bitmap = BitmapFactory.decodeStream(input); } }
                else bitmap = RemoteMedia.catalogThumbnail(ui, item.optString("image"), size, size, token);
            } catch (Exception ignored) {}
            Bitmap loaded = bitmap;
            // Apply only if the screen is unchanged and the view still belongs to this request.
            ui.runOnUiThread(() -> { if (!closed && scope == ui.root && art.getTag() == token) {
                if (loaded != null) art.setImageBitmap(loaded);
                else message.setText("Preview unavailable");
            } });
        });
    }

    private void refresh() {
        // Ignores the call while an earlier refresh is still running, so repeated Retry taps do
        // not start parallel refreshes.
        if (refresh != null && !refresh.isDone()) return;
        refresh = ui.worker.submit(() -> {
            WatchCatalogRepository repository = new WatchCatalogRepository(ui);
            List<JSONObject> cached = repository.cached(feed, bundled);
            // The identity check is true only when the repository returned a saved list rather
            // than bundled; only then is the grid updated early.
            ui.runOnUiThread(() -> { if (!closed) { items = cached; if (cached != bundled) { status = "Showing the saved collection while checking for updates."; updateAfterRefresh(); } } });
            // On success the list is re-read with the saved list as fallback; on failure the saved
            // list is kept.
            boolean updated = repository.refresh(feed); List<JSONObject> latest = updated ? repository.cached(feed, cached) : cached;
            // Example: a failed refresh with nothing saved leaves latest == bundled and shows the
            // bundled message. A success sets an empty status, which hides both the notice and
            // Retry.
            ui.runOnUiThread(() -> { if (!closed) { items = latest; status = updated ? "" : latest == bundled ? "Couldn’t refresh. Showing the bundled collection." : "Couldn’t refresh. Showing the saved collection."; updateAfterRefresh(); } });
        });
    }

    private void render() {
        // Rebuilds the whole screen; query is written back into the new search field so filtering
        // survives a re-render.
        ui.base(); ui.header(title, () -> ui.show("home"));
        LinearLayout header = ui.vertical(); header.setPadding(ui.dp(15), 0, ui.dp(15), ui.dp(7));
        EditText search = new EditText(ui); search.setSingleLine(true); search.setTextSize(16); search.setHint(watch ? "Search watch faces" : "Search icon packs");
        search.setText(query); search.setMinHeight(ui.dp(48)); search.setPaddingRelative(ui.dp(13), 0, ui.dp(13), 0);
        search.setBackground(ui.surface(15, false)); header.addView(search);
        TextView count = ui.text("", 14, "muted"); count.setPadding(ui.dp(3), ui.dp(6), 0, ui.dp(3)); header.addView(count);
        TextView notice = ui.text("", 14, "muted"); notice.setPadding(0, ui.dp(4), 0, ui.dp(4)); header.addView(notice);
        TextView retry = ui.button("Retry Watch Faces", this::refresh); header.addView(retry); ui.root.addView(header);
        GridView grid = new GridView(ui); grid.setNumColumns(GridView.AUTO_FIT); grid.setColumnWidth(ui.dp(145)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(ui.dp(10)); grid.setVerticalSpacing(ui.dp(10)); grid.setSelector(new android.graphics.drawable.ColorDrawable(0));
        grid.setPadding(ui.dp(15), 0, ui.dp(15), ui.dp(10)); TextView empty = ui.text("No products to show.", 16, "muted"); empty.setGravity(Gravity.CENTER);
        // Grid and empty view share the same weight; setEmptyView shows whichever one applies.
        ui.root.addView(empty, new LinearLayout.LayoutParams(-1, 0, 1)); ui.root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1)); grid.setEmptyView(empty);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public JSONObject getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View reused, android.view.ViewGroup parent) {
                ProductRow row = reused instanceof ProductRow ? (ProductRow) reused : new ProductRow(); row.bind(getItem(position)); return row;
            }
        };
        // Cancels a tile's load as soon as the grid recycles it.
        grid.setRecyclerListener(view -> ((ProductRow) view).cancel()); grid.setAdapter(adapter); grid.setOnItemClickListener((parent, view, position, id) -> showPreview(visible.get(position)));
        Runnable apply = () -> {
            String typed = query.trim().toLowerCase(Locale.ROOT); visible.clear();
            // Case-insensitive substring match on "name packageName". For example, " Dark "
            // becomes "dark" and matches "Dark Pixels"; an empty query matches every item.
            for (JSONObject item : items) if ((item.optString("name") + " " + item.optString("packageName")).toLowerCase(Locale.ROOT).contains(typed)) visible.add(item);
            // Singular only for exactly one match, e.g. "1 product", "0 products".
            count.setText(ui.number(visible.size()) + (visible.size() == 1 ? " product" : " products")); adapter.notifyDataSetChanged();
        };
        IconLibrary.watch(search, text -> { query = text; apply.run(); grid.setSelection(0); });
        // Retry is shown only for statuses beginning with "Couldn’t", which uses a curly
        // apostrophe, so the literals in refresh() must keep the same character.
        updateList = () -> { notice.setText(status); notice.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE); retry.setVisibility(status.startsWith("Couldn’t") ? View.VISIBLE : View.GONE); apply.run(); };
        // Moves focus to the root instead of the search field.
        updateList.run(); ui.root.setFocusableInTouchMode(true); ui.root.requestFocus();
    }

    private void showPreview(JSONObject item) {
        // Only one preview at a time; a second tap while the dialog is open is ignored.
        if (preview != null) return;
        InputMethodManager input = ui.getSystemService(InputMethodManager.class); input.hideSoftInputFromWindow(ui.root.getWindowToken(), 0);
        Dialog dialog = new Dialog(ui); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(true);
        LinearLayout content = ui.vertical(); content.setBackground(ui.surface(24, false)); content.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(12));
        LinearLayout headerRow = ui.horizontal(); TextView name = ui.label(item.optString("name"), 19); name.setPaddingRelative(0, 0, ui.dp(8), 0);
        headerRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = ui.button("×", dialog::dismiss); close.setGravity(Gravity.CENTER); close.setContentDescription("Close preview"); headerRow.addView(close, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        content.addView(headerRow); ui.spacer(content, 8); ScrollView scroll = new ScrollView(ui); LinearLayout body = ui.vertical();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2)); content.addView(scroll, new LinearLayout.LayoutParams(-1, -2)); addDetail(body, item);
        // The identity check makes a dismissal act only for the current dialog; it stops detail
        // loading and applies any refresh deferred while the dialog was open.
        dialog.setContentView(content); dialog.setOnDismissListener(ignored -> { if (preview == dialog) { preview = null; cancelDetail(); if (refreshPending) { refreshPending = false; updateList.run(); } } });
        Window window = dialog.getWindow(); window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        // Width is the smaller of 420 dp and the root width, minus 32 dp. For example, a 360 dp
        // root gives 328 dp, and a 600 dp root gives 388 dp.
        window.setLayout(Math.min(ui.dp(420), ui.root.getWidth()) - ui.dp(32), ViewGroup.LayoutParams.WRAP_CONTENT);
        preview = dialog; dialog.show();
    }

    /**
     * Keeps the grid unchanged under an open preview; the update runs on dismiss instead.
     */
    private void updateAfterRefresh() { if (preview == null) updateList.run(); else refreshPending = true; }
    /**
     * Returns true when back was consumed by closing the preview.
     */
    boolean back() { if (preview == null) return false; preview.dismiss(); return true; }
    /**
     * The dismiss listener is removed first so a deferred refresh cannot redraw a screen that is
     * closing.
     */
    void close() { closed = true; if (refresh != null) refresh.cancel(true); if (preview != null) { preview.setOnDismissListener(null); preview.dismiss(); preview = null; } cancelDetail(); }
    /**
     * The status is set before render() so the notice is already visible while the first refresh
     * runs.
     */
    void open() { if (watch) status = "Showing the bundled collection while checking for updates."; render(); if (watch) refresh(); }
}
