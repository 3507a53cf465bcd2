/*
 * Lists installed launcher apps the pack's icons do not yet cover, lets the user gather some into
 * a RequestDraft, and emails that pick as a ZIP attachment to the address in the pack's "requests"
 * config. The screen is built only when that config allows email requests; otherwise an empty
 * notice appears and the list widgets stay null. Candidate loading, icon decoding and ZIP creation
 * run on a two-thread pool and post back to the UI thread, where lifecycle checks and a generation
 * token drop stale results. Every change to the query, list or draft ends in refresh, which
 * rewrites labels and button states.
 */
package com.miretro.iconpack;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miretro.iconpack.data.IconCoverage;
import com.miretro.dashboard.data.OriginalAppIcon;
import com.miretro.iconpack.data.RequestArchive;
import com.miretro.iconpack.data.RequestCandidates;
import com.miretro.iconpack.data.RequestDraft;
import com.miretro.iconpack.ui.ThemedPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Drafts icon requests to the pack's configured email address. */
public final class RequestsActivity extends ScreenActivity {
    /**
     * Every uncovered candidate from the latest load; filtered holds those matching query and is
     * what the adapter reads, so both change only on the UI thread.
     */
    private final List<JSONObject> apps = new ArrayList<>();
    private final List<JSONObject> filtered = new ArrayList<>();
    /**
     * At most 64 icons, counted per entry since sizeOf is not overridden, keyed by the flattened
     * component string.
     */
    private final LruCache<String, Bitmap> icons = new LruCache<>(64);
    /**
     * Shared by icon loads, candidate reloads and ZIP creation; onDestroy stops it.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private RequestDraft draft;
    private JSONObject config;
    private BaseAdapter adapter;
    private TextView emptyLabel, count, selectAll, review;
    private String query = "";
    /**
     * Incremented by each reload; a load whose token no longer equals it is thrown away.
     */
    private int generation;
    /**
     * False from the start of each reload until its result lands; while false the labels read as
     * loading and both buttons stay disabled.
     */
    private boolean loaded;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        draft = new RequestDraft(this);
        shell("Request Icons", repository.name());
        config = repository.pack.optJSONObject("requests");
        // Requests count as off when the section is missing, "enabled" is false (absent means
        // true), the method is not "email", or the address is empty; onResume repeats this test.
        if (config == null || !config.optBoolean("enabled", true)
                || !"email".equals(config.optString("method"))
                || config.optString("email").isEmpty()) {
            ui.add(host, ui.empty("Requests unavailable",
                    "No request email is configured for this pack.",
                    ui.cue(repository.cues(Destination.REQUEST), 60, 60)), 0);
            return;
        }
        EditText searchField = ui.search("Search installed apps");
        searchField.setTag("request_search");
        ui.add(host, searchField, 0);
        LinearLayout header = ui.row();
        count = ui.muted("Reading installed apps…", 11);
        count.setTag("request_count");
        header.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        // If every visible row is already in the draft, the button calls clear; otherwise it adds
        // the visible rows.
        selectAll = ui.action("SELECT ALL", false, () -> {
            if (draft.containsAll(filtered)) draft.clear();
            else draft.selectAll(filtered);
            refresh();
        });
        selectAll.setTag("request_select_all");
        header.addView(selectAll);
        ui.add(host, header, 6);
        ListView list = new ListView(this);
        list.setTag("request_apps");
        // The & binds before the |, so the border's RGB is kept and its alpha forced to 0x55; a
        // border of 0xFF202020 becomes 0x55202020.
        list.setDivider(new ColorDrawable(theme.color("border") & 0x00ffffff
                | 0x55000000));
        list.setDividerHeight(ui.dp(1));
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, ui.dp(8));
        adapter = new BaseAdapter() {
            @Override public int getCount() { return filtered.size(); }
            @Override public JSONObject getItem(int position) {
                return filtered.get(position);
            }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row;
                // A new row stores its child views in its tag in a fixed order (icon, title,
                // status, package, checkbox) that the index lookups below rely on; recycled rows
                // reuse them.
                if (convertView == null) {
                    row = ui.row();
                    row.setPadding(ui.dp(4), ui.dp(12), ui.dp(2), ui.dp(12));
                    row.setMinimumHeight(ui.dp(82));
                    ImageView icon = new ImageView(RequestsActivity.this);
                    icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    icon.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(icon, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
                    LinearLayout text = ui.column();
                    TextView title = ui.text("", 15, true);
                    title.setMaxLines(1);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    TextView status = ui.muted("", 11);
                    TextView packageName = ui.muted("", 10);
                    packageName.setMaxLines(1);
                    packageName.setEllipsize(TextUtils.TruncateAt.END);
                    text.addView(title);
                    ui.add(text, status, 3);
                    ui.add(text, packageName, 3);
                    LinearLayout.LayoutParams textParams =
                            new LinearLayout.LayoutParams(0, -2, 1);
                    textParams.setMarginStart(ui.dp(12));
                    row.addView(text, textParams);
                    CheckBox check = new CheckBox(RequestsActivity.this);
                    // The checkbox ignores touches so taps reach the list's item listener, which
                    // toggles the draft; the box only mirrors that state.
                    check.setClickable(false);
                    check.setFocusable(false);
                    check.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    // The first matching state set wins: checked uses accent, and the empty set
                    // matches every other state with muted.
                    check.setButtonTintList(new ColorStateList(
                            new int[][] { new int[] { android.R.attr.state_checked },
                                    new int[0] },
                            new int[] { theme.color("accent"), theme.color("muted") }));
                    row.addView(check, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(48)));
                    row.setTag(new View[] { icon, title, status, packageName, check });
                } else {
                    row = (LinearLayout) convertView;
                }
                View[] views = (View[]) row.getTag();
                JSONObject app = getItem(position);
                String id = app.optString("id");
                boolean selected = draft.contains(id);
                ((TextView) views[1]).setText(app.optString("label"));
                // Selected outranks Requested, so an app already requested but picked again reads
                // Selected.
                String requestStatus = selected ? "Selected"
                        : draft.wasRequested(id) ? "Requested" : "Not requested";
                ((TextView) views[2]).setText(requestStatus);
                ((TextView) views[2]).setTextColor(selected ? theme.color("accent")
                        : theme.color("muted"));
                ((TextView) views[3]).setText(app.optString("packageName"));
                ((CheckBox) views[4]).setChecked(selected);
                // Each bind retags the icon view, so a slower load for the row's previous app
                // cannot paint over it.
                loadIcon((ImageView) views[0], app.optString("component"));
                // Icon and checkbox are hidden from accessibility, so the row announces label and
                // status together.
                row.setContentDescription(app.optString("label") + ", " + requestStatus);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            draft.toggle(filtered.get(position));
            refresh();
        });
        host.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        emptyLabel = ui.muted("Reading installed apps…", 13);
        emptyLabel.setGravity(Gravity.CENTER);
        host.addView(emptyLabel, new LinearLayout.LayoutParams(-1, 0, 1));
        // The label stands in whenever filtered is empty, with its text chosen by refresh.
        list.setEmptyView(emptyLabel);
        review = ui.action("REVIEW DRAFT", true, this::reviewDraft);
        review.setTag("request_review");
        ui.add(host, review, 8);
        ui.add(host, ui.muted("To: " + config.optString("email"), 10), 8);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start,
                    int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start,
                    int before, int count) {
                // Every keystroke refilters the current apps.
                query = value.toString();
                filter();
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        // Setting the restored text fires onTextChanged, which restores query and filters before
        // the first refresh.
        if (saved != null) searchField.setText(saved.getString("query", ""));
        // Shows the loading state; the candidate load itself starts from onResume.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        if (draft != null) {
            // Rebuild the draft so its request history is current.
            draft = new RequestDraft(this);
            // Same config test as onCreate, so reload runs only when the list UI exists; reloading
            // on every resume picks up apps installed or covered while the screen was away.
            if (config != null && config.optBoolean("enabled", true)
                    && "email".equals(config.optString("method"))
                    && !config.optString("email").isEmpty()) {
                reload();
            }
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts running tasks; posted UI callbacks also check isDestroyed for
        // work already finished.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // Only the query survives recreation; onCreate puts it back through the search field.
        saved.putString("query", query);
    }

    private void loadIcon(ImageView view, String component) {
        // The tag is set before the cache check so any pending load for an older component sees a
        // mismatch.
        view.setTag(component);
        Bitmap cached = icons.get(component);
        if (cached != null) { view.setImageBitmap(cached); return; }
        // Clears a recycled row's old icon while the new one loads.
        view.setImageDrawable(null);
        worker.execute(() -> {
            try {
                Bitmap bitmap = OriginalAppIcon.load(this,
                        ComponentName.unflattenFromString(component), 128);
                // A null bitmap makes LruCache.put throw; the catch absorbs that and any load
                // failure, leaving the image empty.
                icons.put(component, bitmap);
                runOnUiThread(() -> {
                    // Paints only if the view still belongs to this component.
                    if (!isDestroyed() && component.equals(view.getTag()))
                        view.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) { }
        });
    }

    private void filter() {
        filtered.clear();
        // Rebuilt from scratch each time, so filtered never holds an app that has left apps.
        filtered.addAll(RequestCandidates.filter(apps, query));
        refresh();
    }

    private void refresh() {
        // Not loaded shows the reading text; loaded with no candidates means everything is
        // covered; otherwise the query matched nothing.
        if (emptyLabel != null) emptyLabel.setText(!loaded ? "Reading installed apps…"
                : apps.isEmpty()
                        ? "All installed launcher entries are covered. No icon requests needed."
                        : "No matching uncovered apps.");
        if (adapter != null) adapter.notifyDataSetChanged();
        // With 3 of 12 candidates matching and 2 drafted, this reads "3 / 12 uncovered · 2
        // selected".
        if (count != null) count.setText((loaded
                ? filtered.size() + " / " + apps.size() + " uncovered" : "Reading apps…")
                + " · " + draft.size() + " selected");
        if (selectAll != null) {
            selectAll.setText(draft.containsAll(filtered) ? "CLEAR ALL" : "SELECT ALL");
            // Disabled buttons are also dimmed to half opacity.
            selectAll.setEnabled(loaded && !filtered.isEmpty());
            selectAll.setAlpha(loaded && !filtered.isEmpty() ? 1f : .5f);
        }
        if (review != null) {
            review.setText("REVIEW DRAFT"
                    + (draft.size() > 0 ? " (" + draft.size() + ")" : ""));
            review.setEnabled(loaded && draft.size() > 0);
            review.setAlpha(loaded && draft.size() > 0 ? 1f : .5f);
        }
    }

    private void reload() {
        // Two quick resumes give tokens 1 and 2; when load 1 finishes, generation is already 2, so
        // its result is dropped.
        int token = ++generation;
        loaded = false;
        refresh();
        worker.execute(() -> {
            // Runs off the UI thread; only the posted block touches apps and the draft.
            List<JSONObject> candidates = RequestCandidates.installed(this,
                    repository.coverage());
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || token != generation) return;
                apps.clear();
                apps.addAll(candidates);
                // The draft is checked against the fresh list before loaded flips and the counts
                // are shown.
                draft.retainEligible(apps);
                loaded = true;
                filter();
            });
        });
    }

    private void reviewDraft() {
        // Reloads candidates synchronously on the UI thread so the dialog reflects current
        // coverage; a draft left empty ends here with a message.
        revalidate();
        if (draft.size() == 0) {
            feedback("No uncovered apps remain in this draft.");
            return;
        }
        LinearLayout dialog = ui.panel(false);
        dialog.setMinimumWidth(ui.dp(280));
        ui.add(dialog, ui.eyebrow("REQUEST ICONS"), 0);
        ui.add(dialog, ui.text("Review your request", 20, true), 4);
        ui.add(dialog, ui.muted("Check the selected apps and message before sending.", 12), 6);
        LinearLayout recipient = ui.panel(true);
        ui.add(recipient, ui.eyebrow("SEND TO"), 0);
        ui.add(recipient, ui.text(config.optString("email"), 14, true), 4);
        ui.add(dialog, recipient, 14);
        ui.add(dialog, ui.eyebrow("EMAIL PREVIEW · " + draft.size() + " APPS"), 14);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackground(new ThemedPanel(theme, getResources().getDisplayMetrics().density,
                false, false, false));
        scroll.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        TextView content = ui.text(draft.text(repository.name()), 13, false);
        content.setTextIsSelectable(true);
        scroll.addView(content);
        // The preview scrolls inside a fixed 156dp height.
        dialog.addView(scroll, new LinearLayout.LayoutParams(-1, ui.dp(156)));
        // These buttons start with empty actions and get real listeners after themedDialog
        // returns, because those listeners need the dialog in order to dismiss it.
        TextView primary = ui.action("OPEN EMAIL  ↗", true, () -> { });
        ui.add(dialog, primary, 14);
        LinearLayout actions = ui.row();
        TextView back = ui.action("BACK", false, () -> { });
        TextView mark = ui.action("MARK REQUESTED", false, () -> { });
        actions.addView(back, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(0, -2, 1);
        markParams.setMarginStart(ui.dp(8));
        actions.addView(mark, markParams);
        ui.add(dialog, actions, 6);
        AlertDialog overlay = themedDialog(dialog);
        back.setOnClickListener(v -> overlay.dismiss());
        primary.setOnClickListener(v -> launchRequestEmail(overlay));
        mark.setOnClickListener(v -> {
            overlay.dismiss();
            confirmMarkRequested();
        });
    }

    private void launchRequestEmail(AlertDialog overlay) {
        overlay.dismiss();
        // Checks again after the dialog closes, so an app covered in the meantime is not sent.
        revalidate();
        if (draft.size() == 0) {
            feedback("No uncovered apps remain in this draft.");
            return;
        }
        // Items and body are captured on the UI thread, so the worker never reads the draft.
        List<JSONObject> selected = draft.items();
        String body = draft.text(repository.name());
        // The button stays disabled during ZIP creation; refresh in either outcome restores its
        // text and state.
        review.setEnabled(false);
        review.setText("PREPARING ZIP…");
        worker.execute(() -> {
            try {
                final Uri archive = RequestArchive.create(this, selected);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    refresh();
                    try {
                        // attachmentChooser throws ActivityNotFoundException when no email app
                        // accepts the ZIP, which lands in this catch.
                        startActivity(attachmentChooser(archive, body));
                    } catch (ActivityNotFoundException unavailable) {
                        feedback("No email app supports ZIP attachments. Install or "
                                + "configure an email app.");
                    }
                });
            } catch (Exception exception) {
                // Any failure is reported; only an IOException adds its own message to the text.
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    refresh();
                    feedback("Request ZIP could not be prepared. Review the selection "
                            + "and try again. "
                            + (exception instanceof IOException ? exception.getMessage() : ""));
                });
            }
        });
    }

    private Intent attachmentChooser(Uri attachment, String body) {
        Intent base = attachmentIntent(config.optString("email"), repository.name(),
                body, attachment);
        // A LinkedHashSet keeps one entry per package, in query order, even when an app has
        // several mailto handlers.
        Set<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0))
            packages.add(info.activityInfo.packageName);
        ArrayList<Intent> initial = new ArrayList<>();
        for (String packageName : packages) {
            Intent targeted = new Intent(base).setPackage(packageName);
            // Only mail apps that also accept this ZIP send are offered, not every share target.
            if (targeted.resolveActivity(getPackageManager()) != null)
                initial.add(targeted);
        }
        if (initial.isEmpty()) throw new ActivityNotFoundException();
        // The first target becomes the chooser's main intent and the rest go in as initial
        // intents.
        Intent chooser = Intent.createChooser(initial.remove(0), "Send icon request");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Intent[0]));
        // The clip data and read flag are copied so the attachment's read grant passes through the
        // chooser to the chosen app.
        chooser.setClipData(base.getClipData());
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return chooser;
    }

    public static Intent attachmentIntent(String address, String pack, String body, Uri archive) {
        // For a pack named "Mono" the subject becomes "Mono — icon request".
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_EMAIL, new String[] { address })
                .putExtra(Intent.EXTRA_SUBJECT, pack + " — icon request")
                .putExtra(Intent.EXTRA_TEXT, body)
                .putExtra(Intent.EXTRA_STREAM, archive);
        // The URI also goes into ClipData so the read flag covers it and the receiver can open the
        // attachment.
        intent.setClipData(ClipData.newRawUri("Icon request ZIP", archive));
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private void confirmMarkRequested() {
        LinearLayout dialog = ui.panel(false);
        dialog.setMinimumWidth(ui.dp(280));
        ui.add(dialog, ui.eyebrow("REQUEST TRACKING"), 0);
        ui.add(dialog, ui.text("Already sent this request?", 19, true), 6);
        ui.add(dialog, ui.muted("Email apps cannot confirm whether a message was sent. Mark these apps only if you have already sent the request.", 13), 10);
        LinearLayout actions = ui.row();
        TextView cancel = ui.action("CANCEL", false, () -> { }), confirm =
                ui.action("MARK REQUESTED", true, () -> { });
        actions.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMarginStart(ui.dp(8));
        actions.addView(confirm, params);
        ui.add(dialog, actions, 16);
        AlertDialog overlay = themedDialog(dialog);
        cancel.setOnClickListener(v -> overlay.dismiss());
        // Marking happens only on this explicit confirmation, since the email app reports nothing
        // back; refresh then updates statuses and counts.
        confirm.setOnClickListener(v -> {
            overlay.dismiss();
            draft.markRequested();
            refresh();
        });
    }

    private AlertDialog themedDialog(View contents) {
        AlertDialog dialog = new AlertDialog.Builder(this).setView(contents).create();
        dialog.setCancelable(true);
        // The dialog is shown before its window is sized; the transparent background lets the
        // panel's own drawable form the visible edge.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is 440dp or screen width minus 36dp, whichever is smaller: a 1080px screen at
            // density 3 gives min(1320, 972) = 972px.
            int maximum = getResources().getDisplayMetrics().widthPixels - ui.dp(36);
            window.setLayout(Math.min(ui.dp(440), maximum),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private void revalidate() {
        apps.clear();
        // Runs on the calling thread, unlike reload, and leaves generation and loaded unchanged.
        apps.addAll(RequestCandidates.installed(this, IconCoverage.load(this)));
        draft.retainEligible(apps);
        filter();
    }

    public static Intent emailIntent(String address, String pack, String body) {
        String subject = pack + " — icon request";
        // Uri.encode keeps "@" literal in the address and percent-encodes everything else; subject
        // and body are also passed as extras.
        Uri uri = Uri.parse("mailto:" + Uri.encode(address, "@")
                + "?subject=" + Uri.encode(subject)
                + "&body=" + Uri.encode(body));
        return new Intent(Intent.ACTION_SENDTO, uri)
                .putExtra(Intent.EXTRA_EMAIL, new String[] { address })
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
    }
}
