/*
 * Lists the pack's configured widgets as cards with live previews, and shows a detail page per
 * widget explaining how to add it. preview() picks a renderer from the widget's kind: a "classic_"
 * or "darko_" prefix, a " clock" suffix, or the basic provider otherwise. It inflates the
 * RemoteViews only when the provider is registered on the device and falls back to the pack's art
 * image. detail() offers a launcher pin request where supported and text instructions elsewhere.
 */
package com.miretro.dashboard;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.miretro.dashboard.widgets.BasicWidgetProvider;
import com.miretro.iconpack.WeatherActivity;
import com.miretro.dashboard.widgets.ClassicRenderer;
import com.miretro.dashboard.widgets.ClassicWidgetProvider;
import com.miretro.dashboard.widgets.DarkoWidgetProvider;

import org.json.JSONArray;
import org.json.JSONObject;

final class Widgets {
    /**
     * widgets may be null when the pack has no list, which both show() and detail() check.
     */
    private final MainActivity ui; private final JSONArray widgets;
    Widgets(MainActivity host) { ui=host; widgets=ui.pack.list("widgets"); }
    /**
     * The provider value is a class name inside this app's own package.
     */
    private ComponentName component(JSONObject widget){ return new ComponentName(ui.getPackageName(),widget.optString("provider")); }
        /**
         * Linear scan over installed providers; returns null when Android has not registered this
         * one.
         */
        private AppWidgetProviderInfo providerInfo(AppWidgetManager manager, ComponentName component){
       for(AppWidgetProviderInfo provider:manager.getInstalledProviders()) if(component.equals(provider.provider)) return provider; return null;
    }
    /**
     * fillWidth is true on the detail page and false for list cards, where the frame takes the
     * touches itself.
     */
    private FrameLayout preview(JSONObject widget,AppWidgetProviderInfo provider,boolean fillWidth){
        // Collapsed previews swallow touches so the card handles the tap.
        FrameLayout preview=new FrameLayout(ui){@Override public boolean onInterceptTouchEvent(MotionEvent event){ return !fillWidth || super.onInterceptTouchEvent(event); }}; preview.setBackgroundResource(R.drawable.basic_widget_background);
        // widthDp is the screen width in dp minus 60, at least 200. On a 360dp screen it is 300,
        // so a darko preview is 150dp tall and a classic one is canvasHeight × 300 / 1440. Clocks
        // use 240 or 180dp and basic widgets 172 or 106dp; the frame adds 18dp.
        String widgetKind=widget.optString("kind"); boolean classic=widgetKind.startsWith("classic_"); boolean darko=widgetKind.startsWith("darko_"); boolean clock=widgetKind.endsWith(" clock"); float widthDp=Math.max(200f,ui.getResources().getDisplayMetrics().widthPixels/ui.getResources().getDisplayMetrics().density-60f); int height=ui.dp(classic?ClassicRenderer.canvasHeight(widgetKind.substring(8))*widthDp/1440f:darko?widthDp/2f:clock?(fillWidth?240:180):(fillWidth?172:106)); preview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height+ui.dp(18)));
        // Without a registered provider, or if inflation fails, the pack art is shown instead.
        View actual=null; boolean fallback=false; if(provider!=null){ try { RemoteViews views=classic?ClassicWidgetProvider.preview(ui,widgetKind.substring(8),widthDp,height/ui.getResources().getDisplayMetrics().density):clock?new RemoteViews(ui.getPackageName(),provider.initialLayout):darko?DarkoWidgetProvider.preview(ui,widgetKind.substring(6),Math.max(200f,ui.getResources().getDisplayMetrics().widthPixels/ui.getResources().getDisplayMetrics().density-60f),height/ui.getResources().getDisplayMetrics().density):BasicWidgetProvider.views(ui,widgetKind); actual=views.apply(ui,preview); try{actual.setOnClickListener(null);actual.setClickable(false);actual.setFocusable(false);actual.setBackgroundColor(Color.TRANSPARENT); if(fillWidth&&!clock&&!darko&&!classic){View icon=actual.findViewById(R.id.widget_icon);icon.getLayoutParams().width=ui.dp(88);icon.getLayoutParams().height=ui.dp(88);((TextView)actual.findViewById(R.id.widget_clock)).setTextSize(34);((TextView)actual.findViewById(R.id.widget_value)).setTextSize(34);}}catch(RuntimeException ignored){}
        } catch (RuntimeException unavailable){ fallback=true; } }
        if(actual==null){ actual=ui.art(widget.optString("art")); fallback=true; }
        // Clock and fallback views get a square width equal to the height, while other previews
        // span the frame, with 9dp margins on each side.
        FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams((clock||fallback)?height:ViewGroup.LayoutParams.MATCH_PARENT,height,Gravity.CENTER); layout.setMarginStart(ui.dp(9)); layout.setMarginEnd(ui.dp(9)); preview.addView(actual,layout); return preview;
    }
    void show() {
        // An empty or missing list shows a note and no cards.
        LinearLayout content=ui.page("Widgets",()->ui.show("home")); if(widgets==null||widgets.length()==0){ ui.note(content,"This pack has no configured widgets."); return; } ui.note(content,"Preview a widget and see how to add it to your Home screen.");
        AppWidgetManager manager=AppWidgetManager.getInstance(ui);
        for(int index=0;index<widgets.length();index++){
            // The heading and preview hide their children from accessibility, so the card is
            // announced once through its title description.
            final int target=index; JSONObject widget=widgets.optJSONObject(index); LinearLayout card=ui.vertical(); card.setPadding(ui.dp(13),ui.dp(11),ui.dp(13),ui.dp(13)); LinearLayout heading=ui.horizontal(); heading.addView(ui.label(widget.optString("title"),20),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); heading.addView(ui.text("›",25,"muted")); heading.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); card.addView(heading); ui.spacer(card,8);
            // Both a tap on the preview and the card's own action open the detail page for this
            // index.
            FrameLayout widgetPreview=preview(widget,providerInfo(manager,component(widget)),false); widgetPreview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); widgetPreview.setTag("widget-preview-"+index); widgetPreview.setOnClickListener(view -> ui.openWidget(target)); card.addView(widgetPreview); card.setContentDescription(widget.optString("title")); ui.action(card,() -> ui.openWidget(target),20); content.addView(card,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); ui.spacer(content,10);}
    }
    void detail(int position){
        // An out-of-range position or missing list falls back to the list page.
        JSONObject widget=widgets==null?null:widgets.optJSONObject(position); if(widget==null){ show(); return; }
        LinearLayout content=ui.page(widget.optString("title"),() -> ui.show("widgets")); ComponentName provider=component(widget); AppWidgetManager manager=AppWidgetManager.getInstance(ui); AppWidgetProviderInfo metadata=providerInfo(manager,provider); content.addView(preview(widget,metadata,true)); ui.spacer(content,10); ui.note(content,widget.optString("description"));
        // The settings row opens WeatherActivity with the kind after the "classic_" prefix.
        if(widget.optString("kind").startsWith("classic_")){ ui.note(content,"Weather preview uses sample data. Add the widget and choose a city for live forecasts."); ui.row(content,"Weather and widget settings",()->Navigator.launch(ui,new Intent(ui,WeatherActivity.class).putExtra("kind",widget.optString("kind").substring("classic_".length()))));}
        // Without a registered provider, the page stops here with no instructions for adding the
        // widget.
        if(metadata==null){ ui.note(content,"Android did not register this widget on this device."); return; }
        // Pinning needs API 26 or later and launcher support; a false return or a thrown exception
        // points the user to the launcher's Widgets menu instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&manager.isRequestPinAppWidgetSupported()){ ui.row(content,"Request Home screen widget",() -> { try{if(!manager.requestPinAppWidget(provider,null,null))ui.feedback("The launcher did not accept the request. Use its Widgets menu.");}catch(IllegalStateException|SecurityException ignored){ui.feedback("Couldn’t open the widget request. Use the launcher’s Widgets menu.");}}); ui.note(content,"Your launcher will ask you to confirm placement."); }
        else ui.note(content,"Open your launcher’s Widgets menu, find "+ui.pack.value("prototypeLabel")+", then choose "+widget.optString("title")+".");
    }
}
