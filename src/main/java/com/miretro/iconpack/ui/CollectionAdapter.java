/*
 * Backs a list or grid of catalog JSON objects with cards in one of three layouts fixed at
 * construction: icons, products or the default. Ordinary items reuse a card through a Holder
 * stored as the card's tag. An item whose integrationState is BUILT_IN gets a freshly built
 * live-widget preview card on each call. Icon cards can carry a heart that toggles IconFavorites
 * and then runs the caller's callback. setFavorites must be called before cards are first built
 * for hearts to appear. submit replaces the whole list and notifies the view.
 */
package com.miretro.iconpack.ui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.iconpack.data.IconFavorites;
import com.miretro.iconpack.data.PackRepository;
import com.miretro.iconpack.widgets.BasicWidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Reuses icon/product card views so large collections do not allocate a view per item. */
public final class CollectionAdapter extends BaseAdapter {
    private final ScreenKit ui;
    /**
     * When true, the icon layout wins; products only matters when icons is false, and both false
     * give the default layout.
     */
    private final boolean icons;
    private final boolean products;
    /**
     * Null until setFavorites is called; no heart is created while it is null.
     */
    private IconFavorites favorites;
    private Runnable favoritesChanged;
    private List<JSONObject> items = new ArrayList<>();

    public CollectionAdapter(ScreenKit ui, boolean icons) { this(ui, icons, false); }

    public CollectionAdapter(ScreenKit ui, boolean icons, boolean products) {
        this.ui = ui;
        this.icons = icons;
        this.products = products;
    }

    /**
     * favoritesChanged runs after every heart tap, so it must not be null when favorites is set.
     */
    public void setFavorites(IconFavorites favorites, Runnable favoritesChanged) {
        this.favorites = favorites;
        this.favoritesChanged = favoritesChanged;
    }

    public void submit(List<JSONObject> values) {
        // Copies values, so later changes to the caller's list have no effect until the next
        // submit.
        items = new ArrayList<>(values);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public JSONObject getItem(int position) { return items.get(position); }
    /**
     * Ids are positions, so they change whenever submit reorders the list.
     */
    @Override public long getItemId(int position) { return position; }

    /**
     * Views of one reusable card, kept as the card's tag so a recycled view can be rebound without
     * lookups.
     */
    private static final class Holder {
        LinearLayout cell;
        ImageView image;
        ImageButton heart;
        TextView title;
        TextView caption;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JSONObject item = getItem(position);
        // Live widget cards are never recycled: their tag is a String, so the Holder check below
        // rejects them when they come back.
        if ("BUILT_IN".equals(item.optString("integrationState"))) {
            LinearLayout card = ui.panel(false);
            View preview = BasicWidgetProvider.views(ui.context, item.optString("type"))
                    .apply(ui.context, card);
            // The preview is made inert so taps land on the card rather than inside the preview.
            preview.setOnClickListener(null);
            preview.setClickable(false);
            preview.setFocusable(false);
            card.addView(preview, new LinearLayout.LayoutParams(-1, ui.dp(104)));
            ui.add(card, ui.text(PackRepository.title(item), 18, true), 12);
            ui.add(card,
                    ui.muted(item.optString("type") + " · Live device data", 11), 4);
            ui.add(card, ui.eyebrow("VIEW / ADD WIDGET →"), 10);
            card.setContentDescription(PackRepository.title(item) + ". View details");
            card.setTag("live_widget");
            return card;
        }
        // A recycled view is reused only if its tag is a Holder; null or a live-widget card builds
        // a new one.
        Holder holder = view == null || !(view.getTag() instanceof Holder) ? null : (Holder) view.getTag();
        if (holder == null) {
            holder = new Holder();
            holder.cell = ui.panel(false);
            holder.cell.setPadding(ui.dp(10), ui.dp(12), ui.dp(10), ui.dp(12));
            holder.cell.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.image = new ImageView(ui.context);
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            holder.image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Image height is 76 dp for icons, 146 dp for products and 100 dp otherwise.
            holder.cell.addView(
                    holder.image,
                    new LinearLayout.LayoutParams(-1, ui.dp(icons ? 76 : products ? 146 : 100)));
            // Title size is 11 sp for icons, 15 for products and 16 for the default, and the last
            // flag is false only for icons.
            holder.title = ui.text("", icons ? 11 : products ? 15 : 16, !icons);
            holder.title.setGravity(icons ? Gravity.CENTER : Gravity.START);
            // Two minimum lines in icon and product modes keep one- and two-line titles equally
            // tall.
            holder.title.setMinLines(icons || products ? 2 : 1);
            holder.title.setMaxLines(2);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            ui.add(holder.cell, holder.title, 5);
            // The heart is decided once per holder: a holder built while favorites was null has no
            // heart even after setFavorites.
            if (icons && favorites != null) {
                holder.heart = new ImageButton(ui.context);
                holder.heart.setBackgroundColor(Color.TRANSPARENT);
                holder.heart.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.heart.setPadding(ui.dp(13), ui.dp(13), ui.dp(13), ui.dp(13));
                // The heart takes no focus, so focus stays with the cell.
                holder.heart.setFocusable(false);
                holder.cell.addView(holder.heart,
                        new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            }
            holder.caption = ui.muted("", 11);
            holder.caption.setMinLines(1);
            holder.caption.setMaxLines(2);
            holder.caption.setEllipsize(TextUtils.TruncateAt.END);
            // The caption is attached only in the default layout; in the other modes it is filled
            // in below but never shown.
            if (!icons && !products) ui.add(holder.cell, holder.caption, 3);
            holder.cell.setTag(holder);
            view = holder.cell;
        }
        JSONObject entry = getItem(position);
        holder.title.setText(PackRepository.title(entry));
        holder.caption.setText(PackRepository.caption(entry));
        // INVISIBLE rather than GONE keeps the caption's space, so default cards with and without
        // a caption stay the same height.
        holder.caption.setVisibility(PackRepository.caption(entry).isEmpty()
                ? View.INVISIBLE : View.VISIBLE);
        holder.cell.setContentDescription(PackRepository.title(entry) + ". View details");
        if (holder.heart != null) {
            // State is read from favorites on every bind, so a recycled heart reflects its current
            // entry.
            boolean saved = favorites.contains(entry);
            holder.heart.setImageDrawable(
                    new FavoriteHeart(ui.theme.color("accent"), saved));
            holder.heart.setSelected(saved);
            holder.heart.setTag("favorite_" + IconFavorites.key(entry));
            holder.heart.setContentDescription((saved ? "Remove " : "Add ")
                    + PackRepository.title(entry)
                    + (saved ? " from Favorites" : " to Favorites"));
            // The listener is replaced on each bind, capturing the entry currently shown.
            holder.heart.setOnClickListener(clicked -> {
                favorites.toggle(entry);
                favoritesChanged.run();
            });
        }
        // Icons are requested at a 256 px bound, other cards at 768 px.
        AssetImages.load(
                ui.context, holder.image, entry.optString("image"), icons ? 256 : 768);
        return view;
    }
}
