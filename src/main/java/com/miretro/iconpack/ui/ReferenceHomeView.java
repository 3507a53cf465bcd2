/*
 * Draws an icon pack's home screen as one custom-painted view and sends taps on its panels to a
 * listener as destinations. Every panel is painted on a fixed design canvas from values in the
 * pack JSON, and each drawing pass multiplies it by width/850. Bitmaps named in the JSON are
 * decoded once at construction into a path-keyed cache, so onDraw only reads from that cache.
 * Panels are reached in two ways: invisible child views laid over each panel rectangle handle
 * focus and accessibility clicks, and onTouchEvent maps raw touches back to design coordinates.
 * While attached, a repeating one-second callback redraws the view so the clock and battery text
 * stay current.
 */
package com.miretro.iconpack.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miretro.iconpack.Destination;

import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out only the invisible action children; everything the user sees is painted in onDraw.
 */
public final class ReferenceHomeView extends ViewGroup {
    /**
     * Receives the destination of the panel that was tapped or clicked, on the UI thread.
     */
    public interface Listener { void open(Destination destination); }
    // Everything is laid out on an 850 x 1625 design canvas and scaled to the view width.
    private static final float designWidth = 850f; private static final float designHeight = 1625f;
    /**
     * One shared Paint is reused by every draw helper, so each helper sets the style, shader,
     * colour and shadow it needs and several reset them when done.
     */
    private final PackTheme theme; private final JSONObject pack; private final Listener listener; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Panel rectangles are in design units and serve three purposes: drawing, child layout and
     * touch hit-testing. The panels do not overlap, so any design point falls in at most one.
     * actionBounds is kept parallel to the child views, with entry i giving the bounds of child i.
     * scale holds the factor from the most recent draw, and it stays 1 until the first draw.
     */
    private final Map<String, Bitmap> art = new HashMap<>(); private final RectF apply = new RectF(30,485,417,770), widgets = new RectF(433,485,820,770), library = new RectF(30,790,820,1215), walls = new RectF(30,1235,417,1363), request = new RectF(433,1235,820,1363), watch = new RectF(30,1378,417,1510), packs = new RectF(433,1378,820,1510), updates = new RectF(30,1525,820,1620); private final List<RectF> actionBounds = new ArrayList<>(); private float scale = 1f;
    /**
     * Forces a redraw every 1000 ms so time() and battery() are read again, and reschedules itself
     * until it is removed.
     */
    private final Runnable liveTick = new Runnable(){ @Override public void run(){ invalidate(); postDelayed(this, 1000); } };

    /**
     * The software layer keeps the setShadowLayer shadows that drawArt puts under bitmaps. On
     * older hardware-accelerated canvases those shadows are only drawn for text. Bitmaps load
     * before the actions are added so the first frame already has its art.
     */
    public ReferenceHomeView(Context context, PackTheme theme, JSONObject pack, Listener listener) { super(context); this.theme = theme; this.pack = pack; this.listener = listener; setWillNotDraw(false); setLayerType(LAYER_TYPE_SOFTWARE, null); setFocusable(true); setTag("darko_live_home"); loadAll(); addAction(apply, "Apply icon pack.", Destination.APPLY); addAction(widgets, "Widgets Hub.", Destination.WIDGETS); addAction(library, "View all icons", Destination.ICONS); addAction(walls, "Wallpapers.", Destination.WALLPAPERS); addAction(request, "Request icons", Destination.REQUEST); addAction(watch, "EXPLORE\nWATCH FACES", Destination.WATCH_FACES); addAction(packs, "FIND YOUR NEXT\nICON PACK", Destination.ICON_PACKS); addAction(updates, "What's New.", Destination.UPDATES); }
    /**
     * Removing the callback before posting prevents a second tick chain if the view is attached
     * again. Removing it on detach stops the loop from redrawing a view that is off screen.
     */
    @Override protected void onAttachedToWindow(){super.onAttachedToWindow(); removeCallbacks(liveTick); post(liveTick);} @Override protected void onDetachedFromWindow(){removeCallbacks(liveTick); super.onDetachedFromWindow();}

    /**
     * Height follows the design aspect ratio. For example, a width of 1080 gives
     * round(1080*1625/850) = 2065. Each child is measured exactly to its panel scaled by
     * width/850. This relies on the children being only those added by addAction, in the same
     * order as actionBounds.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){int width = MeasureSpec.getSize(widthMeasureSpec); float target=width/designWidth; setMeasuredDimension(width, Math.round(width*designHeight/designWidth)); for(int i=0;i<getChildCount();i++){RectF b=actionBounds.get(i); getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(b.width()*target),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(Math.round(b.height()*target),MeasureSpec.EXACTLY));}}
    /**
     * Uses the same factor as onMeasure, so each invisible child sits exactly over the panel drawn
     * at the same design rectangle.
     */
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){float target=getWidth()/designWidth; for(int i=0;i<getChildCount();i++){RectF value=actionBounds.get(i); getChildAt(i).layout(Math.round(value.left*target),Math.round(value.top*target),Math.round(value.right*target),Math.round(value.bottom*target));}}
    // Invisible child views give accessibility and focus access to each drawn panel.
    private void addAction(RectF bounds, String label, Destination destination){View action=new View(getContext()); action.setContentDescription(label); action.setFocusable(true); action.setClickable(true); action.setOnClickListener(v->listener.open(destination)); actionBounds.add(bounds); addView(action,new ViewGroup.LayoutParams(1,1)); }
    /**
     * Recomputes scale from the current width before drawing, and onTouchEvent reads that value.
     * All helpers then draw in design units inside the save/restore pair.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); scale=getWidth()/designWidth; canvas.save(); canvas.scale(scale,scale); drawBackground(canvas); drawHero(canvas); drawStats(canvas); drawFeatures(canvas); drawLibrary(canvas); drawContent(canvas); drawPromos(canvas); drawUpdates(canvas); canvas.restore();}
    /**
     * The diagonal gradient runs from near-black at the top-left to a darker black at the
     * bottom-right across the whole design canvas.
     */
    private void drawBackground(Canvas c){paint.setShader(new LinearGradient(0,0,designWidth,designHeight,Color.rgb(13,15,18),Color.rgb(4,5,7),Shader.TileMode.CLAMP)); c.drawRect(0,0,designWidth,designHeight,paint); paint.setShader(null);}    
    /**
     * Uses fallback text when publisher or displayName is absent. Both names are upper-cased with
     * Locale.ROOT so the result does not depend on the device language. The app icon art is fitted
     * into a 265x235 box on the right.
     */
    private void drawHero(Canvas c){panel(c,new RectF(30,8,820,310),false);text(c,pack.optString("publisher","EXAMPLE STUDIO").toUpperCase(Locale.ROOT),60,48,17,0xffd9dadd,false);text(c,pack.optString("displayName","DARKO").toUpperCase(Locale.ROOT),60,152,70,0xffffffff,true);text(c,"I C O N   P A C K",60,202,34,0xffff7478,true);text(c,pack.optString("subtitle"),60,252,23,0xffb9bdc3,false);drawArt(c,pack.optString("applicationIconImage"),500,42,265,235,true);}    
    /**
     * The three columns are centred at x 177, 425 and 673, and the divider lines at x 302 and 548
     * fall between them. The icon count is grouped with US separators, so 5313 shows as 5,313. The
     * widget count is the length of the widgets array, or 5 when the array is missing.
     */
    private void drawStats(Canvas c){panel(c,new RectF(30,330,820,470),false);float[]x={177,425,673};String[]v={NumberFormat.getIntegerInstance(Locale.US).format(pack.optInt("iconCount",5313)),String.valueOf(pack.optInt("categoryCount",9)),String.valueOf(pack.optJSONArray("widgets")!=null?pack.optJSONArray("widgets").length():5)};String[]l={"ICONS","CATEGORIES","WIDGETS"};for(int i=0;i<3;i++){center(c,v[i],x[i],390,37,-1,true);center(c,l[i],x[i],424,18,0xffd9dadd,false);}paint.setColor(0xccff575d);paint.setStrokeWidth(2);c.drawLine(302,355,302,420,paint);c.drawLine(548,355,548,420,paint);center(c,"VERSION "+pack.optString("versionName","9.0")+"   /   BUILD "+pack.optInt("versionCode",90),425,454,17,0xffd9dadd,false);}    
    /**
     * Only the Apply panel uses the red accent variant. The Widgets panel shows a live preview
     * from time() and battery(), and liveTick keeps that preview current.
     */
    private void drawFeatures(Canvas c){panel(c,apply,true);panel(c,widgets,false);text(c,"APPLY ICON PACK",58,535,32,-1,true);text(c,"Your pack. Your launcher.",58,570,21,0xffd8d8db,false);drawArt(c,pack.optString("applicationIconImage"),153,585,140,128,true);text(c,"APPLY  →",58,742,24,0xffff7d82,true);text(c,"WIDGETS HUB",461,535,32,-1,true);text(c,"Clock · Calendar · Battery",461,570,21,0xffd8d8db,false);drawArt(c,image("WIDGETS"),493,591,118,104,true);text(c,time(),615,652,31,-1,true);text(c,battery(),615,684,18,0xffd8d8db,false);text(c,"OPEN HUB  →",461,742,24,0xffff7d82,true);}    
    /**
     * Lays out at most eight icons in a grid of 4 columns and 2 rows, with col = i%4 and row =
     * i/4. For i = 5 that gives col 1 and row 1, so the tile starts at x 55+190 = 245 and y
     * 900+151 = 1051. Each tile is 174x142, and its label is shortened to fit 158 units at size
     * 17.
     */
    private void drawLibrary(Canvas c){panel(c,library,false);text(c,"ICON LIBRARY",58,845,36,-1,true);text(c,"Made for your home screen",58,880,21,0xffc9cbd0,false);text(c,"VIEW ALL  →",672,845,23,0xffff7d82,true);JSONArray icons=pack.optJSONArray("libraryIcons");for(int i=0;i<8 && icons!=null&&i<icons.length();i++){int col=i%4,row=i/4;float x=55+col*190,y=900+row*151;tile(c,new RectF(x,y,x+174,y+142));JSONObject o=icons.optJSONObject(i);drawArt(c,o.optString("image"),x+37,y+8,100,94,true);center(c,fitLabel(o.optString("label"),158,17),x+87,y+127,17,0xffe4e4e6,false);}}    
    /**
     * The art for each panel comes from the first entry of its panelPreviews list. A panel without
     * a preview is drawn with text only.
     */
    private void drawContent(Canvas c){panel(c,walls,false);panel(c,request,false);text(c,"WALLPAPERS",58,1290,28,-1,true);text(c,"BROWSE  →",58,1330,22,0xffff777c,true);drawArt(c,image("WALLPAPERS"),300,1250,86,86,true);text(c,"REQUEST ICONS",461,1290,28,-1,true);text(c,"REQUEST  →",461,1330,22,0xffff777c,true);drawArt(c,image("REQUEST"),708,1250,86,86,true);}    
    /**
     * The watch graphic is drawn by code, not from a bitmap, so this panel has art even when no
     * images are loaded.
     */
    private void drawPromos(Canvas c){panel(c,watch,false);panel(c,packs,false);text(c,"EXPLORE",58,1427,26,-1,true);text(c,"WATCH FACES",58,1460,26,-1,true);drawWatch(c,260,1386,95,114);text(c,"›",372,1460,40,0xffd7d9dd,false);text(c,"FIND YOUR NEXT",461,1427,26,-1,true);text(c,"ICON PACK",461,1460,26,-1,true);drawArt(c,pack.optString("applicationIconImage"),650,1393,108,98,true);text(c,"›",780,1460,40,0xffd7d9dd,false);}    
    /**
     * Shows the summary of the first update entry, or fixed text when the updates array is missing
     * or empty.
     */
    private void drawUpdates(Canvas c){panel(c,updates,false);text(c,"WHAT'S NEW",58,1570,28,-1,true);JSONArray updates=pack.optJSONArray("updates");text(c,updates!=null&&updates.length()>0?updates.optJSONObject(0).optString("summary"):"Latest updates and improvements",58,1602,20,0xffc9cbd0,false);drawArt(c,image("UPDATES"),675,1540,58,58,true);text(c,"›",775,1592,40,0xffd7d9dd,false);}    
    /**
     * Draws a panel in layers: a three-stop diagonal fill, then inside a rounded clip a faint
     * sheen that spans 58% to 100% of the width at the top and 35% to 100% at the bottom, then a
     * red radial glow centred near the bottom-right corner. For the 790x425 library panel the glow
     * radius is 0.6*790 = 474. A gradient outer stroke and a thin inset stroke come last. The
     * paint is left in FILL style with no shader.
     */
    private void panel(Canvas c,RectF r,boolean a){paint.setStyle(Paint.Style.FILL);int top=Color.parseColor(a?"#551014":"#202328"),mid=Color.parseColor(a?"#26070a":"#14171b"),bot=Color.parseColor("#080a0d");paint.setShader(new LinearGradient(r.left,r.top,r.right,r.bottom,new int[]{top,mid,bot},new float[]{0,.48f,1},Shader.TileMode.CLAMP));c.drawRoundRect(r,26,26,paint);paint.setShader(null);c.save();Path clip=new Path();clip.addRoundRect(r,26,26,Path.Direction.CW);c.clipPath(clip);Path ghost=new Path();ghost.moveTo(r.left+r.width()*.58f,r.top);ghost.lineTo(r.right,r.top);ghost.lineTo(r.right,r.bottom);ghost.lineTo(r.left+r.width()*.35f,r.bottom);ghost.close();paint.setShader(new LinearGradient(r.left+r.width()*.40f,r.bottom,r.right,r.top,0,0x20ffffff,Shader.TileMode.CLAMP));c.drawPath(ghost,paint);paint.setShader(null);paint.setShader(new RadialGradient(r.right-20,r.bottom-10,Math.max(r.width(),r.height())*.60f,a?0xb0ff353a:0x66ff4148,0,Shader.TileMode.CLAMP));c.drawRoundRect(r,26,26,paint);paint.setShader(null);c.restore();paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(3);paint.setShader(new LinearGradient(r.left,r.top,r.right,r.bottom,0xfff5f5f5,a?0xffff666b:0xff8b8f95,Shader.TileMode.CLAMP));c.drawRoundRect(r,26,26,paint);paint.setShader(null);paint.setStrokeWidth(1.2f);paint.setColor(0xbfffffff);RectF inner=new RectF(r);inner.inset(4,4);c.drawRoundRect(inner,22,22,paint);paint.setStyle(Paint.Style.FILL);}
    /**
     * Scales the bitmap to fit the box while keeping its aspect ratio, and centres it. For
     * example, a 200x100 bitmap placed in a 140x128 box gives f = min(0.7, 1.28) = 0.7, so it is
     * drawn at 140x70 and offset 29 down. Paths that were never cached draw nothing.
     */
    private void drawArt(Canvas c,String image,float x,float y,float w,float h,boolean shadow){Bitmap b=art.get(image); if(b==null)return; float f=Math.min(w/b.getWidth(),h/b.getHeight()); float dw=b.getWidth()*f,dh=b.getHeight()*f,lx=x+(w-dw)/2,ty=y+(h-dh)/2; if(shadow)paint.setShadowLayer(15,0,9,0xcc000000); c.drawBitmap(b,null,new RectF(lx,ty,lx+dw,ty+dh),paint); paint.clearShadowLayer();}
    /**
     * Rotates the canvas by -8 degrees about the box centre, then draws the strap, bezel and face
     * in local coordinates from 0 to w and 0 to h.
     */
    private void drawWatch(Canvas c,float x,float y,float w,float h){c.save();c.translate(x+w/2,y+h/2);c.rotate(-8);c.translate(-w/2,-h/2);paint.setColor(0xff202329);c.drawRoundRect(new RectF(w*.38f,0,w*.62f,h),10,10,paint);paint.setShader(new LinearGradient(0,0,w,h,0xffc9ccd0,0xff17191c,Shader.TileMode.CLAMP));c.drawCircle(w/2,h/2,w*.36f,paint);paint.setShader(null);paint.setColor(0xff090b0e);c.drawCircle(w/2,h/2,w*.29f,paint);center(c,"10",w/2,h*.49f,22,-1,false);center(c,"08",w/2,h*.66f,22,-1,false);paint.setColor(0xffff555a);c.drawCircle(w/2,h*.77f,4,paint);c.restore();}
    /**
     * Draws a translucent fill and then a grey outline, and leaves the paint in FILL style for the
     * next caller.
     */
    private void tile(Canvas c,RectF r){paint.setStyle(Paint.Style.FILL);paint.setColor(0x661b1e22);c.drawRoundRect(r,12,12,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);paint.setColor(0xff85898f);c.drawRoundRect(r,12,12,paint);paint.setStyle(Paint.Style.FILL);}
    /**
     * Clears any shader and shadow left by panel or drawArt before drawing, so text is drawn in a
     * flat colour.
     */
    private void text(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setShader(null);paint.clearShadowLayer();paint.setColor(color);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif-condensed",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextAlign(Paint.Align.LEFT);c.drawText(s,x,y,paint);}
    /**
     * Restores left alignment after drawing because text() and other callers assume it.
     */
    private void center(Canvas c,String s,float cx,float y,float size,int color,boolean bold){paint.setTextAlign(Paint.Align.CENTER);paint.setColor(color);paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif-condensed",bold?Typeface.BOLD:Typeface.NORMAL));c.drawText(s,cx,y,paint);paint.setTextAlign(Paint.Align.LEFT);}
    // Trims the label and appends an ellipsis until it fits the given width.
    private String fitLabel(String s,float max,float size){Paint m=new Paint();m.setTextSize(size);m.setTypeface(Typeface.create("sans-serif-condensed",Typeface.NORMAL));if(m.measureText(s)<=max)return s;while(!s.isEmpty()&&m.measureText(s+"…")>max)s=s.substring(0,s.length()-1);return s+"…";}
    /**
     * Returns the first preview path for the panel, or an empty path when none exists. loadAll
     * never caches an empty path, so drawArt skips it.
     */
    private String image(String panel){JSONObject p=pack.optJSONObject("panelPreviews");JSONArray a=p==null?null:p.optJSONArray(panel);return a!=null&&a.length()>0?a.optString(0):"";}
    /**
     * Loads the same paths that the draw methods later look up: the app icon, the first preview of
     * each of the four panels, and every library icon, including icons beyond the eight that are
     * drawn.
     */
    private void loadAll(){load(pack.optString("applicationIconImage"));JSONObject panels=pack.optJSONObject("panelPreviews");if(panels!=null){for(String key:new String[]{"WIDGETS","WALLPAPERS","REQUEST","UPDATES"}){JSONArray a=panels.optJSONArray(key);if(a!=null&&a.length()>0)load(a.optString(0));}}JSONArray icons=pack.optJSONArray("libraryIcons");if(icons!=null){for(int i=0;i<icons.length();i++)load(icons.optJSONObject(i).optString("image"));}}
    /**
     * Skips empty or already-cached paths, so the app icon, which appears in three panels, is
     * decoded once. A decode that returns null or throws leaves no cache entry, and that art is
     * then simply not drawn.
     */
    private void load(String path){if(path==null||path.isEmpty()||art.containsKey(path))return;try(InputStream in=PackAssets.open(getContext(),path)){Bitmap b=BitmapFactory.decodeStream(in);if(b!=null)art.put(path,b);}catch(Exception ignored){}}
    /**
     * Formats the current time using the device's 12- or 24-hour setting.
     */
    private String time(){return DateFormat.getTimeFormat(getContext()).format(new Date());}
    /**
     * Falls back to generic text when the service is unavailable or the reported capacity is
     * negative.
     */
    private String battery(){BatteryManager m=(BatteryManager)getContext().getSystemService(Context.BATTERY_SERVICE);int level=m==null?-1:m.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);return level>=0?level+"% battery":"Device battery";}
    /**
     * Returns true for every event so that the ACTION_UP of the gesture is delivered. The touch
     * point is divided by the last draw scale to reach design units. The checks run in the same
     * order as the panels are drawn, and a touch outside every panel opens nothing.
     */
    @Override public boolean onTouchEvent(MotionEvent e){if(e.getAction()!=MotionEvent.ACTION_UP)return true;float x=e.getX()/scale,y=e.getY()/scale;Destination d=null;if(apply.contains(x,y))d=Destination.APPLY;else if(widgets.contains(x,y))d=Destination.WIDGETS;else if(library.contains(x,y))d=Destination.ICONS;else if(walls.contains(x,y))d=Destination.WALLPAPERS;else if(request.contains(x,y))d=Destination.REQUEST;else if(watch.contains(x,y))d=Destination.WATCH_FACES;else if(packs.contains(x,y))d=Destination.ICON_PACKS;else if(updates.contains(x,y))d=Destination.UPDATES;if(d!=null)listener.open(d);return true;}
}
