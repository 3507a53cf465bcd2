/*
 * Builds the release page from the pack's release list. Entries are copied out and sorted by date
 * with the latest first, and each becomes a version heading, its date, its summary and its
 * bulleted changes.
 */
package com.miretro.dashboard;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The "What's New" page: the pack's releases, newest first. */
final class ReleaseNotes {
    private final MainActivity ui;

    ReleaseNotes(MainActivity ui) { this.ui = ui; }

    void show() {
        LinearLayout content = ui.page("What\u2019s New", () -> ui.show("home"));
        JSONArray releases = ui.pack.list("releases");
        List<JSONObject> sorted = new ArrayList<>();
        for (int index = 0; index < releases.length(); index++) sorted.add(releases.optJSONObject(index));
        // Dates are ISO (yyyy-mm-dd), so the text order is the time order.
        sorted.sort(Comparator.comparing((JSONObject release) -> release.optString("date")).reversed());
        // Checked after the sort; an absent or empty list gives a single note instead.
        if (sorted.isEmpty()) {
            ui.note(content, "No release notes have been published yet.");
            return;
        }
        for (JSONObject release : sorted) {
            ui.section(content, release.optString("version"));
            content.addView(ui.text(release.optString("date"), 13, "muted"));
            ui.note(content, release.optString("summary"));
            JSONArray changes = release.optJSONArray("changes");
            // A release without a changes array shows no bullets.
            for (int index = 0; changes != null && index < changes.length(); index++) {
                content.addView(ui.text("\u2022 " + changes.optString(index), 15, "text"));
            }
        }
    }
}
