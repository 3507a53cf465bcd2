/*
 * Loads the pack's wallpaper feed on a background thread and shows it as a searchable grid, where
 * tapping a card opens a detail screen. load bumps a generation counter, shows a loading state and
 * posts the result back to the UI thread, which drops stale results. render then builds either an
 * error state with a retry action or a toolbar, search box and grid. all holds the loaded items,
 * and visible holds the filtered subset that the adapter reads. The query survives recreation
 * through the saved state, and problems collected by the diagnostics can be copied to the
 * clipboard.
 */
package com.miretro.iconpack;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.iconpack.data.PackRepository;
import com.miretro.iconpack.data.WallpaperDiagnostics;
import com.miretro.iconpack.data.WallpaperRepository;
import com.miretro.iconpack.ui.RemoteImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WallpapersActivity extends ScreenActivity {
    /**
     * A single thread runs loads in the order they are submitted. onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every search change recomputes visible from all and the current query.
     */
    private List<JSONObject> all = new ArrayList<>(), visible = new ArrayList<>();
    private WallpaperDiagnostics diagnostics;
    private TextView copyDiagnostics;
    private GridView gallery;
    /**
     * load and onDestroy both increment this counter. A result is applied only if the number it
     * captured still matches.
     */
    private int generation;
    private String query = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        shell("Wallpapers", repository.name());
        // Restores the search text stored by onSaveInstanceState, so render reapplies the filter
        // after recreation.
        if (state != null) query = state.getString("query", "");
        load();
    }

    private void load() {
        // For example, the first load captures 1. If retry runs before that load returns,
        // generation becomes 2 and the first result is ignored.
        final int request = ++generation;
        // gallery is cleared, so onResume does not touch a grid that is being removed.
        RemoteImage.cancelAll(host); gallery = null; host.removeAllViews();
        ui.add(host, ui.empty("Loading wallpapers", "Connecting to this pack's collection…",
            ui.cue(repository.cues(Destination.WALLPAPERS), 60, 60)), 0);
        // A missing or JSON-null wallpaperFeedUrl is passed to the repository as "".
        final String endpoint = repository.pack.isNull("wallpaperFeedUrl") ? "" : repository.pack.optString("wallpaperFeedUrl");
        worker.execute(() -> {
            WallpaperRepository.Result result = new WallpaperRepository(getApplicationContext()).load(endpoint);
            runOnUiThread(() -> {
                // Drop results of a load that has since been superseded or outlived the screen.
                if (isFinishing() || isDestroyed() || request != generation) return;
                all = result.items; render(result);
            });
        });
    }

    private void render(WallpaperRepository.Result result) {
        // diagnostics is set first because addDiagnostics and the thumbnail error callbacks both
        // read it.
        host.removeAllViews(); diagnostics = result.diagnostics;
        // With no items, the screen shows the result's message and a retry action that reruns
        // load, and the diagnostics button is always shown.
        if (all.isEmpty()) {
            ui.add(host, ui.empty("Wallpapers unavailable", result.message,
                ui.cue(repository.cues(Destination.WALLPAPERS), 60, 60)), 0);
            TextView retry = ui.action("RETRY →", false, this::load);
            retry.setTag("wallpaper_retry"); ui.add(host, retry, 8);
            addDiagnostics(true); return;
        }
        LinearLayout toolbar = ui.row();
        TextView count = ui.eyebrow(all.size() + " WALLPAPERS" + (result.cached ? " · SAVED" : ""));
        toolbar.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        toolbar.addView(ui.action("RETRY", false, this::load)); host.addView(toolbar);
        if (!result.message.isEmpty()) ui.add(host, ui.muted(result.message, 11), 2);
        // The copy button stays hidden unless the diagnostics report problems. A later thumbnail
        // failure can still reveal it.
        addDiagnostics(diagnostics.hasProblems());
        EditText search = ui.search("Search wallpapers or categories");
        search.setTag("wallpaper_search"); ui.add(host, search, 4);
        GridView grid = new GridView(this); grid.setTag("wallpaper_grid");
        // The 36 matches host's 18dp side padding. For example, 360dp wide at font scale 1.0 gives
        // 324 / 145 = 2.2, so 2 columns. The same width at scale 1.5 gives 1.49, so 1 column, and
        // max keeps at least one.
        grid.setNumColumns(Math.max(1, (int)((getResources().getConfiguration().screenWidthDp - 36)
            / getResources().getConfiguration().fontScale / 145f)));
        grid.setVerticalSpacing(ui.dp(12)); grid.setHorizontalSpacing(ui.dp(12));
        grid.setPadding(0, ui.dp(8), 0, 0); gallery = grid;
        // Each view the grid recycles is passed to RemoteImage.cancelAll, as load and onStop do
        // with host.
        grid.setRecyclerListener(RemoteImage::cancelAll);
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() {return visible.size();}
            @Override public JSONObject getItem(int position) {return visible.get(position);}
            @Override public long getItemId(int position) {return position;}
            @Override public View getView(int position, View reusable, ViewGroup parent) {
                LinearLayout card; ImageView image; TextView title; TextView category;
                // A new card stores image, title and category in a tag array. The else branch
                // reads the parts back by that fixed order.
                if (reusable == null) {
                    card = ui.panel(false);
                    card.setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(10));
                    image = new ImageView(WallpapersActivity.this);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    card.addView(image, new LinearLayout.LayoutParams(-1, ui.dp(218)));
                    title = ui.text("", 13, true); title.setMaxLines(1);
                    title.setEllipsize(TextUtils.TruncateAt.END); ui.add(card, title, 5);
                    category = ui.muted("", 10); ui.add(card, category, 2);
                    card.setTag(new View[]{image, title, category});
                } else {
                    card = (LinearLayout) reusable;
                    View[] parts = (View[]) card.getTag();
                    image = (ImageView) parts[0]; title = (TextView) parts[1]; category = (TextView) parts[2];
                }
                JSONObject wallpaper = getItem(position);
                title.setText(wallpaper.optString("title"));
                category.setText(wallpaper.optString("category"));
                // On a thumbnail error, the callback records it under "thumbnail.load", replaces
                // the category text and reveals the copy button that addDiagnostics created most
                // recently.
                RemoteImage.load(WallpapersActivity.this, image, wallpaper.optString("thumbnailUrl"), error -> {diagnostics.failure("thumbnail.load", error); category.setText("Preview unavailable · tap to retry"); copyDiagnostics.setVisibility(View.VISIBLE);});
                card.setContentDescription(wallpaper.optString("title") + ". Preview wallpaper");
                return card;
            }
        };
        // The restored query is applied before the adapter is attached, so the first draw already
        // matches the search text.
        visible = PackRepository.filter(all, query, "");
        grid.setAdapter(adapter);
        // The item reaches DetailActivity as a JSON string, taken from visible at the moment of
        // the tap.
        grid.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, DetailActivity.class)
            .putExtra("destination", Destination.WALLPAPERS.name()).putExtra("remote_item", visible.get(position).toString())));
        TextView empty = ui.muted("No wallpapers match your search.", 13); empty.setGravity(Gravity.CENTER);
        // The grid shows this text in its own place whenever visible is empty.
        host.addView(empty); grid.setEmptyView(empty);
        host.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        // The text is set before the watcher is added, so this call does not trigger a refilter.
        search.setText(query);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int before, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int after) {
                // Each edit refilters all and updates the count. For example, a query that matches
                // 4 of 20 items shows "4 OF 20 WALLPAPERS".
                query = value.toString(); visible = PackRepository.filter(all, query, "");
                adapter.notifyDataSetChanged();
                count.setText(visible.size() + " OF " + all.size() + " WALLPAPERS" + (result.cached ? " · SAVED" : ""));
            }
            @Override public void afterTextChanged(Editable value) {}
        });
    }

    /**
     * Each call creates a fresh button and points copyDiagnostics at it. render calls it once,
     * after host has been cleared.
     */
    private void addDiagnostics(boolean visible) {
        copyDiagnostics = ui.action("COPY DIAGNOSTICS", false, () -> {
            ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("Halloween wallpaper diagnostics", diagnostics.copyText()));
            feedback("Diagnostics copied");
        });
        copyDiagnostics.setTag("wallpaper_diagnostics");
        copyDiagnostics.setVisibility(visible ? View.VISIBLE : View.GONE);
        ui.add(host, copyDiagnostics, 0);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebinding the visible cards calls RemoteImage.load again for their thumbnails after
        // onStop has run cancelAll on host.
        if (gallery != null) ((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
    }

    @Override protected void onStop() {RemoteImage.cancelAll(host); super.onStop();}
    /**
     * Incrementing generation makes any in-flight result fail its check. shutdownNow then stops
     * the worker thread.
     */
    @Override protected void onDestroy() {generation++; RemoteImage.cancelAll(host); worker.shutdownNow(); super.onDestroy();}
    @Override protected void onSaveInstanceState(Bundle state) {super.onSaveInstanceState(state); state.putString("query", query);}
}
