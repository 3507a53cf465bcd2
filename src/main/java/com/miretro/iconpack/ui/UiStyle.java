/*
 * Holds shared spacing constants and builds themed text views. Each Role bundles a text size, a
 * heading flag and a theme color key. The text method builds the label through
 * ThemedActionButton.label, colors it from the role's key, and adds letter spacing and vertical
 * centering for ACTION. The action method normalizes a trailing arrow first.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/** Shared sizing, spacing, and typography primitives. */
public final class UiStyle {
    public static final int CARD_PADDING = 12; public static final int SECTION_GAP = 12; public static final int TEXT_GAP = 4; public static final int PAIR_GAP = 10; public static final int ART_GAP = 8; public static final int TRAY_PADDING = 8; public static final int DETAIL_PADDING = 16;
    public enum Role {
        PAGE(27,true,"text"), SECTION(20,true,"text"), FEATURE(17,true,"text"), CARD(14,true,"text"),
        SECONDARY(11,false,"muted"), ICON(10,false,"muted"), ACTION(12,true,"accent"), META(9,false,"muted"), NAV(10,false,"muted");
        /**
         * The color field is a theme color key looked up through theme.color.
         */
        final int size; final boolean heading; final String color; Role(int size,boolean heading,String color){this.size=size;this.heading=heading;this.color=color;}
    }
    private UiStyle(){}
    public static String actionText(String text){return text.replaceAll("\\s*[→↗]$","\u00A0→");}
    public static TextView text(Context context,PackTheme theme,String value,Role role){TextView text=ThemedActionButton.label(context,theme,value,role.size,role.heading);text.setTextColor(theme.color(role.color));if(role==Role.ACTION){text.setLetterSpacing(0.035f);text.setGravity(Gravity.CENTER_VERTICAL);}return text;}
    public static TextView action(Context context,PackTheme theme,String label){return text(context,theme,actionText(label),Role.ACTION);}
}
