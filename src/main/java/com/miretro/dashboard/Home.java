/*
 * Builds the dashboard home screen into the activity's scrolling column and runs a carousel that
 * slides and fades between rows of showcase icons. The constructor builds the sections from top to
 * bottom. It makes one carousel row per "showcase" entry and wires each card, entry and footer
 * link to a route the activity shows. start() and stop() bracket the live period: start registers
 * scroll, layout and animator-scale listeners that all call update(), and stop removes them and
 * resets. update() posts advance() only while motion is enabled and the carousel is active,
 * focused and at least half on screen, and advance() reposts itself from the incoming row's end
 * action, so one chain runs at a time.
 */
package com.miretro.dashboard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dashboard home screen with its rotating icon carousel. */
final class Home {
  /**
   * Length of each slide-and-fade step; both rows animate for this long.
   */
  private static final long TRANSITION_MS = 850L;
  /**
   * Pause between steps, counted from scheduling in update() or from the end of the previous
   * transition.
   */
  private static final long HOLD_MS = 3000L;

  /**
   * Shared by outgoing and incoming rows so both halves of a step move on the same curve.
   */
  private static final Interpolator EASE = new PathInterpolator(.4f, 0f, .2f, 1f);

  private final MainActivity ui;
  private final ScrollView scroll;
  private final FrameLayout carousel;
  private final LinearLayout[] rows;
  /**
   * Scratch rectangle reused by visible() on every scroll and layout check.
   */
  private final android.graphics.Rect bounds = new android.graphics.Rect();
  /**
   * One fixed Runnable instance, so removeCallbacks in reset() matches exactly what postDelayed
   * queued.
   */
  private final Runnable advance = this::advance;
  private final View.OnScrollChangeListener scrollListener =
      (scrollView, x, y, oldX, oldY) -> update();
  private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::update;

  /**
   * Runs on the main looper so it may touch views; reset() drops any pending step before update()
   * decides whether to reschedule under the new animator setting.
   */
  private final android.database.ContentObserver motionObserver = new android.database.ContentObserver(
      new android.os.Handler(android.os.Looper.getMainLooper())) {
    @Override public void onChange(boolean selfChange) {
      reset();
      update();
    }
  };

  /**
   * Index of the row currently shown; reset() returns it to 0.
   */
  private int current;
  /**
   * True between start() and stop(); visible() fails while false.
   */
  private boolean active;
  /**
   * True while an advance is queued or a transition is running, so update() never posts a second
   * chain.
   */
  private boolean scheduled;

  Home(MainActivity context) {
    ui = context;
    LinearLayout column = ui.scroll();
    // The cast requires the column from ui.scroll() to sit directly inside a ScrollView.
    scroll = (ScrollView) column.getParent();

    column.addView(top(), new LinearLayout.LayoutParams(-1, -2));
    ui.spacer(column, 12);

    LinearLayout hero = ui.vertical();
    hero.setBackground(ui.surface(24, true, cardFillAlpha()));
    hero.setPadding(ui.dp(15), ui.dp(16), ui.dp(15), ui.dp(13));
    LinearLayout identity = ui.horizontal();
    LinearLayout identityText = ui.vertical();
    // Configured size defaults to 38 and is capped there: 44 becomes 38, 30 stays 30.
    TextView headline = ui.label(ui.pack.value("name"),
        Math.min(ui.pack.config.optInt("heroTitleSize", 38), 38));
    headline.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    headline.setIncludeFontPadding(false);
    LinearLayout.LayoutParams mark =
        new LinearLayout.LayoutParams(ui.dp(56), ui.dp(56));
    mark.setMarginEnd(ui.dp(12));
    identity.addView(ui.art(ui.pack.value("identity")), mark);
    identityText.addView(headline);
    TextView subtitle = ui.text(ui.pack.value("subtitle"), 11f, "muted");
    subtitle.setLetterSpacing(.18f);
    subtitle.setPadding(0, ui.dp(4), 0, 0);
    identityText.addView(subtitle);
    identity.addView(identityText, new LinearLayout.LayoutParams(0, -2, 1));
    hero.addView(identity);
    ui.spacer(hero, 10);

    TextView count = ui.text(
        ui.iconQuantity(ui.pack.config.optInt("iconCount")), 13f, "accent");
    count.setBackground(ui.surface(12, false, cardFillAlpha()));
    count.setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4));
    hero.addView(count, new LinearLayout.LayoutParams(-2, -2));
    ui.spacer(hero, 9);

    carousel = new FrameLayout(ui);
    carousel.setClipChildren(true);
    JSONArray items = ui.pack.list("showcase");
    // One row per showcase entry; with zero or one entry update() returns at once and nothing
    // rotates.
    rows = new LinearLayout[items.length()];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = makeRow(items.optJSONArray(i));
      // All rows fill the same frame; only alpha and visibility decide which one is seen.
      carousel.addView(rows[i], new FrameLayout.LayoutParams(-1, -1));
    }
    carousel.setPadding(ui.dp(5), ui.dp(3), ui.dp(5), ui.dp(3));
    hero.addView(carousel, new LinearLayout.LayoutParams(-1, ui.dp(68)));
    column.addView(hero, new LinearLayout.LayoutParams(-1, -2));
    // Shows row 0 and hides the rest before the screen is first displayed.
    reset();
    ui.spacer(column, 12);

    // Values in "cards" are passed as art names for the cards below, not as routes.
    JSONObject routes = ui.pack.config.optJSONObject("cards");
    LinearLayout explore = entry("Explore icons",
        routes.optString("icons"), "icons", ui.getString(R.string.home_explore_subtitle));
    // The explore and watch entries add an accent stroke under a ripple; a null mask bounds the
    // ripple by the content.
    android.graphics.drawable.GradientDrawable exploreSurface =
        ui.surface(16, true, cardFillAlpha());
    exploreSurface.setStroke(ui.dp(1), ui.pack.color("accent"));
    explore.setBackground(new android.graphics.drawable.RippleDrawable(
        ui.rippleColor(), exploreSurface, null));
    column.addView(explore, new LinearLayout.LayoutParams(-1, -2));
    ui.spacer(column, 10);
    addPair(column, card("Apply icon pack", routes.optString("apply"), "apply"),
        card("Wallpapers", routes.optString("wallpapers"), "wallpapers"));
    ui.spacer(column, 10);
    addPair(column, card("Widgets", ui.pack.value("widgetCardArt"), "widgets"),
        card("Icon requests", routes.optString("requests"), "requests"));
    ui.spacer(column, 14);
    LinearLayout watch = entry("Explore Watch Faces", ui.pack.value("watchCardArt"), "watch");
    android.graphics.drawable.GradientDrawable watchSurface =
        ui.surface(16, true, cardFillAlpha());
    watchSurface.setStroke(ui.dp(1), ui.pack.color("accent"));
    watch.setBackground(new android.graphics.drawable.RippleDrawable(
        ui.rippleColor(), watchSurface, null));
    column.addView(watch, new LinearLayout.LayoutParams(-1, -2));
    ui.spacer(column, 8);
    column.addView(promotion(), new LinearLayout.LayoutParams(-1, -2));
    ui.spacer(column, 12);
    column.addView(entry("What\u2019s New",
        ui.pack.value("identity"), "releases"), new LinearLayout.LayoutParams(-1, -2));
    ui.spacer(column, 10);
    column.addView(footer(), new LinearLayout.LayoutParams(-1, -2));
  }

  private LinearLayout top() {
    LinearLayout row = ui.horizontal();
    row.setMinimumHeight(ui.dp(48));
    row.addView(new BrandMark(), new LinearLayout.LayoutParams(ui.dp(32), ui.dp(30)));
    View divider = new View(ui);
    divider.setBackgroundColor(ui.pack.color("edge"));
    LinearLayout.LayoutParams separator =
        new LinearLayout.LayoutParams(ui.dp(1), ui.dp(16));
    separator.setMargins(ui.dp(8), 0, ui.dp(10), 0);
    row.addView(divider, separator);
    // Locale.ROOT keeps the uppercase form the same on every device locale.
    TextView wordmark = ui.label(ui.pack.value("wordmark").toUpperCase(java.util.Locale.ROOT), 11f);
    wordmark.setLetterSpacing(.14f);
    row.addView(wordmark, new LinearLayout.LayoutParams(0, -2, 1));
    TextView settingsMark = ui.label("⚙", 25f);
    settingsMark.setGravity(Gravity.CENTER);
    settingsMark.setContentDescription("Settings");
    ui.action(settingsMark, () -> ui.show("settings"), 13, cardFillAlpha());
    row.addView(settingsMark, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
    return row;
  }

  private LinearLayout promotion() {
    LinearLayout row = ui.horizontal();
    row.setMinimumHeight(ui.dp(64));
    row.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
    FrameLayout plate = new FrameLayout(ui);
    plate.setBackground(ui.surface(10, true, cardFillAlpha()));
    plate.addView(ui.art(ui.pack.value("identity")), new FrameLayout.LayoutParams(
        ui.dp(30), ui.dp(30), Gravity.CENTER));
    row.addView(plate, new LinearLayout.LayoutParams(ui.dp(39), ui.dp(39)));
    TextView label = ui.label("Find your next icon pack", 17f);
    label.setPadding(ui.dp(13), 0, ui.dp(8), 0);
    // Label and arrow are silent; the row's content description, set from the label text, is
    // announced as one item.
    label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
    TextView arrow = ui.label("→", 26f);
    arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(arrow);
    row.setContentDescription(label.getText());
    ui.action(row, () -> ui.show("products"), 15, cardFillAlpha());
    return row;
  }

  private LinearLayout footer() {
    LinearLayout line = ui.horizontal();
    line.setGravity(Gravity.CENTER);
    footerLink(line, "About", () -> ui.show("about"));
    line.addView(ui.text("·", 15f, "muted"));
    footerLink(line, "Contact", ui::contact);
    line.addView(ui.text("·", 15f, "muted"));
    footerLink(line, "Privacy Policy", () -> ui.privacy("home"));
    return line;
  }

  private void footerLink(LinearLayout parent, String label, Runnable action) {
    TextView target = ui.text(label, 13f, "muted");
    target.setGravity(Gravity.CENTER);
    target.setMinHeight(ui.dp(48));
    target.setPadding(ui.dp(3), 0, ui.dp(3), 0);
    target.setFocusable(true);
    target.setOnClickListener(button -> action.run());
    // Weights 1.1, 1.1 and 1.4 share the width left after the two dots, so Privacy Policy gets
    // about 39% of it and each other link about 31%.
    parent.addView(target, new LinearLayout.LayoutParams(0, -2,
        label.equals("Privacy Policy") ? 1.4f : 1.1f));
  }

  private void addPair(LinearLayout page, LinearLayout left, LinearLayout right) {
    LinearLayout pair = ui.horizontal();
    pair.setGravity(Gravity.TOP);
    // Height -1 inside a wrap-content row makes LinearLayout stretch both cards to the taller
    // one's height; weights of 1 split the width evenly.
    LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, -1, 1);
    leftParams.rightMargin = ui.dp(5);
    LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -1, 1);
    rightParams.leftMargin = ui.dp(5);
    pair.addView(left, leftParams);
    pair.addView(right, rightParams);
    page.addView(pair, new LinearLayout.LayoutParams(-1, -2));
  }

  private LinearLayout card(String label, String art, String route) {
    LinearLayout card = ui.vertical();
    card.setGravity(Gravity.CENTER);
    card.setMinimumHeight(ui.dp(107));
    card.setPadding(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10));
    card.addView(ui.art(art), new LinearLayout.LayoutParams(ui.dp(58), ui.dp(54)));
    ui.spacer(card, 6);
    TextView title = ui.label(label, 17f);
    title.setGravity(Gravity.CENTER);
    title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    card.addView(title, new LinearLayout.LayoutParams(-1, -2));
    card.setContentDescription(label);
    ui.action(card, () -> ui.show(route), 15, cardFillAlpha());
    return card;
  }

  private LinearLayout entry(String label, String art, String route) {
    // An empty summary selects the compact layout.
    return entry(label, art, route, "");
  }

  private LinearLayout entry(String label, String art, String route, String summary) {
    LinearLayout row = ui.horizontal();
    // Detailed rows get 68dp minimum height, 49dp art, a 19sp title and a muted summary line;
    // compact ones get 58dp, 42dp and 17sp with no summary.
    boolean detailed = !summary.isEmpty();
    row.setMinimumHeight(ui.dp(detailed ? 68 : 58));
    row.setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7));
    int size = ui.dp(detailed ? 49 : 42);
    row.addView(ui.art(art), new LinearLayout.LayoutParams(size, size));
    LinearLayout copy = ui.vertical();
    copy.setPaddingRelative(ui.dp(10), 0, ui.dp(8), 0);
    // Hiding the text block leaves only the row's label description for accessibility, so the
    // summary is not read.
    copy.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    TextView title = ui.label(label, detailed ? 19f : 17f);
    copy.addView(title);
    if (detailed) copy.addView(ui.text(summary, 13f, "muted"));
    row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    TextView arrow = ui.label("→", 23f);
    arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(arrow);
    row.setContentDescription(label);
    ui.action(row, () -> ui.show(route), 15, cardFillAlpha());
    return row;
  }

  private LinearLayout makeRow(JSONArray values) {
    LinearLayout row = ui.horizontal();
    row.setPadding(ui.dp(2), 0, ui.dp(2), 0);
    // Carousel icons are decorative and kept out of the accessibility tree.
    row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    for (int i = 0; i < values.length(); i++) {
      View icon = ui.art(values.optString(i));
      icon.setPadding(ui.dp(3), ui.dp(2), ui.dp(3), ui.dp(2));
      // Weight 1 each gives every icon an equal share of the row width.
      row.addView(icon, new LinearLayout.LayoutParams(0, -1, 1));
    }
    return row;
  }

  private void reset() {
    // Removing the queued step first stops a pending advance from restarting the cycle after the
    // reset.
    carousel.removeCallbacks(advance);
    scheduled = false;
    current = 0;
    for (int i = 0; i < rows.length; i++) {
      // Animations are canceled before alpha and translation are set below, otherwise a running
      // slide would overwrite them; a canceled animation skips its end action, which also ends the
      // reposting chain.
      rows[i].animate().withEndAction(null).cancel();
      rows[i].setAlpha(i == 0 ? 1f : 0f);
      rows[i].setTranslationX(0f);
      rows[i].setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void advance() {
    scheduled = false;
    // Leaving scheduled false here lets a later update() post a new step once the carousel is
    // visible and motion returns.
    if (!visible() || !motionEnabled()) return;
    LinearLayout outgoing = rows[current];
    // Wraps around: with three rows the order is 0, 1, 2, 0.
    current = (current + 1) % rows.length;
    LinearLayout incoming = rows[current];
    // Marked busy for the whole transition so update() does not queue a parallel step.
    scheduled = true;
    // The incoming row starts 13dp to the right and the outgoing one leaves 13dp to the left, both
    // fading over 850 ms.
    float travel = ui.dp(13);
    incoming.setTranslationX(travel);
    incoming.setAlpha(0f);
    incoming.setVisibility(View.VISIBLE);
    outgoing.animate()
        .translationX(-travel)
        .alpha(0f)
        .setDuration(TRANSITION_MS)
        .setInterpolator(EASE)
        .withEndAction(() -> outgoing.setVisibility(View.INVISIBLE))
        .start();
    incoming.animate()
        .translationX(0f)
        .alpha(1f)
        .setDuration(TRANSITION_MS)
        .setInterpolator(EASE)
        .withEndAction(() -> carousel.postDelayed(advance, HOLD_MS))
        .start();
  }

  private boolean motionEnabled() {
    // API 26 and up asks ValueAnimator directly; older versions read the global animator scale,
    // treating an unset value as 1 and 0 as motion off.
    if (android.os.Build.VERSION.SDK_INT >= 26) return android.animation.ValueAnimator.areAnimatorsEnabled();
    return android.provider.Settings.Global.getFloat(ui.getContentResolver(),
        android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
  }

  private int cardFillAlpha() {
    // Opaque fill in light appearance, 112 of 255 (about 44%) otherwise.
    return ui.lightAppearance() ? 255 : 112;
  }

  /**
   * Stroked brand glyph defined on a 32-unit square and scaled to fit its view.
   */
  private final class BrandMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mark = new Path();

    BrandMark() {
      super(ui);
      setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      mark.moveTo(5f, 5f); mark.lineTo(17f, 5f); mark.cubicTo(30f, 5f, 30f, 20f, 17f, 20f); mark.lineTo(13f, 20f);
      mark.moveTo(5f, 27f); mark.lineTo(5f, 13f); mark.lineTo(17f, 13f);
      paint.setColor(ui.pack.color("accent"));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeWidth(3.5f);
    }

    @Override protected void onDraw(Canvas canvas) {
      // For a 96 by 90 px view, scale is 90 / 32 = 2.8125, the drawn square is 90 px, and it
      // shifts 3 px right and 0 px down to center.
      float scale = Math.min(getWidth(), getHeight()) / 32f;
      canvas.save();
      canvas.translate((getWidth() - 32f * scale) / 2f, (getHeight() - 32f * scale) / 2f);
      canvas.scale(scale, scale);
      canvas.drawPath(mark, paint);
      canvas.restore();
    }
  }

  private boolean visible() {
    // At least half the carousel's height must be on screen: a 204 px carousel needs a visible
    // rect of 102 px or more.
    return active && ui.hasWindowFocus() && carousel.isShown()
        && carousel.getGlobalVisibleRect(bounds)
        && bounds.height() >= carousel.getHeight() / 2;
  }

  /** Restores scroll after the view tree exists. */
  void restoreScroll(int y) {
    // Posted so scrolling happens after layout gives the content its height; 0 or less needs no
    // scroll.
    if (y > 0) scroll.post(() -> scroll.scrollTo(0, y));
  }

  int scrollPosition() { return scroll.getScrollY(); }

  void start() {
    // A repeated start() is a no-op, so listeners are never registered twice.
    if (active) return;
    active = true;
    scroll.setOnScrollChangeListener(scrollListener);
    scroll.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    ui.getContentResolver().registerContentObserver(
        android.provider.Settings.Global.getUriFor(android.provider.Settings.Global.ANIMATOR_DURATION_SCALE),
        false, motionObserver);
    // Posted so the first visibility check runs after layout.
    carousel.post(this::update);
  }

  void stop() {
    // Only undoes an active start(); reset() then clears any queued step and shows row 0 again.
    if (!active) return;
    active = false;
    scroll.setOnScrollChangeListener(null);
    scroll.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    ui.getContentResolver().unregisterContentObserver(motionObserver);
    reset();
  }

  void update() {
    // Fewer than two rows leaves nothing to rotate.
    if (rows.length < 2) return;
    // With motion disabled the carousel snaps back to row 0 and stays there.
    if (!motionEnabled()) { reset(); return; }
    boolean shouldRun = visible();
    // Posts a step only when none is pending, and resets when the carousel leaves view; when
    // visible and already scheduled, nothing changes.
    if (shouldRun && !scheduled) {
      scheduled = true;
      carousel.postDelayed(advance, HOLD_MS);
    } else if (!shouldRun && scheduled) {
      reset();
    }
  }
}
