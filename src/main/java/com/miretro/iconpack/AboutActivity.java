/*
 * Builds the About/Settings screen from the pack metadata held by the inherited repository, all in
 * one pass in onCreate. It lays out a header with the identity cue, name, subtitle and publisher,
 * then the build version name and code. Device actions follow: opening the request screen, and
 * clearing the stored request draft after a confirmation dialog. Last comes an optional grid of
 * external link cards, built from the pack's "links" object.
 */
package com.miretro.iconpack;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.iconpack.data.RequestDraft;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** In-app About/Settings with build metadata and local maintenance actions. */
public final class AboutActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        shell("About / Settings", repository.name());
        LinearLayout content = scrolling();

        LinearLayout header = ui.panel(false);
        LinearLayout row = ui.row();
        LinearLayout text = ui.column();
        row.addView(ui.cue(repository.identity(), 100, 84));
        ui.add(text, ui.text(repository.name(), 26, true), 0);
        ui.add(text, ui.muted(repository.pack.optString("subtitle"), 13), 4);
        ui.add(text, ui.eyebrow(repository.publisher()), 10);
        // Zero width with weight 1 lets the text column fill whatever row width the cue leaves
        // over.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMarginStart(ui.dp(10)); row.addView(text, params); header.addView(row); ui.add(content, header, 0);

        LinearLayout grid = ui.row();
        grid.addView(ui.muted("VERSION " + BuildConfig.VERSION_NAME, 12), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        grid.addView(ui.muted("BUILD " + BuildConfig.VERSION_CODE, 12));
        ui.add(content, grid, 16);

        ui.add(content, ui.eyebrow("ON THIS DEVICE"), 22);
        ui.add(content, ui.action("REQUEST ICONS →", false, () -> Navigator.open(this, Destination.REQUEST)), 2);
        // The draft is cleared only from the positive button; Cancel closes the dialog and keeps
        // the selection.
        ui.add(content, ui.action("CLEAR REQUEST DRAFT", false, () -> new AlertDialog.Builder(this)
                .setTitle("Clear request draft?")
                .setMessage("Remove the apps you selected on this device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Clear", (d, i) -> { new RequestDraft(this).clear(); feedback("Request draft cleared"); })
                .show()), 0);
        ui.add(content, ui.muted("Requests stay on your device until you choose to share. Wallpapers use the pack's configured online feed.", 12), 8);

        JSONObject links = repository.pack.optJSONObject("links");
        // A missing "links" key or an empty object skips the whole CONNECT section, heading
        // included.
        if (links != null && links.length() > 0) {
            ui.add(content, ui.eyebrow("CONNECT"), 22);
            Iterator<String> keys = links.keys();
            int index = 0;
            LinearLayout linkRow = null;
            // Link cards are laid out two per row.
            while (keys.hasNext()) {
                String label = keys.next();
                String url = links.optString(label);
                // Skipped entries do not advance index, so pairing counts only shown cards; for
                // keys a (rejected), b, c, the cards b and c share the first row.
                if (!Navigator.safeUrl(url)) continue;
                // An even index opens a new row, and the next odd index reuses linkRow for its
                // right-hand card.
                if (index % 2 == 0) {
                    linkRow = ui.row();
                    linkRow.setBaselineAligned(false);
                    ui.add(content, linkRow, 10);
                }
                LinearLayout card = ui.panel(false);
                // A key such as "source_code" is shown as "SOURCE CODE ↗".
                ui.add(card, ui.text(label.toUpperCase(Locale.ROOT).replace('_', ' ') + " ↗", 12, true), 0);
                TextView host = ui.muted(Uri.parse(url).getHost(), 10);
                host.setMaxLines(1);
                host.setEllipsize(TextUtils.TruncateAt.END);
                ui.add(card, host, 5);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                // Only the left card of a pair gets the end margin, which forms the gutter between
                // the two cards.
                if (index % 2 == 0) cardParams.setMarginEnd(ui.dp(8));
                linkRow.addView(card, cardParams);
                // When Navigator.external reports that nothing opened the URL, the user gets a
                // message instead.
                ui.clickable(card, label, () -> { if (!Navigator.external(this, url)) feedback("No app available to open this link."); });
                index++;
            }
            // Pad an odd last row so the single card keeps half width.
            if (index % 2 == 1) linkRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        }
    }
}
