package com.miretro.iconpack;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.iconpack.data.IconFavorites;
import com.miretro.iconpack.ui.AssetImages;
import com.miretro.iconpack.ui.CollectionAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CollectionActivity extends ScreenActivity {
    private static final String FAVORITES = "\u0001favorites";

    private Destination destination;
    private List<JSONObject> all;
    private CollectionAdapter adapter;
    private GridView grid;
    private TextView count;
    private View noResults;
    private String category = "";
    private String query = "";
    private IconFavorites favorites;
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    private boolean refreshing;

    protected String iconCollectionTitle() {
        return "Icon Library";
    }

    protected void onCollectionItemClicked(Destination destination, JSONObject item) {
        Navigator.detail(this, destination, item.optString("id"));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destination = destination(Destination.ICONS);
        if (destination == Destination.ICONS) favorites = new IconFavorites(this);
        shell(destination == Destination.ICONS ? iconCollectionTitle() : destination.title, destination == Destination.WATCH_FACES || destination == Destination.ICON_PACKS ? repository.publisher() : repository.name());
        all = repository.items(destination);
        renderCollection(savedInstanceState);
        if (destination == Destination.WATCH_FACES) refreshCatalog();
        if (destination == Destination.WIDGETS && !repository.pack.optString("extraWidgetActivity").isEmpty()) {
            TextView extra = ui.action("EXTRA WIDGETS →", true, () -> startActivity(new Intent().setClassName(this, repository.pack.optString("extraWidgetActivity"))));
            extra.setTag("extra_widgets");
            host.addView(extra, 0);
        }
    }

    @Override protected void onDestroy() {
        catalogWorker.shutdownNow();
        super.onDestroy();
    }

    private void refreshCatalog() {
        String url = repository.pack.optString("watchFaceFeedUrl");
        if (refreshing || url.isEmpty()) return;
        refreshing = true;
        catalogWorker.execute(() -> {
            boolean updated = new com.miretro.iconpack.data.WatchCatalogRepository(getApplicationContext()).refresh(url);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                refreshing = false;
                List<JSONObject> latest = repository.items(destination);
                if (!latest.toString().equals(all.toString())) {
                    all = latest;
                    renderCollection(null);
                }
                if (!updated) {
                    TextView retry = ui.action("OFFLINE COLLECTION · RETRY →", false, () -> { renderCollection(null); refreshCatalog(); });
                    host.addView(retry, 0);
                }
            });
        });
    }

    @Override protected void onResume() {
        super.onResume();
        if (favorites != null && adapter != null) { favorites.reload(); filter(); }
    }

    private void renderCollection(Bundle savedInstanceState) {
        host.removeAllViews(); grid = null; adapter = null;
        if (all.isEmpty()) {
            emptyCollection();
            return;
        }
        if (destination == Destination.WATCH_FACES && all.size() == 1) {
            featuredWatch(all.get(0));
            return;
        }

        boolean merchandise = destination == Destination.ICON_PACKS || destination == Destination.WATCH_FACES;
        count = ui.eyebrow(""); count.setTag("collection_count"); ui.add(host, count, 0);
        EditText search = ui.search(destination == Destination.ICONS ? "Search icons" : "Search this collection");
        search.setTag("collection_search"); ui.add(host, search, 9);

        // Derive categories from this destination only.
        Set<String> categorySet = new TreeSet<>();
        for (JSONObject item : all) {
            String value = item.optString("category");
            if (!value.isEmpty() && !(destination == Destination.ICONS && isAllIconsCategory(value))) categorySet.add(value);
        }

        if (!categorySet.isEmpty() || favorites != null) {
            HorizontalScrollView scroll = new HorizontalScrollView(this); scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout chips = ui.row(); scroll.addView(chips);
            List<String> filters = new ArrayList<>(); if (favorites != null) filters.add(FAVORITES); filters.add(""); filters.addAll(categorySet);
            for (String value : filters) {
                String label = FAVORITES.equals(value) ? "FAVORITES" : value.isEmpty() ? "ALL" : value.toUpperCase(Locale.ROOT);
                TextView chip = ui.action(label, false, () -> { category = value; filter(); }); chip.setPadding(ui.dp(8), 0, ui.dp(12), 0); chip.setTag(FAVORITES.equals(value) ? "category_favorites" : "category_" + value); chips.addView(chip);
            }
            ui.add(host, scroll, 2);
        }

        noResults = ui.empty("No matches", "Try a different name or filter.", null); noResults.setVisibility(View.GONE); ui.add(host, noResults, 10);
        grid = new GridView(this); grid.setTag("collection_grid"); grid.setClipToPadding(false); grid.setPadding(0, ui.dp(9), 0, ui.dp(4)); grid.setVerticalSpacing(ui.dp(12)); grid.setHorizontalSpacing(ui.dp(12)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Column count is based on the width left for the grid, scaled by the font size.
        float usableDp = (getResources().getConfiguration().screenWidthDp - 36) / getResources().getConfiguration().fontScale;
        int columns = destination == Destination.WIDGETS ? 1 : merchandise ? 2 : Math.max(1, Math.min(destination == Destination.ICONS ? 5 : 3, (int) (usableDp / (destination == Destination.ICONS ? 96 : 145))));
        grid.setNumColumns(columns);
        adapter = new CollectionAdapter(ui, destination == Destination.ICONS, merchandise);
        if (favorites != null) adapter.setFavorites(favorites, () -> { if (FAVORITES.equals(category)) filter(); else adapter.notifyDataSetChanged(); });
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onCollectionItemClicked(destination, adapter.getItem(position)));
        host.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));

        // Restore the active search and category after recreation.
        if (savedInstanceState != null) {
            category = savedInstanceState.getString("category", "");
            query = savedInstanceState.getString("query", "");
        }
        if (destination == Destination.ICONS && isAllIconsCategory(category)) category = "";
        search.setText(query); filter(); if (savedInstanceState != null) grid.setSelection(savedInstanceState.getInt("position", 0));
        search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int removed,int added){}public void onTextChanged(CharSequence s,int start,int removed,int added){query=s.toString();filter();}public void afterTextChanged(Editable s){}});
    }

    private void emptyCollection() {
        LinearLayout content = scrolling(); View cue = null; String title, body;
        switch (destination) {
            case WALLPAPERS -> { cue = ui.cue(repository.cues(destination), 60, 60); title = "No wallpapers yet"; body = "Wallpapers for this pack will appear here when available."; }
            case WIDGETS -> { cue = ui.cue(repository.cues(destination), 60, 60); title = "No widget previews yet"; body = "Clock, battery and other widget previews will appear here when available."; }
            case WATCH_FACES -> { cue = new com.miretro.iconpack.ui.WatchDialCue(this, theme); title = "No watch faces listed yet"; body = "Explore Wear OS designs here when the collection is available."; }
            case ICON_PACKS -> { JSONObject promotions = repository.pack.optJSONObject("promotions"), promoted = promotions == null ? null : promotions.optJSONObject("iconPacks"); cue = ui.cue(promoted == null ? null : promoted.optJSONArray("images"), 60, 60); title = "No other packs listed yet"; body = "Discover more collections here when they become available."; }
            default -> { title = "No icons supplied"; body = "This pack has no library artwork available yet."; }
        }
        ui.add(content, ui.eyebrow(destination == Destination.WATCH_FACES ? "WEAR OS COLLECTION" : destination == Destination.ICON_PACKS ? "MORE FROM " + repository.publisher() : "YOUR " + destination.title.toUpperCase(Locale.ROOT)), 0);
        ui.add(content, ui.empty(title, body, cue), 12);
        if (destination == Destination.WIDGETS) ui.add(content, ui.muted("Preview catalog · no installable widgets supplied.", 11), 12);
        if (destination == Destination.ICON_PACKS) ui.add(content, ui.muted("Current pack: " + repository.name(), 11), 12);
    }

    private void featuredWatch(JSONObject item) {
        LinearLayout content = scrolling();
        ui.add(content, ui.eyebrow("WEAR OS COLLECTION"), 0);
        LinearLayout card = ui.panel(true);
        card.setTag("featured_product");
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        art.setContentDescription(com.miretro.iconpack.data.PackRepository.title(item));
        int artworkSize = Math.min(340, Math.max(200, getResources().getConfiguration().screenWidthDp - 64));
        card.addView(art, new LinearLayout.LayoutParams(-1, ui.dp(artworkSize)));
        AssetImages.load(this, art, item.optString("image"), 1200);

        String status = item.optString("status");
        if (!status.isEmpty()) ui.add(card, ui.eyebrow(status), 12);
        ui.add(card, ui.text(com.miretro.iconpack.data.PackRepository.title(item), 24, true), 7);
        String description = item.optString("description");
        if (!description.isEmpty()) ui.add(card, ui.muted(description, 14), 9);
        TextView action = ui.action("VIEW WATCH FACE →", true, () -> Navigator.detail(this, destination, item.optString("id")));
        action.setTag("featured_product_action");
        ui.add(card, action, 16);
        ui.add(content, card, 12);
    }

    private void filter() {
        boolean favoritesOnly = FAVORITES.equals(category);
        List<JSONObject> filtered = com.miretro.iconpack.data.PackRepository.filter(all, query, favoritesOnly ? "" : category);
        if (favoritesOnly) filtered.removeIf(item -> !favorites.contains(item));
        adapter.submit(filtered);
        if (filtered.isEmpty()) { int index = host.indexOfChild(noResults); host.removeView(noResults); boolean favoritesEmpty = favoritesOnly && query.trim().isEmpty(); noResults = ui.empty(favoritesEmpty ? "No favorites yet" : "No matches", favoritesEmpty ? "Tap the heart on any icon to save it here." : "Try a different name or filter.", null); host.addView(noResults, index); }
        String label = destination == Destination.ICONS ? "ICONS" : filtered.size() == 1 ? "ITEM" : "ITEMS";
        count.setText((filtered.size() == all.size() ? "" : filtered.size() + " OF ") + all.size() + " " + label + (destination == Destination.ICONS ? " · SUPPLIED COLLECTION" : ""));
        noResults.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE); grid.setVisibility(filtered.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // "All" and "All Icons" both mean the unfiltered view.
    private static boolean isAllIconsCategory(String value) {
        String normalised = value.trim();
        return "All".equalsIgnoreCase(normalised) || "All Icons".equalsIgnoreCase(normalised);
    }

    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("query", query); state.putString("category", category); if (grid != null) state.putInt("position", grid.getFirstVisiblePosition()); }
}
