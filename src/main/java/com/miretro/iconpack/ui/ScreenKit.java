/*
 * Builds themed views for screens from a context and a theme. Every size is given in dp and
 * converted with the display density, and colors come from the theme keys "text", "muted" and
 * "accent". The simple builders (column, row, text, muted, panel) are combined into bigger pieces
 * such as the empty-state panel, and buttons and clickable views get a ripple tinted with the
 * accent color.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;

/** Small view-construction helpers shared by screens. */
public final class ScreenKit {
    public final Context context;
    public final PackTheme theme;

    public ScreenKit(Context context, PackTheme theme) {
        this.context = context;
        this.theme = theme;
    }

    public TextView action(String label, boolean filled, Runnable act) {
        // Text buttons are centered vertically only. Filled buttons change this to full centering
        // and get a filled themed background.
        TextView button = UiStyle.action(context, theme, label);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setMinHeight(dp(48));
        button.setLetterSpacing(0.035f);
        if (filled) {
            button.setGravity(Gravity.CENTER);
            button.setPadding(dp(12), 0, dp(12), 0);
            button.setBackground(new ThemedPanel(theme, context.getResources()
                    .getDisplayMetrics().density, true, false, false));
        }
        // This sets the accessibility label and the ripple, so a button's content description is
        // its label.
        clickable(button, label, act);
        return button;
    }

    /**
     * The child fills the parent's width and wraps its content height. The top margin is given in
     * dp.
     */
    public void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    public void clickable(View view, String description, Runnable act) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setContentDescription(description);
        // The ripple keeps the accent's RGB but uses a fixed alpha of 0x33, about 20%. For
        // example, 0xFF3366CC becomes 0x333366CC.
        int ripple = 0x33000000 | (theme.color("accent") & 0x00ffffff);
        CompatRipple.apply(view, ColorStateList.valueOf(ripple),
                new ThemedPanel(theme, context.getResources().getDisplayMetrics().density,
                        false, false, false));
        // The lambda ignores the clicked view and just runs the action.
        view.setOnClickListener(value -> act.run());
    }

    public LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public View cue(JSONArray sources, int widthDp, int heightDp) {
        PackIconPreview preview = new PackIconPreview(context, sources, 3);
        preview.setLayoutParams(new LinearLayout.LayoutParams(
                dp(widthDp), dp(heightDp)));
        return preview;
    }

    public int dp(float value) {
        // Values are rounded to whole pixels. For example, 48 dp at density 2.75 gives 132 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public View empty(String title, String explanation, View cue) {
        LinearLayout panel = panel(false);
        // The panel carries a tag string that View.findViewWithTag can match.
        panel.setTag("collection_empty");
        LinearLayout row = row();
        if (cue != null) {
            // An optional cue gets a fixed 60x60 dp slot at the start of the row.
            row.addView(cue, new LinearLayout.LayoutParams(dp(60), dp(60)));
        }
        LinearLayout text = column();
        add(text, text(title, 19, true), 0);
        add(text, muted(explanation, 12), 6);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The 12 dp gap appears only when there is a cue to separate from the text.
        textParams.setMarginStart(dp(cue == null ? 0 : 12));
        row.addView(text, textParams);
        panel.addView(row);
        return panel;
    }

    public TextView eyebrow(String value) {
        TextView view = text(value, 10, true);
        view.setTextColor(theme.color("accent"));
        // Eyebrow labels are small, bold, accent-colored and widely spaced.
        view.setLetterSpacing(0.09f);
        return view;
    }

    public TextView muted(String value, float sp) {
        TextView view = text(value, sp, false);
        view.setTextColor(theme.color("muted"));
        return view;
    }

    public LinearLayout panel(boolean accent) {
        LinearLayout panel = column();
        panel.setBackground(new ThemedPanel(theme, context.getResources()
                .getDisplayMetrics().density, accent, false, false));
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        // A 2 dp elevation lifts every panel above its parent.
        panel.setElevation(dp(2));
        return panel;
    }

    public LinearLayout row() {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /** A single-line text field with a search IME action. */
    public EditText search(String hint) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setTextSize(14);
        field.setTextColor(theme.color("text"));
        field.setHintTextColor(theme.color("muted"));
        field.setHint(hint);
        field.setTypeface(theme.font(false));
        field.setPadding(dp(12), dp(10), dp(12), dp(10));
        field.setMinHeight(dp(52));
        field.setBackground(new ThemedPanel(theme, context.getResources()
                .getDisplayMetrics().density, false, false, false));
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard shows a search action key. Handling that action is left to the caller's
        // editor listener.
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        return field;
    }

    public TextView text(String value, float sp, boolean bold) {
        // Text uses the same themed label as ThemedActionButton, so the theme's text shadow
        // applies here too.
        return ThemedActionButton.label(context, theme, value, sp, bold);
    }
}
