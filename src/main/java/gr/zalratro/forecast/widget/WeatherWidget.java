/*
 * Renders weather widgets for the home screen and lock screen as bitmaps drawn on a Canvas from
 * the stored weather JSON; each provider class in PROVIDERS is one widget style and they share
 * this rendering code. A refresh or update broadcast repaints every placed instance of every
 * provider, then schedules notifications and a network job. paint picks the sizes to render, view
 * builds one RemoteViews per size with the bitmap, description and click intents, and draw sends
 * each widget type to one of several layout routines. Text goes through fit, which uses the
 * typefaces loaded lazily into the shared static fields.
 */
package gr.zalratro.forecast.widget;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherWidget extends AppWidgetProvider {
    /**
     * Action carried by the refresh button's broadcast; unlike the system update it makes the
     * scheduled job's "force" extra true.
     */
    static final String REFRESH = "gr.zalratro.forecast.widget.REFRESH";
    /**
     * The index into this array is the widget type used throughout: 3 alerts, 4 trend, 5 and 8–9
     * clock layouts, 6–7 current-only layouts, 10 lock screen. LABELS and the type checks in view
     * and draw depend on this order, so append in step.
     */
    static final Class<?>[] PROVIDERS = {WeatherWidget.class, DailyWidget.class, HourlyWidget.class, AlertsWidget.class, TrendWidget.class, ClockWidget.class, CurrentSquareWidget.class, CurrentWideWidget.class, ClockSquareWidget.class, ClockPillWidget.class, LockscreenWidget.class};
    /**
     * Parallel to PROVIDERS; the entry for a type starts the canvas content description.
     */
    static final String[] LABELS = {"LIVE ΚΑΙΡΟΣ", "ΤΩΡΑ + ΗΜΕΡΗΣΙΑ", "ΤΩΡΑ + ΩΡΙΑΙΑ", "ΠΡΟΕΙΔΟΠΟΙΗΣΕΙΣ", "ΤΑΣΗ ΘΕΡΜΟΚΡΑΣΙΑΣ", "ΚΑΙΡΟΣ ΚΑΙ ΡΟΛΟΪ", "ΚΑΙΡΟΣ 2×2", "ΚΑΙΡΟΣ 4×1", "ΡΟΛΟΪ ΚΑΙ ΚΑΙΡΟΣ 2×2", "ΡΟΛΟΪ ΚΑΙ ΚΑΙΡΟΣ 4×1", "ΚΛΕΙΔΩΜΑ ΟΘΟΝΗΣ"};
    /**
     * Loaded from assets on first draw and kept for the process; fit and txt draw with body.
     */
    static Typeface heading, body;

    @Override
    public void onReceive(Context c, Intent i) {
        // Both actions are handled here without calling super, so onUpdate is not reached for a
        // system update; every other action goes to the base dispatcher.
        if (REFRESH.equals(i.getAction()) || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())) {
            // Painting first shows the stored data at once; the job scheduled below fetches fresh
            // data.
            paintAll(c);
            NativeNotifications.schedule(c);
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("force", REFRESH.equals(i.getAction()));
            // Scheduling with a fixed job id replaces any pending job with that id, so a burst of
            // broadcasts leaves one job pending.
            c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(2862, new ComponentName(c, WeatherJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(100).setExtras(extras).build());
        } else super.onReceive(c, i);
    }
    /**
     * Any instance's options change repaints every instance of every provider, not only the given
     * id.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle options) { paintAll(c); }
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { paintAll(c); }
    static void paintAll(Context c) {
        AppWidgetManager m=AppWidgetManager.getInstance(c);
        // The provider's index t is passed on as the widget type.
        for(int t=0;t<PROVIDERS.length;t++) for(int id:m.getAppWidgetIds(new ComponentName(c,PROVIDERS[t]))) paint(c,m,id,t);
    }
    static void paint(Context c, AppWidgetManager m, int id, int type) {
        Bundle o=m.getAppWidgetOptions(id);
        if(Build.VERSION.SDK_INT>=31){
            // On API 31+ the launcher reports the exact sizes the widget may be shown at, in dp.
            ArrayList<SizeF> sizes=o.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if(sizes!=null&&!sizes.isEmpty()){
                Map<SizeF,RemoteViews> map=new LinkedHashMap<>();
                for(SizeF s:sizes){
                    // Only the first six sizes get a layout; each entry carries its own bitmap, so
                    // this caps the rendering work per update.
                    if(map.size()>=6) break;
                    map.put(s, view(c,id,type,Math.round(s.getWidth()),Math.round(s.getHeight())));
                }
                // The size-keyed RemoteViews lets the launcher pick the closest layout; returning
                // skips the two-size fallback.
                m.updateAppWidget(id,new RemoteViews(map));
                return;
            }
        }
        // Defaults of 320×150 apply when the options bundle has no sizes; each max falls back to
        // its min.
        int minW=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH,320),minH=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,150);
        int maxW=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,minW),maxH=o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT,minH);
        // Landscape takes the widest and shortest box, portrait the narrowest and tallest.
        m.updateAppWidget(id,new RemoteViews(view(c,id,type,maxW,minH),view(c,id,type,minW,maxH)));
    }
    static RemoteViews view(Context c, int id, int type, int lw, int lh) {
        // lw and lh are logical units (dp), clamped to 130–900 wide and 55–900 tall.
        lw=Math.max(130,Math.min(900,lw)); lh=Math.max(55,Math.min(900,lh));
        // Keep the bitmap within a fixed pixel budget, at most twice the logical size.
        float bitmapScale=Math.min(2f,(float)Math.sqrt(230000f/(lw*(float)lh)));
        // For 320×150, 230000/48000 gives a factor near 2.19, capped at 2, so the bitmap is
        // 640×300; at 900×900 the factor is about 0.533, giving 480×480.
        int w=Math.max(1,Math.round(lw*bitmapScale)),h=Math.max(1,Math.round(lh*bitmapScale));
        // Read once per size, so one paint may read the store up to six times.
        JSONObject d=WeatherStore.read(c);
        // Types 8–9 map to the clock painter 5, 6–7 to the current painter 0, and 0–5 and 10 stay
        // as they are; draw repeats this mapping on the original type.
        int painterType=type==10?type:(type>=8?5:(type<6?type:0));
        // Clock cells use the pill layout below 125 tall, the tall one below 230 wide and the wide
        // one otherwise; every other type shares one layout.
        RemoteViews v=new RemoteViews(c.getPackageName(),painterType==5?(lh<125?R.layout.weather_widget_clock_pill:(lw<230?R.layout.weather_widget_clock_tall:R.layout.weather_widget_clock_wide)):R.layout.weather_widget);
        if(painterType==5){
            ZonedDateTime now=ZonedDateTime.now(NativeNotifications.zone(c));
            v.setTextViewText(R.id.widget_clock_date,now.format(DateTimeFormatter.ofPattern("EEE, d MMM",Locale.forLanguageTag("el-GR"))));
            v.setTextViewText(R.id.widget_clock_time,now.format(DateTimeFormatter.ofPattern("HH:mm")));
            // setTimeZone is called by name on both views, so the clock layouts' views must expose
            // a setTimeZone(String) method.
            v.setString(R.id.widget_clock_date,"setTimeZone",now.getZone().getId());
            v.setString(R.id.widget_clock_time,"setTimeZone",now.getZone().getId());
        }
        v.setImageViewBitmap(R.id.widget_canvas,draw(c,d,type,w,h,lw,lh));
        // LABELS is indexed by the original type, not by painterType.
        v.setContentDescription(R.id.widget_canvas,LABELS[type]+" · "+WeatherStore.city(c)+" · "+WeatherStore.number(d.optJSONObject("current"),"temperature",1)+" βαθμοί · "+WeatherStore.alertLabel(d)+" προειδοποιήσεις");
        // Types 1–4 open their own section; types 0 and 5–10 open the current view.
        String section="current"; if(type==1)section="daily"; else if(type==2)section="hourly"; else if(type==3)section="alerts"; else if(type==4)section="trend";
        Intent open=new Intent(c,MainActivity.class).putExtra("section",section).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The widget id is the request code, so each instance keeps its own PendingIntent and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        v.setOnClickPendingIntent(R.id.widget_canvas,PendingIntent.getActivity(c,id,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.widget_root,PendingIntent.getActivity(c,id,open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
        // The refresh broadcast is sent explicitly to the instance's own provider class.
        Intent ref=new Intent(c,PROVIDERS[type]).setAction(REFRESH);
        v.setOnClickPendingIntent(R.id.widget_refresh,PendingIntent.getBroadcast(c,id,ref,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT));
        return v;
    }

    static Bitmap draw(Context c,JSONObject d,int type,int w,int h){
        // The logical size is half the pixel size.
        return draw(c,d,type,w,h,w/2f,h/2f);
    }

    /**
     * Type 10 is routed before the collapse below, so it never reaches the shared layouts; after
     * it, only types 0, 1, 2 and 5 are drawn in this method.
     */
    static Bitmap draw(Context c,JSONObject d,int type,int w,int h,float width,float height){
        if(type==10) return lockDesign(c,d,w,h,width,height);
        if(type>=6) type=type>=8?5:0;
        if(type==3) return alertDesign(c,d,w,h,width,height);
        if(type==4) return legacy(c,d,type,w,h,width,height);
        if(heading==null){heading=Typeface.createFromAsset(c.getAssets(),"advent.ttf");body=Typeface.createFromAsset(c.getAssets(),"google.ttf");}
        Bitmap b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); Canvas k=new Canvas(b); Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // Everything after this is in logical units; a 640×300 bitmap for a 320×150 cell scales by
        // 2 on both axes.
        k.scale(w/width,h/height);
        JSONObject n=d.optJSONObject("current");
        // Corner radius is 20% of the shorter side up to 32; padding is 4.5% of the width held
        // within 12–20, e.g. 14.4 at width 320.
        float r=Math.min(32,Math.min(width,height)*0.20f),pad=Math.min(20f,Math.max(12f,width*0.045f));
        p.setShader(new LinearGradient(0,0,width,height,widgetColors(d),null,Shader.TileMode.CLAMP));
        // Below 125 tall the radius is half the height, which rounds the ends into a pill.
        k.drawRoundRect(0,0,width,height,height<125f?height/2f:r,height<125f?height/2f:r,p); p.setShader(null);
        boolean compact=height<125f;
        // Without a current block only a prompt is drawn on the gradient.
        if(n==null){ fit(k,p,"Επίλεξε τοποθεσία",pad,height/2f+5,15,true,0xFFFFFFFF,width-pad*2); return b; }
        String city=WeatherStore.city(c),ws=WeatherStore.number(n,"temperature",0)+"°",code=WeatherStore.condition(n.optInt("weatherCode",-1));
        // The clock text itself comes from the layout; the bitmap carries the weather beside it in
        // one of four arrangements chosen by size.
        if(type==5){
            if(width<230&&height<125){
                // Narrow and short: temperature and city stacked in the left 45% of the width.
                fit(k,p,ws,pad,height*0.45f,26,false,0xFFFFFFFF,width*0.45f-pad); fit(k,p,city,pad,height*0.74f,10,true,0xFFFFFFFF,width*0.45f-pad); return b;
            }
            if(width<230){
                // Narrow but tall: icon at the top right, temperature and city down the left.
                icon(c,k,n,width-pad-48,pad-2,48); fit(k,p,ws,pad,55f,38,false,0xFFFFFFFF,width-70f); fit(k,p,city,pad,80f,14,true,0xFFFFFFFF,width-pad*2); return b;
            }
            if(compact){
                // Short cells get a pill: icon, temperature and a single location line.
                float icon=Math.min(height-20,52); icon(c,k,n,pad,(height-icon)/2,(int)icon);
                fit(k,p,ws,pad+icon+9,height*0.48f,30,false,0xFFFFFFFF,width*0.42f-icon-pad);
                fit(k,p,city,pad+icon+9,height*0.72f,12,true,0xFFFFFFFF,width*0.42f-icon-pad);
                return b;
            }
            // Wide and tall: text on the left half, icon starting at 37% of the width.
            icon(c,k,n,width*0.37f,pad,54); fit(k,p,ws,pad,65,48,false,0xFFFFFFFF,width*0.36f-pad); fit(k,p,city,pad,89,15,true,0xFFFFFFFF,width*0.50f-pad); fit(k,p,code,pad,height-22,12,false,0xFFFFFFFF,width*0.49f-pad); return b;
        }
        if(type==0){
            if(compact){
                float icon=Math.min(58,height-16); icon(c,k,n,pad,(height-icon)/2,(int)icon);
                float tx=pad+icon+9;
                fit(k,p,ws,tx,height*0.53f,Math.min(38,(int)(height*0.42f)),false,0xFFFFFFFF,width-tx-pad); fit(k,p,city,tx,height*0.78f,13,true,0xFFFFFFFF,width-tx-pad);
                // The condition and humidity column from 57% of the width appears only at 300 wide
                // or more.
                if(width>=300){fit(k,p,code,width*0.57f,height*0.42f,13,true,0xFFFFFFFF,width-width*0.57f-pad);fit(k,p,"Υγρ. "+WeatherStore.number(n,"humidity",0)+"% · ! "+WeatherStore.alertLabel(d),width*0.57f,height*0.70f,11,false,-854273,width-width*0.57f-pad);}
            } else {
                // Tall current cells put an icon of up to 72, or 40% of the width, at the top
                // right.
                float icon=Math.min(72,width*0.40f); icon(c,k,n,width-pad-icon,pad-3,(int)icon);
                fit(k,p,ws,pad,height*0.52f,Math.min(58,(int)(height*0.29f)),false,0xFFFFFFFF,width-pad*2); fit(k,p,code,pad,height*0.68f,14,true,0xFFFFFFFF,width-pad*2);
                fit(k,p,city,pad,height*0.81f,14,true,0xFFFFFFFF,width-pad*2);
                fit(k,p,"Υγρ. "+WeatherStore.number(n,"humidity",0)+"% · ! "+WeatherStore.alertLabel(d),pad,height-12,10,false,-854273,width-pad*2);
            }
            return b;
        }
        // The two-column layout with a forecast list needs at least 250×112 logical units. Below
        // that, only the current block is drawn across the full width; in a short cell it is a
        // pill, with the temperature and the city beside the icon.
        boolean split=width>=250&&height>=112,pill=!split&&compact; float heroW=split?width*0.38f:width;
        // A 100-tall pill gets a 40 icon, min(40, 84), placed with its top at y 30 so it is
        // centred.
        float icon=split?Math.min(60,height*0.35f):pill?Math.min(40,height-16):40,tx=pill?pad+icon+9:pad; icon(c,k,n,pad,pill?(height-icon)/2:pad-3,(int)icon);
        fit(k,p,ws,tx,split?height*0.66f:pill?height*0.53f:70,split?42:pill?Math.min(30,(int)(height*0.42f)):30,false,0xFFFFFFFF,heroW-pad-tx);
        fit(k,p,city,tx,pill?height*0.78f:height-15,13,true,0xFFFFFFFF,heroW-pad*0.3f-tx);
        // The condition line is only drawn when the split layout is taller than 155.
        if(split&&height>155) fit(k,p,code,pad,height*0.81f,11,false,-854273,heroW-pad*1.3f);
        if(split){
            // Types 0 and 5 have returned, so only 1 (days) and 2 (hourly) reach the list.
            JSONArray fc=d.optJSONArray(type==1?"days":"hourly");
            // The list area, 12 below the top to 12 above the bottom, is always cut into four
            // equal rows whatever the count; at height 150 each row is 31.5.
            int fullCount=fc==null?0:fc.length(),count=Math.min(4,fullCount); float left=heroW+3,avail=width-left-pad,rowH=(height-24f)/4f,marker=0.75f;
            for(int i=0;i<count;i++){
                // The baseline sits 5 below the row centre; row 0 at height 150 is at 32.75.
                JSONObject o=fc.optJSONObject(i); float y=12+rowH*i+rowH*0.5f+5f;
                // The first daily row gets a fixed label; later ones take the first word of the
                // formatted date.
                String primary=type==1?(i==0?"Σήμ.":WeatherStore.date(o.optString("date"),false).split(" ")[0]):WeatherStore.time(o);
                fit(k,p,primary,left,y,11,true,-854273,avail*0.23f);
                // Daily rows show two day-part icons with max/min; hourly rows show
                // rain probability, an icon and the temperature.
                if(type==1){
                    // Icons are raised by three quarters of their size so they sit mostly above
                    // the text baseline.
                    int canvasIcon=(int)Math.min(26,rowH-5); icon(c,k,WeatherStore.dayPart(d,o,true),left+avail*0.24f,y-canvasIcon*marker,canvasIcon); icon(c,k,WeatherStore.dayPart(d,o,false),left+avail*0.43f,y-canvasIcon*marker,canvasIcon);
                    fit(k,p,WeatherStore.number(o,"max",0)+"°",left+avail*0.66f,y,13,false,0xFFFFFFFF,avail*0.17f);
                    fit(k,p,WeatherStore.number(o,"min",0)+"°",left+avail*0.84f,y,13,false,-854273,avail*0.16f);
                } else {
                    fit(k,p,WeatherStore.number(o,"probability",0)+"%",left+avail*0.25f,y,10,false,-854273,avail*0.25f);
                    int canvasIcon=(int)Math.min(29,rowH-4); icon(c,k,o,left+avail*0.51f,y-canvasIcon*marker,canvasIcon); fit(k,p,WeatherStore.number(o,"temperature",0)+"°",left+avail*0.82f,y,14,false,0xFFFFFFFF,avail*0.18f);
                }
                // Dividers go below the first three rows only; fit resets colour and style on the
                // shared paint before each text.
                if(i<3){p.setColor(0x35FFFFFF);p.setStrokeWidth(0.5f);k.drawLine(left,12+rowH*(i+1),width-pad,12+rowH*(i+1),p);}
            }
        }
        return b;
    }

    static Bitmap alertDesign(Context c,JSONObject d,int w,int h,float W,float H){
        if(heading==null){heading=Typeface.createFromAsset(c.getAssets(),"advent.ttf");body=Typeface.createFromAsset(c.getAssets(),"google.ttf");}
        Bitmap b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas k=new Canvas(b);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // Short cells use a half-height radius for a pill; taller ones a fixed 29.
        k.scale(w/W,h/H);p.setShader(new LinearGradient(0,0,W,H,widgetColors(d),null,Shader.TileMode.CLAMP));k.drawRoundRect(0,0,W,H,H<125?H/2f:29,H<125?H/2f:29,p);p.setShader(null);
        JSONArray a=d.optJSONArray("alerts");int count=a==null?0:a.length();float pad=16;
        fit(k,p,WeatherStore.city(c),pad,27,16,true,-1,W-pad*2);fit(k,p,"ΠΡΟΕΙΔΟΠΟΙΗΣΕΙΣ · "+count,pad,50,12,true,-657409,W-pad*2);
        // Short cells show one alert; taller ones fit one per 49 units below the header, e.g. H
        // 200 gives (200-68)/49, truncated to 2.
        int m=H<125?1:Math.max(1,(int)((H-68)/49));
        // The empty message depends on whether the store has marked alerts as available.
        if(count==0){fit(k,p,d.optBoolean("alertsAvailable")?"Δεν υπάρχουν ενεργές προειδοποιήσεις":"Αναμονή ελέγχου προειδοποιήσεων",pad,H<125?H-17:82,13,false,-1,W-pad*2);return b;}
        for(int i=0;i<Math.min(count,m);i++){
            // In a short cell the single row sits near the bottom; otherwise rows start at 79 and
            // step by 49.
            JSONObject o=a.optJSONObject(i);float y=H<125?H-20:79+i*49;Drawable du=c.getDrawable(WeatherStore.alertIcon(c,o));
            // mutate keeps the tint from changing other users of the same drawable; save and
            // restore undo the translate.
            if(du!=null){du=du.mutate();du.setTint(WeatherStore.alertColor(o));k.save();k.translate(pad,y-19);du.setBounds(0,0,23,23);du.draw(k);k.restore();}
            fit(k,p,o.optString("title"),pad+31,y,15,true,-1,W-pad*2-31);
            // The summary line is drawn only when it ends above the bottom margin.
            if(H>=125&&y+19<H-9)fit(k,p,WeatherStore.summary(o),pad+31,y+18,11,false,-657409,W-pad*2-31);
        }
        return b;
    }

    /** Mixed-canvas renderer used for the temperature trend widget. */
    static Bitmap legacy(Context c,JSONObject d,int type,int w,int h,float W,float H){
        if(heading==null){heading=Typeface.createFromAsset(c.getAssets(),"advent.ttf");body=Typeface.createFromAsset(c.getAssets(),"google.ttf");}
        Bitmap b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas k=new Canvas(b);
        // A uniform scale, the smaller of the two ratios, keeps the aspect; view passes sizes
        // whose ratios match up to rounding.
        float scale=Math.min(w/W,h/H);k.scale(scale,scale);JSONObject n=d.optJSONObject("current");
        float pad=16;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);p.setShader(new LinearGradient(0,0,W,H,widgetColors(d),null,Shader.TileMode.CLAMP));k.drawRoundRect(0,0,W,H,H<125?H/2f:30,H<125?H/2f:30,p);p.setShader(null);
        fit(k,p,WeatherStore.city(c),pad,25,17,true,0xFFFFFFFF,W-65);
        // Without current data only the city and a prompt appear.
        if(n==null){fit(k,p,"Άνοιξε την εφαρμογή",pad,H/2,16,false,-2364681,W-pad*2);return b;}
        boolean compact=H<125;
        // Types 1 and 2 in narrow short cells get a one-line summary of the first forecast entry.
        if((type==1||type==2)&&W<260&&compact){
            fit(k,p,WeatherStore.number(n,"temperature",0)+"°",pad,61,30,true,0xFFFFFFFF,W-65);icon(c,k,n,W-pad-34,31,34);
            JSONArray a=d.optJSONArray(type==1?"days":"hourly");JSONObject o=a==null?null:a.optJSONObject(0);
            if(o!=null) fit(k,p,(type==1?"Σήμ. "+WeatherStore.number(o,"max",0)+"°/"+WeatherStore.number(o,"min",0)+"° · "+WeatherStore.number(n,"humidity",0):WeatherStore.time(o)+" "+WeatherStore.number(o,"temperature",0)+"° · "+WeatherStore.number(o,"humidity",0))+"%",pad,H-10,10,false,-3810578,W-pad*2);
            return b;
        }
        if(type<3||H>=140){
            // For type 0 the footer is humidity and alert info; for other types the chosen prefix
            // is joined with the time of the current entry, with a stored-data prefix when
            // WeatherStore.age exceeds 2700000.
            String foot=type==0?(compact?"Υγρ. "+WeatherStore.number(n,"humidity",0)+"% · !"+ WeatherStore.alertLabel(d):"Υγρ. "+WeatherStore.number(n,"humidity",0)+"% · "+WeatherStore.alertCount(d)+" alerts"):(type==1||type==2?"Υγρασία "+WeatherStore.number(n,"humidity",0)+"% · ":(WeatherStore.age(c)>2700000?"Αποθηκευμένα · ":""))+WeatherStore.time(n);
            fit(k,p,foot,pad,H-12,10,false,-5454113,W-pad*2);
        }
        if(type==3){
            JSONArray a=d.optJSONArray("alerts");int count=a==null?0:a.length();float y=53;fit(k,p,(W<220?"ALERTS · ":"ΠΡΟΕΙΔΟΠΟΙΗΣΕΙΣ · ")+count,pad,y,14,true,-1518705,W-pad*2);y+=27;
            if(count==0){
                fit(k,p,d.optBoolean("alertsAvailable")?"Δεν υπάρχουν ενεργές προειδοποιήσεις":"Ο έλεγχος δεν ολοκληρώθηκε",pad,y,14,false,-2365450,W-pad*2);
            } else {
                // One alert row per 49 units below the header, at least one.
                for(int i=0;i<Math.min(count,Math.max(1,(int)((H-86)/49)));i++){
                    JSONObject o=a.optJSONObject(i);Bitmap ic=BitmapFactory.decodeResource(c.getResources(),WeatherStore.alertIcon(c,o));
                    // The icon resource is decoded per row, tinted through an SRC_IN filter and
                    // recycled after drawing; a null decode just skips the icon.
                    if(ic!=null){Paint ip=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);ip.setColorFilter(new PorterDuffColorFilter(WeatherStore.alertColor(o),PorterDuff.Mode.SRC_IN));k.drawBitmap(ic,null,new RectF(pad,y-17,pad+22,y+5),ip);ic.recycle();}
                    fit(k,p,o.optString("title"),pad+30,y,16,true,WeatherStore.alertColor(o),W-pad*2-30);if(y+19<H-21)fit(k,p,WeatherStore.summary(o),pad+30,y+19,11,false,-2365450,W-pad*2-30);y+=49;
                }
            }
            return b;
        }
        if(type==0){
            // Icon size steps with the cell: 36 when short, 50 below 260 wide, else 70.
            float icon=compact?36:(W<260?50:70);icon(c,k,n,W-pad-icon,compact?31:40,(int)icon);
            fit(k,p,WeatherStore.number(n,"temperature",0)+"°",pad,compact?Math.min(80,H-30):105,compact?30:60,true,-1,W-icon-pad*2);
            // Condition, humidity with wind, and alert count appear one by one as the height
            // passes 160, 180 and 208.
            if(!compact&&H>=160){
                fit(k,p,WeatherStore.condition(n.optInt("weatherCode",-1)),pad,133,16,true,-1510918,W-pad*2);
                if(H>180)fit(k,p,"Υγρασία "+WeatherStore.number(n,"humidity",0)+"% · "+WeatherStore.wind(n),pad,158,12,false,-3876370,W-pad*2);
                if(H>208)fit(k,p,WeatherStore.alertCount(d)+" ενεργές προειδοποιήσεις",pad,183,14,true,-10623,W-pad*2);
            }
            return b;
        }
        if(type!=1&&type!=2){
            // The trend covers at most seven days; min and max are taken only over entries that
            // have the key.
            JSONArray a=d.optJSONArray("days");fit(k,p,"ΤΑΣΗ ΘΕΡΜΟΚΡΑΣΙΑΣ",pad,49,14,true,-2496266,W-pad*2);int count=a==null?0:Math.min(7,a.length());double min=Double.POSITIVE_INFINITY,max=Double.NEGATIVE_INFINITY;
            for(int i=0;i<count;i++){JSONObject o=a.optJSONObject(i);if(WeatherStore.has(o,"min"))min=Math.min(min,o.optDouble("min"));if(WeatherStore.has(o,"max"))max=Math.max(max,o.optDouble("max"));}
            // With no minimum found, or a cell 125 tall or less, only the current temperature is
            // shown.
            if(!Double.isFinite(min)||H<=125){fit(k,p,WeatherStore.number(n,"temperature",0)+"° τώρα",pad,Math.min(86,H-15),24,true,-1,W-pad*2);return b;}
            // The range is widened by 2 each side and mapped onto y from H-42 up to 66; with min
            // 10 and max 20 at H 200, a value of 15 lands at 158 - 7/14·92 = 112.
            min-=2;max+=2;float top=66,bottom=H-42;for(String key:new String[]{"max","min"}){p.setColor(key.equals("max")?-17018:-7873537);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);Path path=new Path();boolean started=false;
            // A missing value ends the current segment, so the next present value starts a new one
            // with moveTo; points spread over count-1 intervals.
            for(int i=0;i<count;i++){JSONObject o=a.optJSONObject(i);if(!WeatherStore.has(o,key)){started=false;continue;}float x=pad+i*(W-pad*2)/Math.max(1,count-1),y=(float)(bottom-(o.optDouble(key)-min)/(max-min)*(bottom-top));if(started)path.lineTo(x,y);else path.moveTo(x,y);started=true;}k.drawPath(path,p);p.setStyle(Paint.Style.FILL);}
            // Labels use count equal slots, not count-1 intervals, and show the date text from
            // index 8 on.
            for(int i=0;i<count;i++){JSONObject o=a.optJSONObject(i);fit(k,p,o.optString("date").substring(8),pad+i*(W-pad*2)/Math.max(1,count),H-26,10,false,-3876886,(W-pad*2)/Math.max(1,count));}
            return b;
        }
        // Wide cells put the current block in a left hero column, at least 110 wide when short,
        // with the list beside it.
        JSONArray a=d.optJSONArray(type==1?"days":"hourly");boolean wide=W>=260;float hero=wide?(H<125?Math.max(110,0.34f*W):W*0.34f):W,icon=H<125?28:40;
        icon(c,k,n,pad,32,(int)icon);if(wide&&H>=125){fit(k,p,WeatherStore.number(n,"temperature",0)+"°",pad,106,36,true,-1,hero-pad-8);}else fit(k,p,WeatherStore.number(n,"temperature",0)+"°",pad+icon+5,62,26,true,-1,hero-pad-icon-10);
        // Capacity counts the rows that fit from y in steps; a wide 200-tall cell gives
        // (200-12-44-4)/28 truncated to 5, plus 1, which is 6, capped at 4 below.
        float x=wide?hero:pad,y=wide?44:(H<125?H-32:99),step=wide&&H<125?19:28;int capacity=Math.max(1,(int)((H-12-y-4)/step)+1);
        for(int i=0;i<Math.min(Math.min(4,a==null?0:a.length()),capacity);i++){
            // Rows whose baseline would fall within 30 of the bottom are dropped.
            JSONObject o=a.optJSONObject(i);float yy=y+i*step,fullW=W-x-pad;if(yy>H-30)break;String day=type==1?(i==0?"Σήμ.":WeatherStore.date(o.optString("date"),false).split(" ")[0]):WeatherStore.time(o);
            fit(k,p,day,x,yy,fullW<170?10:12,false,-3022092,fullW*.26f);icon(c,k,o,x+fullW*.27f,yy-16,H<125?18:23);String value=type==1?WeatherStore.number(o,"max",0)+"° "+WeatherStore.number(o,"min",0)+"°":WeatherStore.number(o,"temperature",0)+"° · "+WeatherStore.number(o,"humidity",0)+"%";fit(k,p,value,x+fullW*.49f,yy,fullW<160?10:13,true,-1,fullW*.51f);
        }
        return b;
    }
    static int[] widgetColors(JSONObject d){
        // Missing current data counts as daytime with code 0.
        JSONObject n=d.optJSONObject("current");boolean day=n==null||n.optInt("isDay",1)!=0;int code=n==null?0:n.optInt("weatherCode",0);
        // Night takes precedence; by day the pair is picked by the first threshold the code
        // reaches: 95, 51, then 3.
        if(!day)return new int[]{-14799288,-13350557};if(code>=95)return new int[]{-14273978,-11906456};if(code>=51)return new int[]{-13350053,-10388853};if(code>=3)return new int[]{-12820877,-9926244};return new int[]{-14132867,-10910044};
    }
    static Bitmap lockDesign(Context c,JSONObject d,int w,int h,float W,float H){
        // Only body is loaded here because the lock design uses nothing else; the icon is at most
        // 43 and centred vertically.
        if(body==null)body=Typeface.createFromAsset(c.getAssets(),"google.ttf");Bitmap b=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);Canvas k=new Canvas(b);k.scale(w/W,h/H);Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);JSONObject n=d.optJSONObject("current");float icon=Math.min(43,H-10);
        // Temperature sits beside the icon; city and the humidity and alert line share a right
        // column from 43% of the width.
        icon(c,k,n,8,(H-icon)/2,(int)icon);fit(k,p,WeatherStore.number(n,"temperature",0)+"°",icon+14,H*.58f,25,false,-1,W*.45f);fit(k,p,WeatherStore.city(c),W*.43f,H*.43f,12,false,-1,W*.52f-10);fit(k,p,"Υγρ. "+WeatherStore.number(n,"humidity",0)+"% · ! "+WeatherStore.alertLabel(d),W*.43f,H*.77f,11,false,-2299146,W*.52f-10);return b;
    }
    /** Draws the weather icon for the given entry onto the widget canvas. */
    static void icon(Context c,Canvas k,JSONObject o,float x,float y,int size){WeatherIcon.draw(c,k,o,x,y,size,0f);}

    /**
     * breakText counts how many characters fit; if all fit the text is drawn whole, if more than
     * one fits it is cut again to leave room for "…", and if one or none fits nothing is drawn.
     * shorten keeps n-1 characters plus an ellipsis once the text is longer than n.
     */
    static void fit(Canvas k,Paint p,String s,float x,float baseline,int size,boolean bold,int color,float maxWidth){p.setTypeface(bold?Typeface.create(body,Typeface.BOLD):body);p.setTextSize(size);p.setColor(color);p.setStyle(Paint.Style.FILL);int n=p.breakText(s,true,Math.max(0,maxWidth),null);k.drawText(n>=s.length()?s:(n>1?s.substring(0,Math.max(0,p.breakText(s,true,Math.max(0,maxWidth-p.measureText("…")),null)))+"…":""),x,baseline,p);}    static String shorten(String s,int n){return s.length()>n?s.substring(0,n-1)+"…":s;}
    /**
     * Unlike fit, draws the full string with no width limit.
     */
    static void txt(Canvas k,Paint p,String s,float x,float baseline,int size,boolean bold,int color){p.setTypeface(bold?Typeface.create(body,Typeface.BOLD):body);p.setTextSize(size);p.setColor(color);p.setStyle(Paint.Style.FILL);k.drawText(s,x,baseline,p);}
}
