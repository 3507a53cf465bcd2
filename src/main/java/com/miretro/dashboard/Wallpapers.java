/*
 * Runs the wallpaper browser. show() loads the collection on ui.worker, and showCollection()
 * builds a search box, action buttons and a grid whose rows fetch their own thumbnails. A tapped
 * item opens showDetail(), which fetches the full image and offers to apply or save it; confirm()
 * applies it through WallpaperManager. Every background result is posted to the UI thread and
 * dropped if close() has run or ui.root has been replaced since that screen was built. screenTask
 * holds the current screen-level job so back() and close() can cancel it, while query and
 * listPosition carry across rebuilds of the grid.
 */
package com.miretro.dashboard;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretro.dashboard.data.RemoteFiles;
import com.miretro.dashboard.data.RemoteMedia;
import com.miretro.dashboard.data.WallpaperRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class Wallpapers {
    /**
     * In dp, used both for the row image height and as the width and height bounds for the
     * thumbnail decode.
     */
    private static final int PREVIEW_HEIGHT = 228;
    private final MainActivity ui;
    /**
     * listPosition is the grid's first visible item, saved before leaving the grid and restored
     * when it is rebuilt; a non-null detail means the detail page is showing, which is what back()
     * checks.
     */
    private int listPosition; private Future<?> screenTask; private JSONObject detail; private WallpaperRepository.Result collection;
    /**
     * applying makes confirm() ignore new requests while a wallpaper is being set; closed is set
     * once by close() and checked by every UI callback.
     */
    private String query = ""; private boolean applying; private boolean closed;
    Wallpapers(MainActivity host) { ui = host; }
    /**
     * A reusable grid cell; each bind gets a fresh cancellation token, and the token's identity
     * marks which bind a result belongs to.
     */
    private final class WallpaperRow extends LinearLayout {
        private final ImageView image; private final TextView name; private Future<?> load; private RemoteFiles.Cancellation cancellation;
        WallpaperRow() { super(ui); setOrientation(VERTICAL); setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(8)); setBackground(ui.surface(17,false));
            image = ui.art(""); addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(PREVIEW_HEIGHT)));
            name = ui.label("", 14); name.setPadding(ui.dp(4), ui.dp(6), ui.dp(4), 0); name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END); addView(name, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        /**
         * Cancels the previous load and clears the image first, so a recycled row never shows the
         * old preview while the new one loads.
         */
        void bind(JSONObject wallpaper) {
            cancel(); name.setText(wallpaper.optString("title")); image.setImageDrawable(null); cancellation = new RemoteFiles.Cancellation();
            // Results are dropped once the row has been rebound or cancelled.
            RemoteFiles.Cancellation current = cancellation; load = ui.worker.submit(() -> {
                // Any failure of the thumbnail fetch goes to the catch, which appends a note to
                // the title under the same token check instead of setting an image.
                try {
                    Bitmap preview=RemoteMedia.thumbnail(ui,wallpaper.optString("thumbnailUrl"),ui.dp(PREVIEW_HEIGHT),ui.dp(PREVIEW_HEIGHT),current);
                    ui.runOnUiThread(() -> { if(!closed && cancellation==current) image.setImageBitmap(preview); });
                } catch (Exception ignored) { ui.runOnUiThread(() -> { if(!closed && cancellation==current) name.append(" · Preview unavailable"); }); }
            });
        }
        /**
         * Nulling cancellation after cancelling makes the identity check in pending callbacks fail
         * even if the future was already past its interruptible point.
         */
        void cancel() { if (load!=null) load.cancel(true); if(cancellation!=null) cancellation.cancel(); cancellation=null; }
        /**
         * Rows leaving the window stop their downloads.
         */
        @Override protected void onDetachedFromWindow() { cancel(); super.onDetachedFromWindow(); }
    }
    /**
     * Loads with the pack's wallpaperFeed and additionalWallpaperFeed values; owner captures the
     * placeholder root so a late result cannot overwrite a screen the user has moved on to.
     */
    void show() {
        LinearLayout content=ui.page("Wallpapers",()->ui.show("home")); ui.note(content,"Loading wallpapers…"); View owner=ui.root;
        screenTask = ui.worker.submit(() -> { WallpaperRepository.Result result=new WallpaperRepository(ui).loadWithBundled(ui, ui.pack.value("wallpaperFeed"), ui.pack.value("additionalWallpaperFeed")); ui.runOnUiThread(() -> { if(!closed && ui.root==owner){collection=result; showCollection();}});});
    }
    /**
     * Pending callbacks see closed and do nothing, and the running screen task is interrupted.
     */
    void close() { closed=true; Future<?> task=screenTask; if(task!=null) task.cancel(true); }
    /**
     * Returns false on the grid so the caller handles Back; on a detail page it cancels the image
     * fetch and rebuilds the grid from the stored collection without reloading.
     */
    boolean back() { if(detail==null) return false; detail=null; Future<?> task=screenTask; if(task!=null)task.cancel(true); showCollection(); return true; }
    private void showCollection() {
        // Requires collection to be loaded; the whole screen is rebuilt from it, with the loader's
        // message shown only when non-empty.
        ui.base(); ui.header("Wallpapers",() -> ui.show("home")); final LinearLayout intro=ui.vertical(); intro.setPadding(ui.dp(15),0,ui.dp(15),0); if(!collection.message.isEmpty()) ui.note(intro,collection.message);
        // The Copy diagnostics row appears only when the loaded diagnostics report problems.
        EditText search=new EditText(ui); search.setHint("Search wallpapers"); search.setSingleLine(true); search.setText(query); search.setMinHeight(ui.dp(48)); search.setPaddingRelative(ui.dp(13),0,ui.dp(13),0); search.setBackground(ui.surface(15,false)); intro.addView(search); final TextView count=ui.text("",14,"muted"); count.setPadding(ui.dp(3),ui.dp(5),0,ui.dp(7)); intro.addView(count); if(collection.diagnostics.hasProblems()) ui.row(intro,"Copy diagnostics",() -> { ((ClipboardManager)ui.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Wallpaper diagnostics",collection.diagnostics.copyText())); ui.feedback("Diagnostics copied.");});
        // Clear saves the scroll position first because clearCache() later rebuilds this grid;
        // Refresh starts over with a fresh load through show().
        final GridView grid=new GridView(ui); LinearLayout actions=ui.horizontal(); TextView refresh=ui.button("Refresh wallpapers",() -> { ui.base(); show(); }); TextView clear=ui.button("Clear wallpaper cache",() -> { listPosition=grid.getFirstVisiblePosition(); clearCache(); }); refresh.setTextSize(14); clear.setTextSize(14); LinearLayout.LayoutParams rl=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1); rl.setMarginEnd(ui.dp(8)); actions.addView(refresh,rl); actions.addView(clear,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); intro.addView(actions); ui.spacer(intro,10); ui.root.addView(intro); grid.setPadding(ui.dp(15),0,ui.dp(15),ui.dp(8)); grid.setNumColumns(GridView.AUTO_FIT); grid.setColumnWidth(ui.dp(146)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setHorizontalSpacing(ui.dp(10)); grid.setVerticalSpacing(ui.dp(10));
        // Rows scrolled out of view have their loads cancelled before the grid reuses them.
        grid.setRecyclerListener(view -> ((WallpaperRow)view).cancel());
        // getView reuses the recycled view when it is a WallpaperRow and rebinds it, which cancels
        // that row's earlier load.
        final List<JSONObject> filtered=new ArrayList<>(); BaseAdapter adapter=new BaseAdapter(){ public int getCount(){return filtered.size();} public JSONObject getItem(int i){return filtered.get(i);} public long getItemId(int i){return i;} public View getView(int i,View v,ViewGroup p){WallpaperRow row=v instanceof WallpaperRow?(WallpaperRow)v:new WallpaperRow(); row.bind(getItem(i)); return row;}};
        // Filtering is a case-insensitive substring test on the title; an empty query keeps every
        // item because contains("") is true. For example, query " Sea " becomes "sea" and matches
        // "Seaside". Typing resets the scroll to the top, while the first run restores
        // listPosition.
        grid.setAdapter(adapter); Runnable refreshFilter=() -> { String needle=query.trim().toLowerCase(Locale.ROOT); filtered.clear(); for(JSONObject item:collection.items) if(item.optString("title").toLowerCase(Locale.ROOT).contains(needle)) filtered.add(item); String note=collection.cached?" · Includes saved wallpapers":""; count.setText(ui.number(filtered.size())+(filtered.size()==1?" wallpaper":" wallpapers")+note); adapter.notifyDataSetChanged();}; IconLibrary.watch(search,value -> { query=value; listPosition=0; refreshFilter.run(); grid.setSelection(0);}); refreshFilter.run(); grid.setSelection(listPosition);
        // The grid takes weight 1 so it fills the height left under the intro block.
        grid.setOnItemClickListener((p,v,i,id) -> { listPosition=grid.getFirstVisiblePosition(); showDetail(filtered.get(i));}); ui.root.addView(grid,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); ui.root.setFocusableInTouchMode(true); ui.root.requestFocus();
    }
    /**
     * After clearing, the grid is rebuilt from the collection already in memory rather than
     * refetched, and the message reports whether every cache file could be removed.
     */
    private void clearCache(){ ui.base(); LinearLayout content=ui.page("Wallpapers",()->ui.show("home")); ui.note(content,"Clearing wallpaper cache…"); View owner=ui.root; ui.worker.execute(() -> { boolean cleared=RemoteMedia.clear(ui); ui.runOnUiThread(() -> { if(!closed && ui.root==owner){ showCollection(); ui.feedback(cleared?"Wallpaper cache cleared.":"Some wallpaper cache files couldn’t be removed.");}});});}
    private void showDetail(JSONObject wallpaper){
        // The author line needs wallpaperOptions.showNameAuthor true and a non-empty author; Back
        // from this page goes through back().
        detail=wallpaper; ui.base(); LinearLayout content=ui.page(wallpaper.optString("title"),this::back); JSONObject wallpaperOptions=ui.pack.config.optJSONObject("wallpaperOptions"); if(wallpaperOptions!=null&&wallpaperOptions.optBoolean("showNameAuthor")&&!wallpaper.optString("author").isEmpty()) ui.note(content,"By "+wallpaper.optString("author")); TextView status=ui.text("Loading preview…",16,"muted"); content.addView(status); ImageView preview=ui.art(""); preview.setAdjustViewBounds(true); content.addView(preview,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); View owner=ui.root;
        // A null decode counts as a failure. The save row is hidden only when wallpaperOptions
        // exists and sets allowDownload to false, because the key defaults to true. Retry rebuilds
        // the whole detail page.
        screenTask=ui.worker.submit(() -> { try { File file=RemoteMedia.fetch(ui,wallpaper.optString("imageUrl")); Bitmap bitmap=RemoteMedia.bitmap(file,1200); if(bitmap==null) throw new IOException("Invalid image"); ui.runOnUiThread(() -> { if(!closed && ui.root==owner){ status.setVisibility(View.GONE); preview.setImageBitmap(bitmap); ui.spacer(content,10); ui.row(content,"Set as device wallpaper",() -> confirm(wallpaper)); if(wallpaperOptions==null||wallpaperOptions.optBoolean("allowDownload",true)) ui.row(content,"Save full-resolution wallpaper",() -> ui.saveWallpaper(wallpaper,file));}}); } catch (Exception unavailable) { ui.runOnUiThread(() -> { if(!closed && ui.root==owner){status.setText("Couldn’t load this image."); ui.row(content,"Retry image",() -> showDetail(wallpaper)); }});} });
    }
    private void confirm(JSONObject wallpaper){
        // choices and targets are parallel arrays: the dialog's which index picks the matching
        // WallpaperManager flag, and index 2 sets both screens.
        WallpaperManager manager=WallpaperManager.getInstance(ui); if(!manager.isWallpaperSupported()||!manager.isSetWallpaperAllowed()) { ui.feedback("Wallpaper changes are unavailable on this device."); return; } if(applying) return; String[] choices={"Home screen","Lock screen","Home and lock screens"}; int[] targets={WallpaperManager.FLAG_SYSTEM,WallpaperManager.FLAG_LOCK,WallpaperManager.FLAG_SYSTEM|WallpaperManager.FLAG_LOCK};
        // applying is set before the job is queued and cleared on the UI thread even after
        // close(), so later confirm() calls are not blocked. The image is reopened from imageUrl
        // rather than reusing the decoded preview.
        new AlertDialog.Builder(ui).setTitle("Set wallpaper").setItems(choices, (dialog,which) -> { applying=true; ui.worker.execute(() -> { boolean ok; try(InputStream stream=RemoteMedia.open(ui,wallpaper.optString("imageUrl"))){ manager.setStream(stream,null,true,targets[which]); ok=true;}catch(Exception unavailable){ok=false;} final boolean success=ok; ui.runOnUiThread(() -> { applying=false; if(!closed) ui.feedback(success?"Wallpaper set.":"Couldn’t set wallpaper on this device.");});}); }).setNegativeButton("Cancel",null).show();
    }
}
