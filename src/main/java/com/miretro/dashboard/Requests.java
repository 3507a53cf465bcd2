/*
 * Builds the icon request screen: a worker checks installed apps against the pack's icon coverage,
 * then the UI thread shows a searchable multi-choice list whose selection lives in a RequestDraft.
 * Row taps, Select all and Clear all change the draft and then rerun one update routine that
 * recomputes checks, counts and the review button. Review opens a dialog that either marks the
 * selection as requested or builds a ZIP off the main thread and hands it to email apps through a
 * chooser. Async callbacks compare ui.root with the root captured when they started, so results
 * for a screen the user has left are dropped.
 */
package com.miretro.dashboard;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretro.dashboard.data.IconCoverage;
import com.miretro.dashboard.data.OriginalAppIcon;
import com.miretro.dashboard.data.RequestArchive;
import com.miretro.dashboard.data.RequestCandidates;
import com.miretro.dashboard.data.RequestDraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class Requests {
    private final MainActivity ui;
    private final RequestDraft draft;
    /**
     * Bitmaps keyed by flattened component name; with the default per-entry size this holds up to
     * 64 icons. Workers write to it and the UI thread reads it, so rows scrolled back into view
     * skip reloading.
     */
    private final LruCache<String, Bitmap> icons = new LruCache<>(64);
    /**
     * Holds the current list's update routine once results are shown; until then it is a no-op, so
     * marking requested repaints nothing.
     */
    private Runnable refreshSelection = () -> {};
    /**
     * Set while a ZIP is being built so review() ignores further taps; cleared on the UI thread
     * after both success and failure.
     */
    private boolean preparing;

    Requests(MainActivity ui) { this.ui = ui; draft = new RequestDraft(ui); }

    void show() {
        ui.header("Icon requests", () -> ui.show("home"));
        // Captured so the callback can tell whether another screen replaced this one while the
        // worker ran.
        View loadingRoot = ui.root;
        TextView loading = ui.text("Checking installed apps for uncovered icons…", 16, "muted");
        loading.setPadding(ui.dp(15), 0, ui.dp(15), 0);
        ui.root.addView(loading);
        ui.worker.execute(() -> {
            try {
                IconCoverage coverage = IconCoverage.load(ui);
                List<JSONObject> installed = RequestCandidates.installed(ui, coverage);
                ui.runOnUiThread(() -> {
                    // Prunes the draft to apps that are still eligible before any row reads it,
                    // then swaps the loading text for the list.
                    if (ui.root != loadingRoot || ui.isDestroyed()) return;
                    draft.retainEligible(installed);
                    ui.root.removeView(loading);
                    results(installed);
                });
            } catch (RuntimeException e) {
                // Only RuntimeException is caught here; the message replaces the loading text only
                // if this screen is still showing.
                ui.runOnUiThread(() -> { if (ui.root == loadingRoot) loading.setText("Couldn’t check app coverage."); });
            }
        });
    }

    private void results(List<JSONObject> installed) {
        LinearLayout top = ui.vertical();
        top.setPadding(ui.dp(15), 0, ui.dp(15), ui.dp(8));
        ui.root.addView(top);
        // With nothing to request, only a note is shown; search, list and review button are never
        // built.
        if (installed.isEmpty()) {
            ui.note(top, "No uncovered installed app icons were found.");
            return;
        }
        EditText filter = new EditText(ui);
        filter.setHint("Search installed apps");
        filter.setSingleLine(true);
        filter.setMinHeight(ui.dp(48));
        filter.setPaddingRelative(ui.dp(13), 0, ui.dp(13), 0);
        filter.setBackground(ui.surface(15, false));
        top.addView(filter);

        TextView summary = ui.text("", 14, "muted");
        summary.setPadding(ui.dp(3), ui.dp(6), 0, ui.dp(7));
        top.addView(summary);

        // Created here because update sets its label, but added to the bottom bar later so it sits
        // below the list.
        TextView review = ui.button("", this::review);
        review.setGravity(Gravity.CENTER);

        ListView list = new ListView(ui);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setPadding(ui.dp(15), 0, ui.dp(15), ui.dp(6));
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(ui.dp(7));
        // The adapter reads this filtered copy; installed stays the full set used by filtering and
        // Select all.
        List<JSONObject> visible = new ArrayList<>(installed);
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return visible.size(); }
            public JSONObject getItem(int i) { return visible.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View convert, ViewGroup parent) {
                CheckedTextView row;
                // Styling runs only on inflation; recycled rows keep it and only text, colour,
                // state and artwork are rebound.
                if (convert == null) {
                    row = (CheckedTextView) ui.getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
                    row.setMinHeight(ui.dp(58));
                    row.setPaddingRelative(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
                    row.setTextSize(16);
                    row.setBackground(ui.surface(15, false));
                } else row = (CheckedTextView) convert;
                JSONObject icon = getItem(i);
                String id = icon.optString("id");
                boolean selected = draft.contains(id);
                boolean requested = draft.wasRequested(id);
                row.setText(icon.optString("label"));
                // Selected wins over previously requested: an app in both states shows the accent
                // colour.
                row.setTextColor(ui.pack.color(selected ? "accent" : requested ? "muted" : "text"));
                if (Build.VERSION.SDK_INT >= 30)
                    row.setStateDescription(selected ? "Selected" : requested ? "Already requested" : null);
                bindArtwork(row, icon.optString("component"));
                return row;
            }
        };
        list.setAdapter(adapter);

        Runnable update = () -> {
            // Checks are rebuilt from the draft because positions shift whenever the filter
            // changes; clearChoices drops checks left at old positions.
            list.clearChoices();
            for (int i = 0; i < visible.size(); i++)
                list.setItemChecked(i, draft.contains(visible.get(i).optString("id")));
            // The selected count covers the whole draft, including rows hidden by the filter, e.g.
            // 12 visible and 3 selected gives "12 matching apps · 3 selected".
            summary.setText(ui.number(visible.size()) + " matching apps" + " · " + ui.number(draft.size()) + " selected");
            review.setText("Review request (" + draft.size() + ")");
            review.setEnabled(draft.size() > 0);
            review.setAlpha(draft.size() == 0 ? .55f : 1f);
            adapter.notifyDataSetChanged();
        };
        refreshSelection = update;
        // Each query rebuilds visible from the full installed list, re-syncs checks and scrolls
        // back to the first row.
        IconLibrary.watch(filter, query -> {
            visible.clear();
            visible.addAll(RequestCandidates.filter(installed, query));
            update.run();
            list.setSelection(0);
        });
        // The draft is the source of truth; update re-syncs the list's own toggled check to it.
        list.setOnItemClickListener((parent, view, i, id) -> { draft.toggle(visible.get(i)); update.run(); });

        LinearLayout actions = ui.horizontal();
        // Uses installed, not visible, so apps hidden by the current search are selected too.
        TextView all = ui.button("Select all", () -> { draft.selectAll(installed); update.run(); });
        TextView clear = ui.button("Clear all", () -> { draft.clear(); update.run(); });
        LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        first.setMarginEnd(ui.dp(8));
        actions.addView(all, first);
        actions.addView(clear, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(actions);

        FrameLayout listArea = new FrameLayout(ui);
        listArea.addView(list, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = ui.text("No apps match your search.", 16, "muted");
        empty.setGravity(Gravity.CENTER);
        listArea.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // Shown in place of the list whenever the search leaves visible empty.
        list.setEmptyView(empty);
        // Zero height with weight 1 lets the list fill the space between the top controls and the
        // bottom bar.
        ui.root.addView(listArea, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout bottom = ui.vertical();
        bottom.setPadding(ui.dp(15), ui.dp(6), ui.dp(15), 0);
        bottom.addView(review);
        TextView recipient = ui.text("To " + ui.pack.value("email"), 13, "muted");
        recipient.setGravity(Gravity.CENTER);
        recipient.setPadding(0, ui.dp(5), 0, ui.dp(7));
        bottom.addView(recipient);
        ui.root.addView(bottom);
        update.run();
        // Moves initial focus onto the root rather than the search field.
        ui.root.setFocusableInTouchMode(true);
        ui.root.requestFocus();
    }

    private void bindArtwork(CheckedTextView row, String component) {
        // The tag records which component the row currently shows, so loads finishing after the
        // row is recycled can be recognised as stale.
        row.setTag(component);
        Bitmap cached = icons.get(component);
        // On a cache miss this clears the drawable, so a recycled row does not show the previous
        // app's icon while loading.
        setArtwork(row, cached);
        if (cached != null) return;
        View owner = ui.root;
        ui.worker.execute(() -> {
            // Skips the load entirely if the row was rebound before the worker got to it.
            if (!component.equals(row.getTag())) return;
            try {
                // Loaded at 36dp, the same size setArtwork uses for its bounds; any failure just
                // leaves the row without artwork.
                Bitmap bitmap = OriginalAppIcon.load(ui, ComponentName.unflattenFromString(component), ui.dp(36));
                icons.put(component, bitmap);
                ui.runOnUiThread(() -> {
                    // Applies only if the activity is alive, the screen is unchanged and the row
                    // still shows this component.
                    if (!ui.isDestroyed() && ui.root == owner && component.equals(row.getTag())) setArtwork(row, bitmap);
                });
            } catch (Exception ignored) {}
        });
    }

    private void setArtwork(CheckedTextView row, Bitmap bitmap) {
        Drawable icon = bitmap == null ? null : new BitmapDrawable(ui.getResources(), bitmap);
        // setCompoundDrawablesRelative draws with the drawable's existing bounds, so they must be
        // set here.
        if (icon != null) icon.setBounds(0, 0, ui.dp(36), ui.dp(36));
        row.setCompoundDrawablePadding(ui.dp(9));
        row.setCompoundDrawablesRelative(icon, null, null, null);
    }

    private void review() {
        if (draft.size() == 0 || preparing) return;
        // Captured now; Prepare email uses this list even if the draft changes before the archive
        // is built.
        List<JSONObject> selected = draft.items();
        List<String> labels = new ArrayList<>(selected.size());
        for (JSONObject item : selected) labels.add(item.optString("label"));
        new AlertDialog.Builder(ui)
            .setTitle("Review icon request")
            .setMessage(String.join("\n", labels))
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Mark requested", (dialog, which) -> confirmRequested())
            .setPositiveButton("Prepare email", (dialog, which) -> prepare(selected))
            .show();
    }

    /**
     * Marking sends nothing, hence the second confirmation; refreshSelection then repaints row
     * colours for the new requested state.
     */
    private void confirmRequested() {
        new AlertDialog.Builder(ui)
            .setTitle("Already sent this request?")
            .setMessage("Mark these apps only if you already sent the email.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Mark requested", (dialog, which) -> { draft.markRequested(); refreshSelection.run(); })
            .show();
    }

    private void prepare(List<JSONObject> selected) {
        String to = ui.pack.value("email");
        if (to.isEmpty()) { ui.feedback("No icon request email is configured."); return; }
        // This mailto query only finds which apps handle email; the intents actually sent are
        // ACTION_SEND with the ZIP attached.
        Intent view = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        List<ResolveInfo> emailApps = ui.getPackageManager().queryIntentActivities(view, 0);
        if (emailApps.isEmpty()) { ui.feedback("Install or configure an email app to attach the request ZIP."); return; }
        // Set before the worker starts, so a second review during archive creation returns early.
        preparing = true;
        View owner = ui.root;
        // Built on the UI thread, so the body reflects the draft at the moment Prepare email was
        // tapped.
        String text = draft.text(ui.pack.value("name"));
        ui.worker.execute(() -> {
            try {
                Uri attachment = RequestArchive.create(ui, selected);
                ui.runOnUiThread(() -> {
                    preparing = false;
                    // preparing is reset before this check so later reviews are not blocked even
                    // if the screen changed.
                    if (ui.root != owner || ui.isDestroyed()) return;
                    List<Intent> intents = new ArrayList<>();
                    Set<String> packages = new HashSet<>();
                    for (ResolveInfo app : emailApps) {
                        String packageName = app.activityInfo.packageName;
                        // Keeps one intent per package when an app exposes several mailto
                        // activities.
                        if (!packages.add(packageName)) continue;
                        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(packageName).setType("application/zip")
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{to})
                            .putExtra(Intent.EXTRA_SUBJECT, ui.pack.value("name") + " icon request")
                            .putExtra(Intent.EXTRA_TEXT, text)
                            .putExtra(Intent.EXTRA_STREAM, attachment)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Putting the URI in ClipData as well lets the read-permission flag cover
                        // the attachment.
                        intent.setClipData(ClipData.newRawUri("Icon request ZIP", attachment));
                        // Drops apps that have no activity accepting an application/zip
                        // ACTION_SEND.
                        if (intent.resolveActivity(ui.getPackageManager()) != null) intents.add(intent);
                    }
                    if (intents.isEmpty()) { ui.feedback("No email app can open the ZIP attachment."); return; }
                    // The first intent becomes the chooser target and the rest go in as initial
                    // intents; with three apps, one target and two extras.
                    Intent chooser = Intent.createChooser(intents.remove(0), "Open icon request in email");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[0]));
                    Navigator.launch(ui, chooser);
                });
            } catch (Exception e) {
                ui.runOnUiThread(() -> {
                    preparing = false;
                    if (ui.root == owner && !ui.isDestroyed()) ui.feedback("Couldn’t prepare the icon request ZIP.");
                });
            }
        });
    }
}
