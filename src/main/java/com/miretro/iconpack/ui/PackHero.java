/*
 * Builds the home hero card from app content JSON and theme numbers. A themed panel sits behind
 * padded content: an eyebrow line on top, then a row pairing a text column (upper-cased name,
 * fixed "ICON PACK" category, optional subtitle, italic footer) with a single-image artwork
 * preview. Most sizes and paddings are theme keys with in-code defaults.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackHero extends HomeSection {
    public PackHero(Context context, PackTheme theme, JSONObject app) {
        super(context, theme);
        setTag("home_hero");
        // The panel is inset only at the bottom while the bottom padding is larger; with the
        // defaults the panel ends 8 dp above the view's bottom and the content 18 dp above it,
        // leaving 10 dp of panel below the text.
        int heroShellInset = dp(theme.number("homeHeroBottomInset", 8));
        setBackground(new InsetDrawable(
            new ThemedPanel(theme, getResources().getDisplayMetrics().density, false, false, false),
            0,
            0,
            0,
            heroShellInset
        ));
        setPadding(
            dp(theme.number("homeHeroPadding", 12)),
            dp(theme.number("homeHeroPaddingTop", 10)),
            dp(theme.number("homeHeroPadding", 12)),
            dp(theme.number("homeHeroPaddingBottom", 18))
        );
        setElevation(dp(theme.number("elevation", 0)));

        // heroEyebrow is used when present, otherwise the publisher string.
        TextView eyebrow = muted(
            app.optString("heroEyebrow", app.optString("publisher")),
            8
        );
        eyebrow.setLetterSpacing(0.16f);
        addView(eyebrow);

        LinearLayout main = new LinearLayout(context);
        main.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Rounded to whole units, so 42.6 becomes 43; it is both the text size and the upper bound
        // passed to autoSize, with 24 as the lower bound.
        int heroNameSize = Math.round(theme.number("homeHeroNameSize", 42));
        TextView title = text(
            app.optString("displayName").toUpperCase(Locale.ROOT),
            heroNameSize,
            true
        );
        title.setMaxLines(1);
        CompatText.autoSize(title, 24, heroNameSize);
        copy.addView(title);
        TextView category = accent("ICON PACK", theme.number("homeHeroCategorySize", 18));
        category.setLetterSpacing(0.16f);
        copy.addView(category);
        String subtitle = app.optString("subtitle");
        if (!subtitle.isEmpty()) {
            TextView subtitleView = muted(subtitle, 12);
            LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            subtitleParams.topMargin = dp(10);
            copy.addView(subtitleView, subtitleParams);
        }
        // The footer view is added even when heroFooter is missing, holding an empty string then.
        TextView detail = muted(app.optString("heroFooter"), 12);
        detail.setTypeface(Typeface.create(theme.font(false), Typeface.ITALIC));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        detailParams.topMargin = dp(10);
        copy.addView(detail, detailParams);
        // Width 0 with weight 1 lets the text column take the width left after the fixed-size
        // artwork.
        main.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The preview gets a one-element array and a limit of 1; if that image fails to load the
        // preview sets itself GONE and takes no space, so the text column spans the row.
        PackIconPreview artwork = new PackIconPreview(
            context,
            theme,
            new JSONArray().put(app.optString("applicationIconImage")),
            1
        );
        main.addView(
            artwork,
            new LinearLayout.LayoutParams(
                dp(theme.number("homeHeroArtWidth", 158)),
                dp(theme.number("homeHeroArtHeight", 148))
            )
        );

        addView(main);
    }
}
