/*
 * Builds one tappable promotion card, for watch faces or icon packs, that runs a supplied action
 * on click. A theme flag picks between a compact horizontal row (title, artwork, chevron) and a
 * taller vertical card (artwork with category, title, bottom-aligned explore link). Both layouts
 * choose artwork by the same rule and present themselves to accessibility services as a single
 * button labeled by the title.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class PromoEntry extends LinearLayout {
    @Override
    public CharSequence getAccessibilityClassName() {
        return Button.class.getName();
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public PromoEntry(
        Context context,
        PackTheme theme,
        JSONObject content,
        boolean watchFaces,
        Runnable action
    ) {
        super(context);
        setOrientation(VERTICAL);
        int panelPadding = dp(theme.number("homePromoPadding", 12));
        setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
        setGravity(Gravity.TOP);
        float density = getResources().getDisplayMetrics().density;
        setBackground(new ThemedPanel(theme, density, watchFaces, false, false));
        // The ripple keeps the accent's RGB and forces alpha to 0x33, about 20%; since & binds
        // before |, an accent of 0xFF3366CC becomes 0x333366CC.
        CompatRipple.apply(
            this,
            ColorStateList.valueOf(theme.color("accent") & 0xFFFFFF | 0x33000000),
            new ThemedPanel(theme, density, false, false, false)
        );
        String title = content.optString(
            "title",
            watchFaces ? "EXPLORE WATCH FACES" : "FIND YOUR NEXT ICON PACK"
        );
        // The theme number acts as a flag: values above 0.5, such as 1, choose the compact layout,
        // while 0 or a missing key keep the tall card.
        if (theme.number("compactPromotions", 0f) > .5f) {
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(theme.number("homePromoMinHeight", 64)));
            TextView label = UiStyle.text(context, theme, title, UiStyle.Role.CARD);
            label.setMinLines(2);
            addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // A watch card with homeWatchUseSymbol set uses the dial cue; otherwise a non-empty
            // images array gives a preview of up to 1 image for watch faces or 2 for icon packs;
            // failing that, watch faces fall back to the dial cue and icon packs to an "ICONS"
            // glyph.
            View art = watchFaces
                && theme.number("homeWatchUseSymbol", 0f) > .5f
                ? new WatchDialCue(context, theme)
                : content.optJSONArray("images") != null
                    && content.optJSONArray("images").length() > 0
                    ? new PackIconPreview(
                        context,
                        theme,
                        content.optJSONArray("images"),
                        watchFaces ? 1 : 2
                    )
                    : watchFaces
                        ? new WatchDialCue(context, theme)
                        : new Glyph(context, theme, "ICONS");
            art.setTag(watchFaces ? "watch_visual" : "icon_pack_visual");
            addView(
                art,
                new LinearLayout.LayoutParams(
                    dp(watchFaces ? theme.number("homeCompactWatchWidth", 58) : 72),
                    dp(watchFaces ? theme.number("homeCompactWatchHeight", 50) : 50)
                )
            );
            TextView affordance = UiStyle.text(context, theme, "›", UiStyle.Role.SECTION);
            affordance.setTextColor(theme.color("muted"));
            affordance.setGravity(Gravity.CENTER);
            addView(affordance, new LinearLayout.LayoutParams(dp(22), LinearLayout.LayoutParams.MATCH_PARENT));
            setFocusable(true);
            setClickable(true);
            // The spoken label is the title plus ". Explore", e.g. "FIND YOUR NEXT ICON PACK.
            // Explore".
            setContentDescription(title + ". Explore");
            setTag(watchFaces ? "promo_watch_faces" : "promo_icon_packs");
            // The early return skips the tall layout below; action must be non-null or a tap
            // throws.
            setOnClickListener(view -> action.run());
            return;
        }
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        View art = watchFaces
            && theme.number("homeWatchUseSymbol", 0f) > .5f
            ? new WatchDialCue(context, theme)
            : content.optJSONArray("images") != null && content.optJSONArray("images").length() > 0
                ? new PackIconPreview(
                    context,
                    theme,
                    content.optJSONArray("images"),
                    watchFaces ? 1 : 2
                )
                : watchFaces
                    ? new WatchDialCue(context, theme)
                    : new Glyph(context, theme, "ICONS");
        if (watchFaces) {
            top.setTag("watch_visual_row");
            art.setTag("watch_visual");
        }
        int artWidth = dp(watchFaces ? theme.number("homeWatchPromoArtWidth", 54) : 68);
        int artHeight = dp(watchFaces ? theme.number("homeWatchPromoArtHeight", 52) : 52);
        top.addView(
            art,
            new LinearLayout.LayoutParams(artWidth, artHeight)
        );
        TextView category = ThemedActionButton.label(
            context,
            theme,
            content.optString("category"),
            8,
            true
        );
        category.setTextColor(theme.color("accent"));
        category.setGravity(Gravity.END);
        category.setLetterSpacing(0.05f);
        top.addView(category, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The top row is at least 52 dp tall and grows to fit taller watch art, e.g. 60 dp when
        // homeWatchPromoArtHeight is 60.
        addView(
            top,
            new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                Math.max(dp(52), artHeight)
            )
        );

        TextView label = UiStyle.text(context, theme, title, UiStyle.Role.CARD);
        label.setMinLines(2);
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(8);
        addView(label, labelParams);

        View spacer = new View(context);
        // The zero-height weighted spacer absorbs extra height when the minimum height exceeds the
        // content, pushing the explore link to the card's bottom.
        addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));
        TextView link = UiStyle.action(context, theme, "EXPLORE →");
        link.setMinHeight(dp(28));
        LayoutParams linkParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linkParams.topMargin = dp(4);
        addView(link, linkParams);

        setMinimumHeight(dp(theme.number("homePromoMinHeight", 94)));
        setFocusable(true);
        setClickable(true);
        // TalkBack needs only the promotion itself, not duplicate child labels.
        setContentDescription(title + ". Explore");
        setTag(watchFaces ? "promo_watch_faces" : "promo_icon_packs");
        // Runs after the last child is added so every child, the link included, is hidden from
        // accessibility and only the card's own description is read.
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        setOnClickListener(view -> action.run());
    }
}
