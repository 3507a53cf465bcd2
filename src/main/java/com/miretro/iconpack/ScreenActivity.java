/*
 * Provides a base screen that subclasses build on, sharing the theme, pack repository, UI kit and
 * host column through protected fields. onCreate creates the shared objects and tints the status
 * and navigation bars with the theme's background colour. A subclass then calls shell, which
 * builds a header with a back control and titles and sets the host column below it. shell needs
 * the ui and theme that onCreate sets, and scrolling needs the host that shell sets, so the calls
 * must come in that order. destination reads an enum name from the launching intent, and feedback
 * shows a short toast.
 */
package com.miretro.iconpack;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.miretro.iconpack.data.PackRepository;
import com.miretro.iconpack.ui.PackTheme;
import com.miretro.iconpack.ui.ScreenKit;
import com.miretro.iconpack.ui.ThemedPanel;
import com.miretro.iconpack.ui.UiStyle;

public abstract class ScreenActivity extends Activity {
    protected PackTheme theme;
    protected PackRepository repository;
    protected ScreenKit ui;
    protected LinearLayout host;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        theme = new PackTheme(this);
        repository = new PackRepository(this);
        ui = new ScreenKit(this, theme);
        getWindow().setStatusBarColor(theme.color("background"));
        getWindow().setNavigationBarColor(theme.color("background"));
    }

    /**
     * Returns the Destination named by the intent's "destination" extra. A missing extra makes
     * valueOf throw on null, and an unknown name makes it throw as well, so both cases return
     * fallback.
     */
    protected Destination destination(Destination fallback) {
        try {return Destination.valueOf(getIntent().getStringExtra("destination"));}
        catch (Exception ignored){return fallback;}
    }

    /**
     * Builds the root column and installs it as the content view, and assigns host, which
     * subclasses and scrolling add their views to.
     */
    protected void shell(String title, String label) {
        LinearLayout root = ui.column(); root.setTag("screen_root");
        root.setBackground(new ThemedPanel(theme, getResources().getDisplayMetrics().density, false, true));
        // On API 30 and above the window draws behind the system bars, so the root pads itself by
        // the combined bar, cutout and keyboard insets. Below API 30 this listener is not
        // installed.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
        }
        LinearLayout header = ui.row(); header.setPadding(ui.dp(8), ui.dp(10), ui.dp(20), ui.dp(14));
        TextView back = ui.text("‹", 32, false); back.setGravity(Gravity.CENTER); back.setTag("screen_back");
        ui.clickable(back, "Back", this::finish);
        header.addView(back, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(52)));
        LinearLayout titles = ui.column(); ui.add(titles, ui.eyebrow(label), 0);
        ui.add(titles, UiStyle.text(this, theme, title, UiStyle.Role.PAGE), 3);
        // A width of 0 with weight 1 lets the titles take whatever row width is left after the
        // 48dp back control.
        header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(header);
        host = ui.column(); host.setPadding(ui.dp(18), ui.dp(6), ui.dp(18), ui.dp(12));
        // A height of 0 with weight 1 makes host fill all the space below the header.
        root.addView(host, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    protected LinearLayout scrolling() {
        ScrollView scroller = new ScrollView(this); scroller.setFillViewport(false); scroller.setClipToPadding(false);
        LinearLayout content = ui.column(); scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // The scroll view fills host, and callers must add their content to the returned inner
        // column, not to host.
        host.addView(scroller, new LinearLayout.LayoutParams(-1, -1)); return content;
    }

    protected void feedback(String message) {Toast.makeText(this, message, Toast.LENGTH_SHORT).show();}
}
