/*
 * Shows the pack's release notes. After shell builds the header, it reads the UPDATES items from
 * the repository and renders at most three of them as cards in a scrolling column. Each card has a
 * meta line, an optional summary, a line of change counts and one bullet per fix. With no items it
 * shows an empty state with a cue and returns.
 */
package com.miretro.iconpack;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdatesActivity extends ScreenActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        shell("What's New", repository.name());
        LinearLayout content = scrolling();
        ui.add(content, ui.eyebrow("INSTALLED · 9.1 / BUILD 92"), 0);
        List<JSONObject> releases = repository.items(Destination.UPDATES);
        if (releases.isEmpty()) {
            ui.add(content, ui.empty(
                "No release notes yet",
                "Update details for this pack will appear here when available.",
                ui.cue(repository.cues(Destination.UPDATES), 60, 60)), 12); return; }
        // Only the first three releases, in repository order, get cards. For example, five items
        // give cards for indexes 0 to 2.
        for (JSONObject release : releases.subList(0, Math.min(3, releases.size()))) {
            LinearLayout card = ui.panel(false);
            // For example, {"version":"2.0","build":7} with no date gives "2.0 · Build 7". A
            // missing version falls back to "Update".
            String meta = release.optString("version", "Update");
            if (release.has("build")) meta += " · Build " + release.optString("build");
            if (!release.optString("date").isEmpty()) meta += " · " + release.optString("date");
            ui.add(card, ui.eyebrow(meta), 0);
            if (!release.optString("summary").isEmpty())
                ui.add(card, ui.text(release.optString("summary"), 18, true), 8);
            String[] jsonKeys = {"newIcons", "updatedIcons", "wallpapers", "widgets"};
            String[] labels = {"new icons", "updated icons", "wallpapers", "widgets"};
            ArrayList<String> changes = new ArrayList<>();
            // A count is listed only when its key holds a non-null value that reads as a
            // non-negative int. For example, newIcons 12 and widgets 0 give "12 new icons · 0
            // widgets", while -1 or a missing key is left out.
            for (int index = 0; index < jsonKeys.length; index++)
                if (!release.isNull(jsonKeys[index]) && release.optInt(jsonKeys[index], -1) >= 0)
                    changes.add(release.optInt(jsonKeys[index]) + " " + labels[index]);
            if (!changes.isEmpty())
                ui.add(card, ui.muted(String.join(" · ", changes), 12), 8);
            // optJSONArray returns null when "fixes" is absent or is not an array, and then the
            // card gets no bullets.
            JSONArray fixes = release.optJSONArray("fixes");
            if (fixes != null)
                for (int fixIndex = 0; fixIndex < fixes.length(); fixIndex++)
                    ui.add(card, ui.muted("• " + fixes.optString(fixIndex), 12), 6);
            ui.add(content, card, 12);
        }
    }
}
