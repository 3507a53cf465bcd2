/*
 * Shows the pack's icons as a searchable grid filtered by category chips, plus a preview for each
 * icon, in one of two modes. When pick is null the user is exploring and previews open in a reused
 * dialog; otherwise the preview replaces the grid, and its button hands the icon to pick. The
 * constructor loads and sorts the icons once and derives the chip list and counts; show builds the
 * screen, and refresh filters icons into the adapter by category and query. Query, category,
 * scroll position and the open detail icon are shared fields: the view listeners and restore write
 * them, and save and show read them, so restore belongs before show. Favorites are a string set of
 * drawable names in SharedPreferences, read again on every count, filter and toggle.
 */
package com.miretro.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretro.dashboard.data.LegacyBookmarkMigration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class IconLibrary {
    /**
     * These strings are both the visible chip labels and the case keys matched in categoryCount
     * and refresh, so renaming one renames the chip and still keeps the switch in step.
     */
    private static final String FAVORITES = "Favorites";
    private static final String ALL_ICONS = "All icons";
    private static final String NEW = "New";
    private static final String ALTERNATIVES = "Alternatives";
    private static final String CLOSE = "\u00d7";
    private static final String HEART_FILLED = "\u2665";
    private static final String HEART_OUTLINE = "\u2661";
    private static final String ACCENT = "accent";
    private static final String TEXT = "text";
    private static final String MUTED = "muted";
    private static final String BACKGROUND = "background";

    private final DashboardActivity ui;
    /**
     * Run by the header's back arrow while the grid is shown; back() below handles leaving a
     * detail view first.
     */
    private final Runnable back;
    /**
     * A null value selects explore mode, which decides between a popup or a full screen in
     * showDetail and whether favorite toggles refresh the grid.
     */
    private final Consumer<Icon> pick;
    private final SharedPreferences preferences;
    private final List<Icon> icons = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();
    /**
     * Icon counts per pack category, keyed by the exact category string; counts for the built-in
     * chips come from the fields below instead.
     */
    private final Map<String, Integer> sectionCounts = new HashMap<>();
    private int newCount;
    private int alternativeCount;
    private String query = "", category = ALL_ICONS;
    /**
     * Index of the first visible grid item, kept across detail views and saves so the grid can
     * scroll back to it.
     */
    private int position;
    /**
     * The icon whose preview is open, or null; it is also the flag that back() and show() test.
     */
    private Icon detail;
    /**
     * Set to null while the full-screen preview is up, so save falls back to the position field.
     */
    private GridView grid;
    /**
     * Built by show() over that screen's chips, adapter and count label; it stays null until
     * show() has run once.
     */
    private Runnable refreshFavorites;
    /**
     * Non-null only while an explore-mode popup exists; its dismiss listener resets it.
     */
    private Dialog previewDialog;

    static final class Icon {
        final String drawable, title, category, family;
        final boolean isNew;

        /**
         * optString yields an empty string for a missing key, so an icon without a family or
         * category gets an empty value rather than null.
         */
        Icon(JSONObject raw) {
            drawable = raw.optString("drawable");
            title = raw.optString("label");
            category = raw.optString("category");
            family = raw.optString("family");
            isNew = raw.optBoolean("isNew", false);
        }
    }

    IconLibrary(DashboardActivity ui, Runnable back, Consumer<Icon> pick) {
        this.ui = ui;
        this.back = back;
        this.pick = pick;
        preferences = ui.getSharedPreferences("icon-library", Context.MODE_PRIVATE);
        // Loads the icon list from the pack; each entry becomes one Icon, and duplicates are kept.
        JSONArray array = ui.pack.data("icons.json");
        // A case-insensitive TreeSet keeps the section chips sorted alphabetically regardless of
        // capitalisation.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        Set<String> drawableNames = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            Icon icon = new Icon(array.optJSONObject(index));
            icons.add(icon);
            if (icon.isNew) newCount++;
            drawableNames.add(icon.drawable);
            // A pack category spelled "All Icons" gets no chip of its own, because the built-in
            // ALL_ICONS chip already lists every icon.
            if (!"All Icons".equals(icon.category)) {
                names.add(icon.category);
                sectionCounts.merge(icon.category, 1, Integer::sum);
            }
            if (!icon.family.isEmpty()) alternativeCount++;
        }
        // The migration receives every drawable name in the pack before any favorites are counted
        // or read here.
        LegacyBookmarkMigration.migrate(ui, preferences, drawableNames);
        // Sorting by title fixes the order shown in the grid, in Alternatives rows and in every
        // filtered view, because refresh keeps this order.
        icons.sort(Comparator.comparing(icon -> icon.title, String.CASE_INSENSITIVE_ORDER));
        // Chip order is Favorites, All icons, then New and Alternatives only when some icon
        // qualifies, then the sorted pack sections.
        categories.addAll(Arrays.asList(FAVORITES, ALL_ICONS));
        if (newCount > 0) categories.add(NEW);
        if (alternativeCount > 0) categories.add(ALTERNATIVES);
        categories.addAll(names);
    }

    void show() {
        // In choosing mode an open preview fills the whole screen, so it is rebuilt directly and
        // the grid is never built.
        if (pick != null && detail != null) {
            showDetail(detail);
            return;
        }
        ui.base();
        ui.header(pick == null ? "Explore icons" : "Choose an icon", back);
        EditText search = new EditText(ui);
        search.setSingleLine();
        search.setTextColor(ui.pack.color(TEXT));
        search.setHintTextColor(ui.pack.color(MUTED));
        search.setTextSize(16);
        search.setHint("Search icons");
        // The query is set before watch() attaches the listener below, so restoring it neither
        // fires a refresh nor resets the position.
        search.setText(query);
        search.setBackground(null);
        search.setMinHeight(ui.dp(52));
        search.setPaddingRelative(ui.dp(15), ui.dp(8), ui.dp(8), ui.dp(8));
        LinearLayout searchBox = ui.horizontal();
        searchBox.setBackground(ui.surface(18, false));
        searchBox.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView clear = ui.label(CLOSE, 23);
        clear.setGravity(Gravity.CENTER);
        clear.setContentDescription("Clear search");
        // Clearing sets empty text, which reaches the watch listener, and that refreshes the grid
        // and hides this button.
        ui.action(clear, () -> search.setText(""), 12);
        clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        LinearLayout.LayoutParams clearParam = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        clearParam.setMarginEnd(ui.dp(2));
        searchBox.addView(clear, clearParam);
        ui.root.addView(searchBox, margin());

        HorizontalScrollView chips = new HorizontalScrollView(ui);
        chips.setHorizontalScrollBarEnabled(true);
        chips.setPadding(ui.dp(15), 0, ui.dp(15), ui.dp(6));
        chips.setClipToPadding(false);
        LinearLayout chipsRow = ui.horizontal();
        chips.addView(chipsRow, new HorizontalScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.root.addView(chips, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView count = ui.text("", 14, MUTED);
        count.setPadding(ui.dp(4), ui.dp(3), 0, ui.dp(3));
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.root.addView(count, margin());

        TextView empty = ui.text("No icons match this view.", 16, MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);

        grid = new GridView(ui);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(ui.dp(99));
        grid.setVerticalSpacing(ui.dp(7));
        grid.setHorizontalSpacing(ui.dp(7));
        grid.setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(8));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        ui.root.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ui.root.addView(grid, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The empty label takes the grid's place whenever the adapter has no items.
        grid.setEmptyView(empty);

        IconAdapter adapter = new IconAdapter();
        grid.setAdapter(adapter);
        // Favorites are counted once here for the initial chip labels; later changes only update
        // the Favorites chip through refreshFavorites.
        int favoriteCount = countFavorites();
        Map<String, TextView> chipMap = new LinkedHashMap<>();
        for (String name : categories) {
            int itemCount = categoryCount(name, favoriteCount);
            TextView chip = ui.label(name + " · " + ui.number(itemCount), 14);
            chip.setGravity(Gravity.CENTER);
            chip.setSingleLine();
            chip.setMinHeight(ui.dp(48));
            chip.setPadding(ui.dp(12), ui.dp(5), ui.dp(12), ui.dp(5));
            chip.setContentDescription(name + ", " + ui.iconQuantity(itemCount));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.setMarginEnd(ui.dp(6));
            chipsRow.addView(chip, parameters);
            chipMap.put(name, chip);
            chip.setOnClickListener(ignored -> {
                // Tapping the chip that is already selected does nothing, which keeps the scroll
                // position.
                if (name.equals(category)) return;
                styleChip(chipMap.get(category), false);
                category = name;
                styleChip(chip, true);
                // Centres the chip in the row: a chip at left 300 and width 100 in a 400-wide row
                // scrolls to 300 + 50 - 200 = 150.
                chips.smoothScrollTo(chip.getLeft() + chip.getWidth() / 2 - chips.getWidth() / 2, 0);
                refresh(adapter, count, categoryCount(category, countFavorites()));
                // The position is reset after refresh because the new category's list no longer
                // matches the old index.
                position = 0;
                grid.setSelection(0);
            });
            chip.setFocusable(true);
            styleChip(chip, name.equals(category));
        }
        TextView selectedChip = chipMap.get(category);
        if (selectedChip != null) {
            // Posted because chip positions and widths are zero until layout has run; after
            // layout, the restored chip is centred the same way as on a tap.
            chips.post(() -> chips.scrollTo(
                    selectedChip.getLeft() + selectedChip.getWidth() / 2 - chips.getWidth() / 2, 0));
        }
        refresh(adapter, count, categoryCount(category, countFavorites()));
        refreshFavorites = () -> {
            int favorites = countFavorites();
            TextView favoriteChip = chipMap.get(FAVORITES);
            favoriteChip.setText("Favorites · " + ui.number(favorites));
            favoriteChip.setContentDescription("Favorites, " + ui.iconQuantity(favorites));
            if (FAVORITES.equals(category)) {
                // The first visible item and its pixel offset are captured before refresh rebuilds
                // the list, so removing a favorite does not jump the grid back to the top.
                int first = grid.getFirstVisiblePosition();
                View firstView = grid.getChildAt(0);
                int offset = firstView == null ? 0 : firstView.getTop() - grid.getPaddingTop();
                refresh(adapter, count, favorites);
                // Clamped to the new last index, because unfavoriting shrinks the list: first 5
                // with 3 items left gives min(5, 2) = 2, and an empty list gives max(0, -1) = 0.
                grid.setSelectionFromTop(Math.min(first, Math.max(0, adapter.getCount() - 1)), offset);
            }
        };
        grid.setSelection(position);
        grid.setOnItemClickListener((a, v, i, id) -> {
            // Saves the scroll position before the detail view replaces the grid in choosing mode.
            position = grid.getFirstVisiblePosition();
            showDetail(adapter.getItem(i));
        });
        watch(search, text -> {
            query = text;
            clear.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            refresh(adapter, count, categoryCount(category, countFavorites()));
            position = 0;
            grid.setSelection(0);
        });
        // Moving focus to the root stops the search field from taking focus when the screen opens.
        ui.root.setFocusableInTouchMode(true);
        ui.root.requestFocus();
        // In explore mode this reopens a popup on top of the fresh grid, for example after restore
        // set detail.
        if (detail != null) showDetail(detail);
    }

    boolean back() {
        // A false result tells the caller that no detail view is open, so it should handle the
        // back press itself.
        if (detail == null) return false;
        // The dialog's dismiss listener clears detail and previewDialog, so the grid underneath
        // stays as it is.
        if (previewDialog != null) previewDialog.dismiss();
        else {
            detail = null;
            // Choosing mode: the preview replaced the grid, so the grid is rebuilt from the saved
            // query, category and position.
            show();
        }
        return true;
    }

    void close() {
        if (previewDialog != null) {
            // The listener is removed first so dismissing does not clear detail; the open icon
            // survives for save and can reappear on the next show.
            previewDialog.setOnDismissListener(null);
            previewDialog.dismiss();
            previewDialog = null;
        }
    }

    void restore(Bundle state) {
        if (state == null) return;
        query = state.getString("iconQuery", "");
        String savedCategory = state.getString("iconCategory", ALL_ICONS);
        // A saved category that this pack no longer offers is ignored, and the current category
        // stays.
        if (categories.contains(savedCategory)) category = savedCategory;
        position = state.getInt("iconPosition");
        String savedDetail = state.getString("iconDetail", "");
        // The icon is matched by drawable name; if the name is unknown, detail stays unchanged,
        // and if duplicates exist the last match wins.
        for (Icon icon : icons) if (icon.drawable.equals(savedDetail)) detail = icon;
    }

    void save(Bundle state) {
        state.putString("iconQuery", query);
        state.putString("iconCategory", category);
        // While the grid exists, its live scroll position is saved; otherwise the position
        // recorded before the detail view opened is used.
        state.putInt("iconPosition", grid == null ? position : grid.getFirstVisiblePosition());
        if (detail != null) state.putString("iconDetail", detail.drawable);
    }

    private void styleChip(TextView chip, boolean selected) {
        GradientDrawable chipBackground = ui.surface(15, selected);
        // Only the selected chip gets the accent outline; the ripple wraps the surface so the chip
        // still shows feedback when touched.
        if (selected) chipBackground.setStroke(ui.dp(1), ui.pack.color(ACCENT));
        chip.setBackground(new RippleDrawable(ui.rippleColor(), chipBackground, null));
        chip.setTextColor(ui.pack.color(selected ? TEXT : MUTED));
        chip.setSelected(selected);
    }

    private void styleFavorite(TextView button, boolean selected) {
        button.setText(selected ? HEART_FILLED : HEART_OUTLINE);
        button.setTextColor(ui.pack.color(selected ? ACCENT : TEXT));
        button.setSelected(selected);
        button.setContentDescription(selected ? "Remove from Favorites" : "Add to Favorites");
    }

    /**
     * Gives the full size of a chip's category, ignoring the query; refresh uses it as the total
     * in "visible of total".
     */
    private int categoryCount(String name, int favorites) {
        switch (name) {
            case FAVORITES:
                return favorites;
            case NEW:
                return newCount;
            case ALTERNATIVES:
                return alternativeCount;
            case ALL_ICONS:
                return icons.size();
            default:
                return sectionCounts.getOrDefault(name, 0);
        }
    }

    private int countFavorites() {
        // Only favorites that name an icon in this pack are counted, so leftover names in the
        // stored set do not add to the count.
        Set<String> saved = preferences.getStringSet("favorites", Collections.emptySet());
        int total = 0;
        for (Icon icon : icons) if (saved.contains(icon.drawable)) total++;
        return total;
    }

    private LinearLayout.LayoutParams margin() {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        parameters.setMargins(ui.dp(15), 0, ui.dp(15), ui.dp(6));
        return parameters;
    }

    private void refresh(IconAdapter adapter, TextView count, int total) {
        Set<String> saved = preferences.getStringSet("favorites", Collections.emptySet());
        // An empty or blank query matches every icon, because contains("") is always true.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        adapter.items.clear();
        for (Icon icon : icons) {
            boolean matchesCategory;
            switch (category) {
                case ALL_ICONS:
                    matchesCategory = true;
                    break;
                case FAVORITES:
                    matchesCategory = saved.contains(icon.drawable);
                    break;
                case NEW:
                    matchesCategory = icon.isNew;
                    break;
                case ALTERNATIVES:
                    matchesCategory = !icon.family.isEmpty();
                    break;
                default:
                    matchesCategory = category.equals(icon.category);
                    break;
            }
            if (matchesCategory
                    && (icon.title.toLowerCase(Locale.ROOT).contains(needle) || icon.drawable.contains(needle))) {
                adapter.items.add(icon);
            }
        }
        int visible = adapter.items.size();
        // With no query the label gives only the visible count; with one, a query matching 3 of a
        // 40-icon category shows number(3) + " of " + iconQuantity(40).
        count.setText(needle.isEmpty() ? ui.iconQuantity(visible) : ui.number(visible) + " of " + ui.iconQuantity(total));
        adapter.notifyDataSetChanged();
    }

    static void watch(EditText field, Consumer<String> listener) {
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int before, int count) {}

            // Fires on every change, including programmatic setText, so each keystroke refilters
            // the whole icon list.
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                listener.accept(text.toString());
            }

            public void afterTextChanged(Editable text) {}
        });
    }

    private final class IconAdapter extends BaseAdapter {
        /**
         * Filled only by refresh, which clears and refills this list and then notifies the grid.
         */
        final List<Icon> items = new ArrayList<>();

        public int getCount() { return items.size(); }
        public Icon getItem(int position) { return items.get(position); }
        /**
         * Ids are list positions, so they change whenever the filter changes.
         */
        public long getItemId(int position) { return position; }

        public View getView(int index, View reuse, ViewGroup parent) {
            // Recycled views are always Tiles made by this adapter, so they are rebound in place.
            Tile tile = reuse instanceof Tile ? (Tile) reuse : new Tile();
            tile.bind(getItem(index));
            return tile;
        }
    }

    private final class Tile extends LinearLayout {
        final ImageView image;
        final TextView name;

        Tile() {
            super(ui);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setBackground(ui.surface(12, false));
            setPadding(ui.dp(5), ui.dp(8), ui.dp(5), ui.dp(8));
            // Starts with an empty image that bind() replaces, so a Tile is usable only after
            // bind.
            image = ui.art("");
            addView(image, new LinearLayout.LayoutParams(ui.dp(58), ui.dp(58)));
            name = ui.text("", 12, TEXT);
            name.setGravity(Gravity.CENTER);
            name.setLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            addView(name, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        void bind(Icon icon) {
            image.setImageResource(ui.pack.drawable(icon.drawable));
            name.setText(icon.title);
            setContentDescription(icon.title);
        }
    }

    private void showDetail(Icon icon) {
        detail = icon;
        IBinder token = ui.root == null ? null : ui.root.getWindowToken();
        // Hides the keyboard that the search field may have opened before the preview covers the
        // grid.
        if (token != null) ui.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(token, 0);
        if (pick == null) {
            showPopup(icon);
            return;
        }
        // Clearing grid makes save() store the position field instead of reading a detached view.
        grid = null;
        ui.base();
        ui.header("Icon preview", this::back);
        LinearLayout content = ui.scroll();
        addPreview(content, icon);
        TextView select = ui.button("Select this icon", () -> pick.accept(icon));
        select.setGravity(Gravity.CENTER);
        select.setTextColor(ui.pack.color(ACCENT));
        ui.root.addView(select, margin());
    }

    private void showPopup(Icon icon) {
        // One dialog is reused when switching between alternatives; setContentView below swaps its
        // content, and sizing and show happen only on creation.
        boolean create = previewDialog == null;
        if (create) {
            previewDialog = new Dialog(ui);
            previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            previewDialog.setCanceledOnTouchOutside(true);
            previewDialog.setOnDismissListener(iconDialog -> {
                // Closing the popup by any route (outside tap, close button, back()) ends the
                // detail state.
                previewDialog = null;
                detail = null;
            });
        }
        LinearLayout dialog = ui.vertical();
        dialog.setBackground(ui.surface(24, false));
        dialog.setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(12));
        LinearLayout heading = ui.horizontal();
        heading.addView(ui.label("Icon preview", 18),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = ui.button(CLOSE, () -> previewDialog.dismiss());
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close preview");
        heading.addView(close, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        dialog.addView(heading);
        ui.spacer(dialog, 8);
        ScrollView scroll = new ScrollView(ui);
        LinearLayout content = ui.vertical();
        scroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addPreview(content, icon);
        if (ui instanceof MainActivity) {
            content.addView(ui.button("Apply this pack", () -> {
                // The popup is dismissed before the other screen is shown, so it does not stay on
                // top.
                previewDialog.dismiss();
                ((MainActivity) ui).show("apply");
            }));
        }
        previewDialog.setContentView(dialog);
        if (create) {
            Window window = previewDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width is the smaller of 420dp and the available width, minus a 16dp margin per
            // side: on a 360dp-wide root, min(420, 360) - 32 = 328dp. Before layout the root width
            // is 0, so the display width is used.
            int maxWidth = Math.min(
                    ui.dp(420),
                    ui.root.getWidth() > 0
                            ? ui.root.getWidth()
                            : ui.getResources().getDisplayMetrics().widthPixels) - ui.dp(32);
            window.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            previewDialog.show();
        }
    }

    private void addPreview(LinearLayout content, Icon icon) {
        LinearLayout card = ui.vertical();
        card.setBackground(ui.surface(22, true));
        card.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(14));
        LinearLayout title = ui.horizontal();
        LinearLayout names = ui.vertical();
        names.addView(ui.label(icon.title, 20));
        names.addView(ui.text(icon.category.isEmpty() ? "All Icons" : icon.category, 13, MUTED));
        title.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView favoriteButton = ui.label("", 25);
        favoriteButton.setGravity(Gravity.CENTER);
        ui.action(favoriteButton, () -> {
            // The set from SharedPreferences is copied because the returned instance must not be
            // modified; remove() returning false means the icon was not saved, so it is added.
            Set<String> saved = new HashSet<>(preferences.getStringSet("favorites", Collections.emptySet()));
            if (!saved.remove(icon.drawable)) saved.add(icon.drawable);
            preferences.edit().putStringSet("favorites", saved).apply();
            styleFavorite(favoriteButton, saved.contains(icon.drawable));
            // Only explore mode has a live grid behind the preview; in choosing mode the grid is
            // rebuilt on back(), which counts again.
            if (pick == null) refreshFavorites.run();
        }, 15);
        styleFavorite(favoriteButton, preferences.getStringSet("favorites", Collections.emptySet()).contains(icon.drawable));
        LinearLayout.LayoutParams favoriteParam = new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
        favoriteParam.setMarginStart(ui.dp(8));
        title.addView(favoriteButton, favoriteParam);
        card.addView(title);
        FrameLayout artFrame = new FrameLayout(ui);
        // Drops the accent's alpha so 0x24 can be applied, about 14% opacity, giving a faint
        // accent centre that fades into the background colour.
        int accent = ui.pack.color(ACCENT) & 0x00ffffff;
        GradientDrawable glow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x24000000 | accent, ui.pack.color(BACKGROUND)});
        glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        glow.setGradientRadius(ui.dp(103));
        glow.setCornerRadius(ui.dp(16));
        artFrame.setBackground(glow);
        artFrame.addView(ui.art(icon.drawable), new FrameLayout.LayoutParams(
                ui.dp(150), ui.dp(150), Gravity.CENTER));
        LinearLayout.LayoutParams artParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(184));
        artParam.topMargin = ui.dp(12);
        card.addView(artFrame, artParam);
        content.addView(card);
        // Alternatives follow the card inside the same scrolling content, so the popup and the
        // full screen share this layout.
        showAlternatives(content, icon);
        ui.spacer(content, 10);
    }

    private void showAlternatives(LinearLayout content, Icon icon) {
        if (icon.family.isEmpty()) return;
        LinearLayout row = ui.horizontal();
        for (Icon candidate : icons) {
            // The icon is excluded by identity, so an identical duplicate entry still appears as
            // its own alternative.
            if (candidate == icon || !icon.family.equals(candidate.family)) continue;
            Tile option = new Tile();
            option.bind(candidate);
            // Tapping an alternative goes through showDetail, which refills the same popup in
            // explore mode or rebuilds the screen in choosing mode.
            ui.action(option, () -> showDetail(candidate), 12);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ui.dp(100), ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.setMarginEnd(ui.dp(7));
            row.addView(option, parameters);
        }
        // A family with no other member shows no heading or row.
        if (row.getChildCount() == 0) return;
        ui.spacer(content, 15);
        content.addView(ui.label("Alternatives", 19));
        ui.spacer(content, 7);
        HorizontalScrollView scroll = new HorizontalScrollView(ui);
        scroll.setHorizontalScrollBarEnabled(true);
        scroll.addView(row, new HorizontalScrollView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
