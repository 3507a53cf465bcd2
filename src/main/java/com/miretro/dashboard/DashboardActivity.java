/*
 * Base activity that builds its whole interface in code. onCreate decides light or dark once
 * through lightAppearance, creates the Pack that supplies every color and drawable, and sets up a
 * transparent, edge-to-edge window. A subclass then calls base to create the root column, then
 * header and scroll, and uses the widget helpers to fill the screen. base needs pack and the later
 * helpers need root, so this order must hold. A two-thread worker pool is shared with subclasses
 * and stopped in onDestroy.
 */
package com.miretro.dashboard;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class DashboardActivity extends Activity {
  /**
   * shutdownNow in onDestroy drops queued tasks and interrupts running ones, so background work
   * must not outlive the activity.
   */
  final ExecutorService worker = Executors.newFixedThreadPool(2);
  Pack pack;
  LinearLayout root;
  /**
   * Set once in onCreate. The theme, the system bar icon flags and rippleColor all read it.
   */
  private boolean light;

  void action(View view, Runnable action, int radius) {
    action(view, action, radius, 255);
  }

  /**
   * Makes any view a control: a filled gradient surface sits under a ripple, and the view is made
   * focusable so it can be reached without touch.
   */
  void action(View view, Runnable action, int radius, int alpha) {
    GradientDrawable shape = surface(radius, true, alpha);
    view.setBackground(new RippleDrawable(rippleColor(), shape, null));
    view.setFocusable(true);
    view.setOnClickListener(v -> action.run());
  }

  ImageView art(String name) {
    ImageView view = new ImageView(this);
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    view.setImageResource(pack.drawable(name));
    // The image is decorative, so screen readers skip it.
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /**
   * Needs pack, so it must run after onCreate. It must also run before header or scroll, which add
   * rows to root.
   */
  void base() {
    root = vertical();
    if (Build.VERSION.SDK_INT >= 29) {
      root.setForceDarkAllowed(false);
    }
    root.setBackgroundColor(pack.color("background"));
    // onCreate draws behind the system bars, so the root is padded by the bar, cutout and keyboard
    // insets to keep content visible. The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(
            insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    setContentView(root);
    // Asks for a new inset pass, so the listener pads root as soon as it becomes the content view.
    root.requestApplyInsets();
  }

  TextView button(String text, Runnable action) {
    TextView view = label(text, 16);
    // Keeps the tap target at least 48dp tall.
    view.setMinHeight(dp(48));
    view.setPadding(dp(14), dp(9), dp(14), dp(9));
    action(view, action, 14);
    return view;
  }

  int dp(float value) {
    // Converts dp to pixels and rounds. For example, 48dp at density 2.75 gives 132px.
    return Math.round(getResources().getDisplayMetrics().density * value);
  }

  void feedback(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  void header(String title, Runnable back) {
    LinearLayout row = horizontal();
    row.setPadding(dp(15), dp(8), dp(15), dp(10));
    // The single angle-quote glyph serves as the back arrow. The content description gives screen
    // readers a word for it.
    TextView back_button = button("\u2039", back);
    back_button.setGravity(Gravity.CENTER);
    back_button.setContentDescription("Back");
    row.addView(back_button, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView heading = label(title, 24);
    heading.setPadding(dp(14), 0, 0, 0);
    // Width 0 with weight 1 lets the title fill whatever width the back button leaves.
    row.addView(heading, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    root.addView(row, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  LinearLayout horizontal() {
    LinearLayout view = new LinearLayout(this);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  String iconQuantity(int count) {
    // Formats the count for the current locale. In English, 1 gives "1 icon" and 1234 gives "1,234
    // icons".
    return number(count) + (count == 1 ? " icon" : " icons");
  }

  TextView label(String text, float size) {
    TextView view = text(text, size, "text");
    view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  boolean lightAppearance() {
    // Subclasses override this to choose the light palette. The default is dark.
    return false;
  }

  String number(int count) {
    return NumberFormat.getIntegerInstance().format(count);
  }

  @Override protected void onCreate(Bundle saved) {
    // Decided before super.onCreate, because setTheme must come before the window's views are
    // built.
    light = lightAppearance();
    if (light) {
      setTheme(R.style.DashboardLightTheme);
    }
    super.onCreate(saved);
    if (Build.VERSION.SDK_INT >= 29) {
      getWindow().getDecorView().setForceDarkAllowed(false);
    }
    pack = new Pack(this, light);
    // A color of 0 makes both bars fully transparent, so the root background shows through.
    getWindow().setStatusBarColor(0);
    getWindow().setNavigationBarColor(0);
    if (Build.VERSION.SDK_INT >= 29) {
      getWindow().setNavigationBarContrastEnforced(false);
    }
    // Draw edge to edge behind the system bars.
    int edgeToEdge = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    // Light mode adds dark-icon flags for the bars. The navigation bar flag is only used from API
    // 26.
    int visibility = light
        ? (Build.VERSION.SDK_INT >= 26
            ? edgeToEdge | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            : edgeToEdge | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        : edgeToEdge;
    getWindow().getDecorView().setSystemUiVisibility(visibility);
    // Resizes the window for the keyboard so the scroll area shrinks instead of being covered.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  @Override protected void onDestroy() {
    worker.shutdownNow();
    super.onDestroy();
  }

  ColorStateList rippleColor() {
    // Light mode uses black at alpha 0x20 (about 12.5%). Dark mode uses white at alpha 0x28 (about
    // 16%).
    return ColorStateList.valueOf(light ? 0x20000000 : 0x28FFFFFF);
  }

  /**
   * Height 0 with weight 1 makes the scroll view take the root height left below the header, so
   * the header stays fixed. Returns the inner column, which is padded on the sides and bottom.
   */
  LinearLayout scroll() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setClipToPadding(false);
    scroll.setVerticalScrollBarEnabled(false);
    root.addView(scroll, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout content = vertical();
    content.setPadding(dp(15), 0, dp(15), dp(12));
    scroll.addView(content, new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return content;
  }

  void spacer(LinearLayout parent, int height) {
    // An invisible view 1px wide and the given dp tall, used for vertical gaps.
    parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
  }

  GradientDrawable surface(int radius, boolean filled) {
    return surface(radius, filled, 255);
  }

  GradientDrawable surface(int radius, boolean filled, int alpha) {
    // Keep the palette RGB and apply the requested alpha.
    int fill = (alpha << 24) | (0x00FFFFFF & pack.color("surface"));
    // The alpha replaces the palette's alpha byte. For example, alpha 0x80 and a surface of
    // 0xFF202020 give a fill of 0x80202020.
    int highlight = (alpha << 24) | (0x00FFFFFF & pack.color("highlight"));
    // A filled shape runs diagonally from highlight at top-left to fill at bottom-right. An
    // unfilled one is a flat fill.
    GradientDrawable shape = filled
        ? new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{highlight, fill})
        : new GradientDrawable();
    if (!filled) {
      shape.setColor(fill);
    }
    shape.setCornerRadius(dp(radius));
    // The border always uses the palette's own "edge" color and ignores the requested alpha.
    shape.setStroke(dp(1), pack.color("edge"));
    return shape;
  }

  TextView text(String value, float size, String role) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    // The role is the palette key for the text color, such as "text".
    view.setTextColor(pack.color(role));
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  LinearLayout vertical() {
    LinearLayout view = new LinearLayout(this);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }
}
