/*
 * Shows the weather forecast for a chosen place, builds its whole interface in code, and handles
 * onboarding, location pages, bottom sheets, settings and widget previews. Control starts in
 * onCreate, which either shows the welcome card or calls refresh(). refresh() draws cached data,
 * then loads fresh data on WeatherStore.EXEC and hands it back to the main thread. render() calls
 * shell() to replace the view tree and then rebuilds every dashboard card from the shared data
 * object. The fields data, sequence, loading and renderedPlace are shared by refresh, render and
 * select, and they decide which result may be applied and when a rebuild is needed. The drawer and
 * sheets open on top of the current screen and call back into select(), refresh() or render() to
 * switch pages.
 */
package gr.zalratro.forecast.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds every screen. Each rebuild throws away the previous view tree, so any view
 * reference kept across a shell() call points at detached views.
 */
public class MainActivity extends Activity {
    /**
     * data holds the forecast currently shown. sequence numbers refresh requests. sections maps
     * section keys to views so openSection can scroll to them. A null drawerOverlay means the
     * drawer is closed. activeSheet is the one bottom sheet allowed at a time. ink, cyan and muted
     * are opaque ARGB text colours.
     */
    Typeface heading, body; JSONObject data = new JSONObject(); TextView status; int sequence = 0; LinearLayout root; FrameLayout screen; ScrollView scroll; FrameLayout drawerOverlay; Dialog activeSheet; TextView pinnedCity; LocationManager locatingManager; LocationListener locatingListener; final HashMap<String, View> sections = new HashMap<>(); final int ink = 0xfff8fbff, cyan = 0xffcceaff, muted = 0xffd5e3ef;
    /**
     * Converts dp to pixels, rounding by adding 0.5 before truncating. At density 2.75, 17dp gives
     * 46.75 + 0.5 = 47.25, which becomes 47 px.
     */
    int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }
    /**
     * The fonts must load before any text() call, because every TextView takes heading or body.
     * The transparent status bar and the fullscreen layout flags draw content under the system
     * bars, which is why shell() pads for insets. Both onboarding flags must be set for refresh();
     * otherwise the welcome card is shown. Here root is still null, so refresh() draws the cached
     * data at once.
     */
    @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState); heading=Typeface.createFromAsset(getAssets(), "advent.ttf"); body=Typeface.createFromAsset(getAssets(), "google.ttf"); getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(0xff173752); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); NotificationPlace.initialize(this); NativeNotifications.setup(this); if(WeatherStore.prefs(this).getBoolean("onboarded61",false)&&WeatherStore.prefs(this).getBoolean("locationSelected61",false)) refresh(false); else firstLaunch();}
    /**
     * setIntent is needed because openSection reads the "section" extra from getIntent(), which
     * would otherwise still return the launching intent.
     */
    @Override public void onNewIntent(Intent intent){super.onNewIntent(intent); setIntent(intent); openSection();}
    /**
     * Restarts the three-minute refresh loop and reschedules notifications. A new fix is taken
     * only when live location is on, page 0 is selected, the last fix is older than 15 × 60000 =
     * 900000 ms, and coarse permission is granted. The permission check keeps locate() from
     * falling back to manual search during a plain resume.
     */
    @Override protected void onResume(){super.onResume(); startForegroundRefresh(); NativeNotifications.schedule(this); if(WeatherStore.prefs(this).getBoolean("liveLocation62",false) && LocationPages.selected(this,LocationPages.all(this))==0 && System.currentTimeMillis()-WeatherStore.prefs(this).getLong("gpsAt62",0)>15*60000 && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED) locate();}
    /**
     * Code 60 belongs to the notification request and 61 to the location request. locate() runs
     * even when location is denied, because it checks the permission itself and opens manual
     * search in that case.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){super.onRequestPermissionsResult(requestCode,permissions,results); if(requestCode==60) NativeNotifications.register(this); if(requestCode==61) locate();}
    /**
     * Clears data so the backdrop built by shell() has no current conditions. The first button
     * asks for both location permissions under code 61, which continues in
     * onRequestPermissionsResult. The second opens the place picker.
     */
    void firstLaunch(){data = new JSONObject(); shell(); LinearLayout card=card(); card.addView(text("Καλώς ήρθες",32,true)); card.addView(text("Ο καιρός στη δική σου τοποθεσία",21,true)); card.addView(text("Επίλεξε περιοχή ή χρησιμοποίησε την τοποθεσία σου.",15,false)); gap(card,18); card.addView(button("Συνέχεια · Άδεια τοποθεσίας",()->requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},61))); gap(card,8); card.addView(button("Επιλογή πόλης χειροκίνητα",this::search)); add(card);}
    /**
     * Marks onboarding done on every call. The notification prompt appears at most once, because
     * its flag is saved before the request, so later calls from select() or locate() do not ask
     * again.
     */
    void requestFirstNotifications(){WeatherStore.prefs(this).edit().putBoolean("onboarded61",true).apply(); if(!WeatherStore.prefs(this).getBoolean("askedNotifications61",false)){WeatherStore.prefs(this).edit().putBoolean("askedNotifications61",true).apply(); NativeNotifications.requestPermission(this);}}
    /**
     * Network is preferred over GPS for a quicker first fix. The done flag is shared by the
     * listener and the 20-second timeout, so exactly one of them removes updates and acts. Reverse
     * geocoding runs on WeatherStore.EXEC because it can block. If it fails or returns null
     * fields, the place keeps the defaults "Η τοποθεσία μου", an empty region and "GR". Manager
     * and listener are kept in fields so onDestroy can unregister a pending request. A
     * SecurityException falls back to manual search like a missing provider. As in select(),
     * loading is cleared so a refresh still running for the old place does not block the new one.
     */
    void locate(){if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){status.setText("Επίλεξε την περιοχή σου χειροκίνητα."); search(); return;} LocationManager manager=getSystemService(LocationManager.class); status.setText("Εντοπισμός τοποθεσίας…"); List<String> providers=manager.getProviders(true); String provider=providers.contains(LocationManager.NETWORK_PROVIDER)?LocationManager.NETWORK_PROVIDER:providers.contains(LocationManager.GPS_PROVIDER)?LocationManager.GPS_PROVIDER:null; if(provider==null){search(); return;} final boolean[] done=new boolean[1]; Handler handler=new Handler(getMainLooper()); LocationListener listener=new LocationListener(){@Override public void onLocationChanged(Location location){if(done[0])return; done[0]=true; manager.removeUpdates(this); WeatherStore.EXEC.execute(()->{String city="Η τοποθεσία μου",region="",country="GR"; try{List<Address> addresses=new Geocoder(MainActivity.this,Locale.forLanguageTag("el-GR")).getFromLocation(location.getLatitude(),location.getLongitude(),1); if(addresses!=null&&!addresses.isEmpty()){Address address=addresses.get(0); city=address.getLocality()!=null?address.getLocality():address.getSubAdminArea()!=null?address.getSubAdminArea():city; region=address.getAdminArea()==null?"":address.getAdminArea(); country=address.getCountryCode()==null?"GR":address.getCountryCode();}}catch(Exception e){} String finalCity=city,finalRegion=region,finalCountry=country; runOnUiThread(()->{if(isDestroyed())return; WeatherStore.select(MainActivity.this,finalCity,location.getLatitude(),location.getLongitude(),finalRegion,finalCountry); WeatherStore.prefs(MainActivity.this).edit().putLong("gpsAt62",System.currentTimeMillis()).apply(); LocationPages.saveGps(MainActivity.this); loading=false; refresh(false); requestFirstNotifications();});});} @Override public void onStatusChanged(String provider,int status,Bundle extras){} @Override public void onProviderEnabled(String provider){} @Override public void onProviderDisabled(String provider){}}; try{locatingManager=manager; locatingListener=listener; manager.requestLocationUpdates(provider,1000,0,listener,getMainLooper()); handler.postDelayed(()->{if(!done[0]&&!isDestroyed()){done[0]=true; manager.removeUpdates(listener); status.setText("Δεν βρέθηκε τοποθεσία. Επίλεξε πόλη."); search();}},20000);}catch(SecurityException e){search();}}
    /**
     * Formats the coordinates under Locale.ROOT so the separator stays a dot even on a
     * Greek-locale device. For example, 37.98381 and 23.727539 become "37.983810-23.727539".
     * Uri.Builder encodes the query values. When no app can handle ACTION_VIEW, startActivity
     * throws, and the catch shows a toast instead.
     */
    void siteMore(String path){Uri uri=Uri.parse("https://forecast.example/forecast/"+String.format(Locale.ROOT,"%.6f-%.6f",WeatherStore.lat(this),WeatherStore.lon(this))+"/"+path+"/").buildUpon().appendQueryParameter("fromApp","1").appendQueryParameter("lat",String.valueOf(WeatherStore.lat(this))).appendQueryParameter("lon",String.valueOf(WeatherStore.lon(this))).appendQueryParameter("city",WeatherStore.city(this)).appendQueryParameter("region",WeatherStore.region(this)).appendQueryParameter("country",WeatherStore.country(this)).build(); try{startActivity(new Intent(Intent.ACTION_VIEW,uri));}catch(Exception e){Toast.makeText(this,"Δεν βρέθηκε πρόγραμμα περιήγησης.",Toast.LENGTH_LONG).show();}}
    /**
     * Unregisters a location request that is still pending. It also drops every message on the
     * foreground handler, including the refresh tick and the reset of pageAnimating. locate()'s
     * 20-second timeout uses its own handler and checks isDestroyed() itself.
     */
    @Override protected void onDestroy(){if(locatingManager!=null&&locatingListener!=null)locatingManager.removeUpdates(locatingListener); foreground.removeCallbacksAndMessages(null); super.onDestroy();}
    /**
     * The tick refreshes only once a location has been selected. It then reposts itself, so a
     * refresh runs every 180 s while the activity is resumed.
     */
    final Handler foreground=new Handler(Looper.getMainLooper()); final Runnable foregroundTick=()->{if(!isDestroyed()&&WeatherStore.prefs(this).getBoolean("locationSelected61",false))refresh(false); startForegroundRefresh();};
    /**
     * Stops the refresh loop in the background. A fetch that is already running still finishes and
     * applies its result.
     */
    @Override protected void onPause(){super.onPause(); foreground.removeCallbacks(foregroundTick);}
    /**
     * Removing the callback first keeps repeated onResume calls from stacking several tick chains.
     * 180000 ms is three minutes.
     */
    void startForegroundRefresh(){foreground.removeCallbacks(foregroundTick); foreground.postDelayed(foregroundTick,180000);}
    /**
     * Base factory for every label: ink colour, a size in sp, heading or body font, and 3dp of
     * vertical padding.
     */
    TextView text(String value,int sp,boolean headingText){TextView view=new TextView(this); view.setText(value); view.setTextColor(ink); view.setTextSize(sp); view.setTypeface(headingText?heading:body); view.setPadding(0,dp(3),0,dp(3)); return view;}
    LinearLayout column(){LinearLayout view=new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view;}
    /**
     * The parameter dp is the corner radius. dp(dp) still calls the method, because Java looks up
     * method names apart from variables. Every shape gets a 1dp translucent stroke.
     */
    GradientDrawable bg(int color,int dp){GradientDrawable drawable=new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(dp)); drawable.setStroke(dp(1),0x183c849e); return drawable;}
    /**
     * The standard translucent panel, with a 30dp radius and slightly less padding at the bottom.
     */
    LinearLayout card(){LinearLayout view=column(); view.setPadding(dp(18),dp(18),dp(18),dp(15)); view.setBackground(bg(0x70466582,30)); return view;}
    /**
     * A ripple drawn over a rounded fill. The 44dp minimum height keeps the touch target usable,
     * and the tooltip repeats the label.
     */
    TextView button(String label,Runnable action){TextView view=text(label,16,false); view.setTextColor(cyan); view.setGravity(Gravity.CENTER); view.setPadding(dp(12),dp(10),dp(12),dp(10)); view.setMinHeight(dp(44)); view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x337de0ff),bg(0x283b678a,18),null)); view.setTooltipText(label); view.setOnClickListener(ignored->action.run()); return view;}
    /**
     * An icon-only button, so the content description is its only accessible label.
     */
    ImageButton searchButton(Runnable action){ImageButton view=new ImageButton(this); view.setImageResource(R.drawable.ic_search); view.setScaleType(ImageView.ScaleType.CENTER_INSIDE); view.setPadding(dp(13),dp(13),dp(13),dp(13)); view.setBackground(bg(0xa51b3448,18)); view.setContentDescription("Αναζήτηση τοποθεσίας και χάρτης"); view.setOnClickListener(ignored->action.run()); return view;}
    /**
     * A Space 1 px wide and dp tall, used only for vertical spacing in vertical columns.
     */
    void gap(LinearLayout parent,int dp){parent.addView(new Space(this),new LinearLayout.LayoutParams(1,dp(dp)));}
    /**
     * Adds a card at full width and content height, then a fixed 15dp gap, so cards are spaced the
     * same way throughout root.
     */
    void add(LinearLayout card){root.addView(card,new LinearLayout.LayoutParams(-1,-2)); gap(root,15);}
    /**
     * Registers the heading under a section key so openSection can scroll to it.
     */
    void title(String value,String section){TextView heading=text(value,23,true); root.addView(heading); sections.put(section,heading); gap(root,6);}
    void icon(LinearLayout row,JSONObject source,int dp){WeatherIcon view=new WeatherIcon(this,source); row.addView(view,new LinearLayout.LayoutParams(dp(dp),dp(dp)));}
    /**
     * The accessible description falls back from "phenomenon" to "title" when the alert has no
     * phenomenon.
     */
    void alertIcon(LinearLayout row,JSONObject alert,int dp){ImageView view=new ImageView(this); view.setImageResource(WeatherStore.alertIcon(this,alert)); view.setColorFilter(WeatherStore.alertColor(alert)); view.setContentDescription(alert.optString("phenomenon",alert.optString("title"))); row.addView(view,new LinearLayout.LayoutParams(dp(dp),dp(dp)));}
    /**
     * Rebuilds the screen in layers: backdrop, scroll view with root, pinned city bar, and then
     * the dock from locationDots(). Clearing sections and nulling drawerOverlay matches
     * setContentView dropping the old tree with any open drawer. The pinned city shows once the
     * page scrolls past 260dp. status is created here but not attached; render() places it. On API
     * 30 and above, the insets listener replaces root's padding with 12dp plus the status bar
     * height at the top and 82dp plus the navigation bar height at the bottom.
     */
    void shell(){sections.clear(); screen=new FrameLayout(this); drawerOverlay=null; screen.setBackgroundColor(0xff204b72); screen.addView(new SkyBackdrop(this,data.optJSONObject("current")),new FrameLayout.LayoutParams(-1,-1)); scroll=new LocationScroll(this); scroll.setClipToPadding(false); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); root=column(); root.setPadding(dp(17),dp(34),dp(17),dp(90)); scroll.addView(root); screen.addView(scroll); setContentView(screen); pinnedCity=text(WeatherStore.city(this),21,false); pinnedCity.setPadding(dp(24),dp(34),dp(20),dp(12)); pinnedCity.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0xf020405d,0xd020405d,0x0020405d})); pinnedCity.setVisibility(View.INVISIBLE); screen.addView(pinnedCity,new FrameLayout.LayoutParams(-1,dp(83),Gravity.TOP)); scroll.setOnScrollChangeListener((view,x,y,oldX,oldY)->pinnedCity.setVisibility(y>dp(260)?View.VISIBLE:View.INVISIBLE)); status=text("",11,false); status.setTextColor(muted); status.setGravity(Gravity.RIGHT); if(Build.VERSION.SDK_INT>=30){screen.setOnApplyWindowInsetsListener((view, insets) -> { Insets bars=insets.getInsets(WindowInsets.Type.systemBars()); root.setPadding(dp(17),dp(12)+bars.top,dp(17),dp(82)+bars.bottom); return insets; });} locationDots();}

    /**
     * Each call takes a new sequence number, so only the latest request may apply its result.
     * Cached data is drawn at once only when the place differs from the one last drawn, or nothing
     * has been built yet. This avoids rebuilding and losing scroll on routine refreshes.
     * renderedPlace is set after render() so a failed render does not mark the place as shown.
     */
    void refresh(boolean force){if(loading&&!force)return; final String requestedPlace=WeatherStore.key(this); final int request=++sequence; loading=true; JSONObject cached=WeatherStore.read(this); boolean placeChanged=!requestedPlace.equals(renderedPlace)||root==null||!data.has("current"); if(placeChanged){data=cached; render(); renderedPlace=requestedPlace;} status.setText("Ανανέωση…");
        // The fetch runs off the main thread. Its result is dropped if a newer request started,
        // the activity was destroyed, or the selected place changed. A rebuild happens only when
        // the JSON text differs, so an unchanged refresh only updates status and keeps the scroll
        // position. The "stored" prefix appears when the data is older than 2700000 ms, which is
        // 45 minutes. On failure the message depends on whether cached current data exists, and
        // tapping status forces a new fetch.
        WeatherStore.EXEC.execute(()->{try{JSONObject fresh=WeatherStore.load(this,force); runOnUiThread(()->{if(request!=sequence||isDestroyed()||!requestedPlace.equals(WeatherStore.key(this)))return; loading=false; boolean changed=!fresh.toString().equals(data.toString()); data=fresh; if(changed)render(); else status.setText((WeatherStore.age(this)>2700000?"Αποθηκευμένα · ":"")+WeatherStore.time(fresh.optJSONObject("current"))); WeatherWidget.paintAll(this); if(NotificationPlace.favorite(this,LocationPages.current(this)))NativeNotifications.weatherStatus(this,fresh);});} catch(Exception error){runOnUiThread(()->{if(request!=sequence||isDestroyed())return; loading=false; status.setText(data.has("current")?"Αποθηκευμένα δεδομένα · σύρε κάτω για ενημέρωση":"Η πρόγνωση δεν φορτώθηκε. Πάτησε για νέα προσπάθεια."); status.setOnClickListener(ignored->refresh(true));});}});}
    /**
     * loading makes refresh(false) return while a fetch is running. renderedPlace starts empty, so
     * the first refresh always draws. mapScroll keeps the active map scroll listener so render()
     * can remove it before adding a new one.
     */
    boolean loading=false; boolean pageAnimating=false; String renderedPlace=""; ViewTreeObserver.OnScrollChangedListener mapScroll;

    /**
     * The scroll offset is read before shell() replaces the scroll view, then restored in the
     * final post. Without current data, an empty-state card with search and a forced refresh is
     * shown instead. The cards are built in order: hero, alerts, hourly, insights, daily,
     * activities, metrics, astro, maps and trend. Only the first alert is drawn, with a count when
     * there are more. The hourly ribbon is 60dp per hour, limited to 1–24 hours; 48 entries give
     * 1440dp and null gives 60dp. The map opens on precipitation when precipitation is above 0.05
     * or snowfall is above 0.01. Its seek bar steps 0–60 map to 0–180 hours in steps of three, and
     * loading waits for release.
     */
    void render(){int previousScroll=scroll==null?0:scroll.getScrollY(); shell(); JSONObject current=data.optJSONObject("current"); if(current==null){LinearLayout empty=card(); empty.addView(text("Ο καιρός της τοποθεσίας σου",30,true)); empty.addView(text("Επίλεξε πόλη ή επίτρεψε την τοποθεσία για την πρόγνωση.",15,false)); gap(empty,18); empty.addView(button("Επιλογή τοποθεσίας",this::search)); empty.addView(button("Ανανέωση",()->refresh(true))); add(empty); status.setOnClickListener(ignored->performRefresh()); status.setTooltipText("Ανανέωση"); root.addView(status); return;} /* MAIN FORECAST DASHBOARD */ LinearLayout hero=column(); hero.setPadding(dp(8),dp(14),dp(8),dp(18)); TextView city=text((LocationPages.selected(this,LocationPages.all(this))==0?"⌖  ":"")+WeatherStore.city(this),25,false); city.setOnClickListener(ignored->search()); LinearLayout cityRow=new LinearLayout(this); cityRow.setGravity(Gravity.CENTER_VERTICAL); cityRow.addView(city,new LinearLayout.LayoutParams(0,-2,1)); ImageButton heroRefresh=new ImageButton(this); heroRefresh.setImageResource(R.drawable.ic_refresh65); heroRefresh.setPadding(dp(12),dp(12),dp(12),dp(12)); heroRefresh.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3388dfff),bg(0x1840617e,18),null)); heroRefresh.setOnClickListener(ignored->performRefresh()); heroRefresh.setContentDescription("Ανανέωση"); heroRefresh.setTooltipText("Ανανέωση"); hero.addView(cityRow); FrameLayout weather=new FrameLayout(this); TextView temperature=text(WeatherStore.number(current,"temperature",0)+"°",104,false); temperature.setTypeface(Typeface.create(body,Typeface.NORMAL)); temperature.setLetterSpacing(-.06f); weather.addView(temperature,new FrameLayout.LayoutParams(dp(205),dp(140),Gravity.LEFT|Gravity.TOP)); WeatherIcon icon=new WeatherIcon(this,current); FrameLayout.LayoutParams iconLayout=new FrameLayout.LayoutParams(dp(112),dp(112),Gravity.CENTER_VERTICAL|Gravity.RIGHT); iconLayout.rightMargin=dp(9); weather.addView(icon,iconLayout); hero.addView(weather,new LinearLayout.LayoutParams(-1,dp(140))); hero.addView(text(WeatherStore.condition(current.optInt("weatherCode",-1)),21,false)); JSONObject today=data.optJSONArray("days")==null?null:data.optJSONArray("days").optJSONObject(0); hero.addView(text("Μέγ. "+WeatherStore.number(today,"max",0)+"°  Ελάχ. "+WeatherStore.number(today,"min",0)+"°  ·  Αίσθηση "+WeatherStore.number(current,"feelsLike",0)+"°",13,false)); LinearLayout statusRow=new LinearLayout(this); statusRow.setGravity(Gravity.CENTER_VERTICAL); statusRow.addView(status,new LinearLayout.LayoutParams(0,dp(48),1)); statusRow.addView(heroRefresh,new LinearLayout.LayoutParams(dp(48),dp(48))); hero.addView(statusRow); status.setText((WeatherStore.age(this)>2700000?"Αποθηκευμένα · ":"")+WeatherStore.time(current)); hero.setOnClickListener(ignored->siteMore("now")); sections.put("current",hero); add(hero); JSONArray alerts=data.optJSONArray("alerts"); if(alerts!=null&&alerts.length()>0){JSONObject alert=alerts.optJSONObject(0); LinearLayout card=card(); LinearLayout alertRow=new LinearLayout(this); alertRow.setGravity(Gravity.CENTER_VERTICAL); alertIcon(alertRow,alert,27); TextView headline=text(alert.optString("title")+"  ›",18,true); headline.setTextColor(WeatherStore.alertColor(alert)); headline.setPadding(dp(12),0,0,0); alertRow.addView(headline,new LinearLayout.LayoutParams(0,-2,1)); card.addView(alertRow); if(alerts.length()>1)card.addView(text(alerts.length()+" ενεργές προειδοποιήσεις",12,false)); card.setOnClickListener(ignored->alerts()); add(card);} else if(!data.optBoolean("alertsAvailable")){TextView pending=text("Προειδοποιήσεις · —  ›",12,false); pending.setOnClickListener(ignored->alerts()); root.addView(pending); gap(root,12);} /* HOURLY FORECAST */ LinearLayout hourly=card(); sections.put("hourly",hourly); hourly.addView(text(hourlyHeadline(),16,true)); gap(hourly,8); HorizontalScrollView strip=new HorizontalScrollView(this); strip.setHorizontalScrollBarEnabled(false); JSONArray hourlyValues=data.optJSONArray("hourly"); strip.addView(new HourlyRibbon(this,hourlyValues),new FrameLayout.LayoutParams(dp(Math.max(1,Math.min(24,hourlyValues==null?0:hourlyValues.length()))*60),dp(216))); hourly.addView(strip); hourly.addView(more("Περισσότερα · Ωριαία",()->siteMore("hourly"))); add(hourly); /* INSIGHTS */ LinearLayout insightsCard=card(); insightsCard.addView(new InsightCarousel(this,data)); add(insightsCard); /* DAILY FORECAST */ LinearLayout daily=card(); sections.put("daily",daily); daily.addView(text("Επόμενες 7 ημέρες",20,true)); gap(daily,5); days(daily,7); daily.addView(more("Πρόγνωση 15 ημερών",()->siteMore("daily"))); add(daily); /* ACTIVITIES */ LinearLayout activities=card(); sections.put("activities",activities); activities.addView(text("Δραστηριότητες",21,true)); activities.addView(new ActivityCarousel(this,data),new LinearLayout.LayoutParams(-1,-2)); activities.addView(more("Περισσότερες δραστηριότητες",()->siteMore("activities"))); add(activities);
        /* METRICS GRID */ LinearLayout metrics=column(); sections.put("stats",metrics); String[][] metricRows={{"Υγρασία","humidity","%"},{"Άνεμος","windSpeed"," Bft"},{"Πίεση","pressure"," hPa"},{"UV","uv",""},{"Σημείο δρόσου","dewPoint","°"},{"Σκόνη","dust"," μg/m³"}}; for(int i=0;i<6;i+=2){LinearLayout row=new LinearLayout(this); for(int j=0;j<2;j++){String[] metric=metricRows[i+j]; LinearLayout tile=card(); tile.setPadding(dp(15),dp(15),dp(15),dp(12)); TextView label=text(metric[0],metric[0].length()>10?13:16,false); label.setSingleLine(true); label.setAutoSizeTextTypeUniformWithConfiguration(10,17,1,android.util.TypedValue.COMPLEX_UNIT_SP); tile.addView(label); String value=metric[1].equals("windSpeed")?WeatherStore.wind(current):metric[1].equals("dewPoint")?WeatherStore.dewPoint(current):WeatherStore.number(current,metric[1],metric[1].equals("uv")?1:0)+metric[2]; TextView number=text(value,metric[1].equals("pressure")?20:26,false); number.setSingleLine(true); number.setAutoSizeTextTypeUniformWithConfiguration(17,28,1,android.util.TypedValue.COMPLEX_UNIT_SP); tile.addView(number,new LinearLayout.LayoutParams(-1,dp(44))); MetricGauge gauge=new MetricGauge(this,current,metric[1]); tile.addView(gauge,new LinearLayout.LayoutParams(-1,dp(57))); tile.setOnClickListener(ignored->siteMore("now")); tile.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22d5efff),bg(0x70466582,28),null)); tile.setTooltipText(metric[0]); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(0,dp(180),1); if(j==0)layout.rightMargin=dp(11); row.addView(tile,layout);} metrics.addView(row); gap(metrics,11);} add(metrics); /* ASTRO CARD */ LinearLayout astro=card(); sections.put("astro",astro); astro.addView(new AstroCard(this,data)); add(astro); /* WEATHER MAPS */ LinearLayout weatherMap=card(); sections.put("maps",weatherMap); boolean wet=current.optDouble("precipitation",0)>.05||current.optDouble("snowfall",0)>.01; weatherMap.addView(text("Χάρτες Nimbus Model",20,true)); WeatherMap map=new WeatherMap(this); TextView mapHint=text("",11,false); String[] selectedLayer={wet?"precipitation":"temperature"}; int[] forecastHour={0}; LinearLayout layerRow=new LinearLayout(this); String[][] layerOptions=new String[][]{{"Θερμοκρασία","temperature"},{"Υετός","precipitation"},{"Υγρασία","humidity"},{"Άνεμος","wind"}}; for(String[] layerOption:layerOptions){TextView control=button(layerOption[0],()->{selectedLayer[0]=layerOption[1]; map.load(selectedLayer[0],forecastHour[0],mapHint);}); control.setTextSize(12); layerRow.addView(control,new LinearLayout.LayoutParams(0,dp(45),1));} weatherMap.addView(layerRow); weatherMap.addView(map,new LinearLayout.LayoutParams(-1,dp(365))); weatherMap.addView(mapHint); SeekBar mapTime=new SeekBar(this); mapTime.setMax(60); mapTime.setContentDescription("Ώρα πρόγνωσης έως 180 ώρες"); TextView mapTimeLabel=text("+0h",13,false); weatherMap.addView(mapTimeLabel); weatherMap.addView(mapTime,new LinearLayout.LayoutParams(-1,dp(48))); mapTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){@Override public void onProgressChanged(SeekBar seek,int value,boolean user){forecastHour[0]=value*3; mapTimeLabel.setText("+"+forecastHour[0]+"h");}@Override public void onStartTrackingTouch(SeekBar seek){}@Override public void onStopTrackingTouch(SeekBar seek){map.load(selectedLayer[0],forecastHour[0],mapHint);}}); weatherMap.addView(more("Περισσότεροι χάρτες",()->siteMore("maps-zalratro"))); add(weatherMap);
        /* Loads the map only once it is actually visible on screen */ Runnable lazyMapLoad = () -> { Rect bounds = new Rect(); if (map.getTag() == null && map.isAttachedToWindow() && map.getGlobalVisibleRect(bounds) && bounds.height() > dp(40)) { map.setTag("requested"); map.load(selectedLayer[0], forecastHour[0], mapHint); } };
        // The lazy loader runs once after attach and again on every scroll. The "requested" tag
        // limits it to a single load, which starts only when more than 40dp of the map is visible.
        // The window keeps one such listener: a rebuild takes the previous map's off.
        // The final post runs after layout, so feedback ripples reach every clickable view, view
        // tops are known, and openSection can scroll to a filled sections map.
        map.post(lazyMapLoad); scroll.getViewTreeObserver().removeOnScrollChangedListener(mapScroll); scroll.getViewTreeObserver().addOnScrollChangedListener(mapScroll=lazyMapLoad::run); mapHint.setOnClickListener(ignored->map.load(selectedLayer[0],forecastHour[0],mapHint)); /* TREND */ LinearLayout trend=card(); sections.put("trend",trend); trend.addView(text("Τάση 15 ημερών",21,true)); trend.addView(new WeatherChart(this,data.optJSONArray("days"),false),new LinearLayout.LayoutParams(-1,dp(185))); trend.addView(text("Μέγιστη / ελάχιστη θερμοκρασία · Υετός",11,false)); trend.addView(more("Δείτε περισσότερα",()->siteMore("daily"))); add(trend); TextView footer=text("NimbusApp  ·  Nimbus Model",12,true); footer.setGravity(Gravity.CENTER); footer.setTextColor(0xbbdce9f3); root.addView(footer); scroll.post(()->{feedback(root);scroll.scrollTo(0,previousScroll);openSection();}); }

    /**
     * The ripple has neither content nor a mask, so it is unbounded and can spread past the text.
     * The minimum height is 48dp.
     */
    TextView more(String label,Runnable action){TextView view=text(label+"  ›",14,false); view.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT); view.setMinHeight(dp(48)); view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x25c8eaff),null,null)); view.setTooltipText(label); view.setOnClickListener(ignored->action.run()); return view;}

    /**
     * Looks for the first of up to 24 hours with more than 0.1 mm of precipitation and names its
     * time. For example, dry hours 0–2 followed by 0.4 mm at hour 3 name hour 3. With no wet hour,
     * it falls back to the current condition, or to a generic title when there is no current data.
     */
    String hourlyHeadline(){JSONArray hourly=data.optJSONArray("hourly"); for(int i=0;hourly!=null&&i<Math.min(24,hourly.length());i++){JSONObject value=hourly.optJSONObject(i); if(WeatherStore.has(value,"precipitation")&&value.optDouble("precipitation")>.1)return "Πιθανός υετός γύρω στις "+WeatherStore.time(value);} JSONObject current=data.optJSONObject("current"); return current==null?"Ωριαία πρόγνωση":WeatherStore.condition(current.optInt("weatherCode",-1))+" τις επόμενες ώρες";}
    /**
     * Null entries are skipped but still count towards the limit. Each cell is 112dp wide with an
     * 8dp right margin, so the strip scrolls sideways when the cells overflow.
     */
    HorizontalScrollView hourStrip(JSONArray source,int limit){HorizontalScrollView scroller=new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout row=new LinearLayout(this); for(int i=0;source!=null&&i<Math.min(limit,source.length());i++){JSONObject value=source.optJSONObject(i); if(value==null)continue; LinearLayout cell=column(); cell.setPadding(dp(12),dp(10),dp(12),dp(10)); TextView time=text(WeatherStore.time(value),18,true); time.setGravity(Gravity.CENTER); cell.addView(time); icon(cell,value,58); TextView temperature=text(WeatherStore.number(value,"temperature",0)+"°",26,true); temperature.setGravity(Gravity.CENTER); cell.addView(temperature); cell.addView(text(WeatherStore.wind(value),12,false)); cell.addView(text("Υγρ. "+WeatherStore.number(value,"humidity",0)+"%",11,false)); cell.addView(text(WeatherStore.number(value,"precipitation",1)+" mm",11,false)); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(dp(112),-2); layout.setMargins(0,0,dp(8),0); row.addView(cell,layout);} scroller.setBackground(bg(0x79142740,28)); scroller.setPadding(dp(8),dp(8),dp(8),dp(8)); scroller.addView(row); return scroller;}
    /**
     * Row 0 is labelled as today. Other rows use the first word of the formatted date. The
     * probability column stays blank when the day has no probability, and its fixed 38dp width
     * keeps the icons lined up. The two icons come from dayPart with true and then false.
     */
    void days(LinearLayout parent,int count){JSONArray values=data.optJSONArray("days"); for(int i=0;values!=null&&i<Math.min(count,values.length());i++){JSONObject day=values.optJSONObject(i); if(day==null)continue; LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(8),0,dp(8)); TextView name=text(i==0?"Σήμερα":WeatherStore.date(day.optString("date"),false).split(" ")[0],16,false); name.setSingleLine(true); name.setAutoSizeTextTypeUniformWithConfiguration(10,16,1,android.util.TypedValue.COMPLEX_UNIT_SP); row.addView(name,new LinearLayout.LayoutParams(0,-2,1)); TextView probability=text(WeatherStore.has(day,"probability")?WeatherStore.number(day,"probability",0)+"%":"",11,false); probability.setTextColor(0xffd5eaff); row.addView(probability,new LinearLayout.LayoutParams(dp(38),-2)); icon(row,WeatherStore.dayPart(data,day,true),34); icon(row,WeatherStore.dayPart(data,day,false),34); TextView high=text(WeatherStore.number(day,"max",0)+"°",18,false); high.setGravity(Gravity.RIGHT); row.addView(high,new LinearLayout.LayoutParams(dp(43),-2)); TextView low=text(WeatherStore.number(day,"min",0)+"°",18,false); low.setTextColor(0xffc6dbeb); low.setGravity(Gravity.RIGHT); row.addView(low,new LinearLayout.LayoutParams(dp(40),-2)); row.setOnClickListener(ignored->siteMore("daily")); parent.addView(row);}}
    /**
     * A score of 70 or more is green, 40 or more is amber, and anything lower is red. A negative
     * score means no value: it shows a dash and gets no progress bar. For example, 55 is amber
     * with the bar at 55 of 100. Rows stop at wanted or at the number of values, whichever is
     * smaller.
     */
    void scores(LinearLayout body,JSONObject source,int wanted){int[] values=ActivityScores.calculate(source); for(int i=0;i<Math.min(wanted,values.length);i++){LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(text(ActivityScores.NAMES[i],19,true),new LinearLayout.LayoutParams(0,-2,1)); int color=values[i]>=70?0xff91e7c4:values[i]>=40?0xffffd581:0xffff98a5; TextView score=text(values[i]<0?"—":values[i]+" / 100",15,true); score.setTextColor(color); row.addView(score); body.addView(row); if(values[i]>=0){ProgressBar bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); bar.setMax(100); bar.setProgress(values[i]); bar.setProgressTintList(ColorStateList.valueOf(color)); body.addView(bar,new LinearLayout.LayoutParams(-1,dp(5)));} gap(body,10);}}
    /**
     * Covers the first min(days, length) days. Missing max, min or wind values are simply left
     * out, and an extreme that was never set stays infinite and shows as a dash. The rain total
     * appears only when every day has rain; for example, 1.2 + 0 + 2.4 prints as "3,6 mm" under
     * the Greek locale. Any day without rain turns the total into a dash.
     */
    String statistics(int days){JSONArray values=data.optJSONArray("days"); if(values==null)return "Μη διαθέσιμο"; double max=Double.NEGATIVE_INFINITY,min=Double.POSITIVE_INFINITY,rain=0,wind=Double.NEGATIVE_INFINITY; boolean complete=true; for(int i=0;i<Math.min(days,values.length());i++){JSONObject day=values.optJSONObject(i); if(WeatherStore.has(day,"max"))max=Math.max(max,day.optDouble("max")); if(WeatherStore.has(day,"min"))min=Math.min(min,day.optDouble("min")); if(WeatherStore.has(day,"windSpeed"))wind=Math.max(wind,day.optDouble("windSpeed")); if(WeatherStore.has(day,"rain"))rain+=day.optDouble("rain"); else complete=false;} return "Επόμενες "+Math.min(days,values.length())+" ημέρες\nΜέγιστη "+(Double.isFinite(max)?Math.round(max)+"°":"—")+" · Ελάχιστη "+(Double.isFinite(min)?Math.round(min)+"°":"—")+"\nΣύνολο υετού "+(complete?String.format(Locale.forLanguageTag("el-GR"),"%.1f mm",rain):"—")+" · Μέγιστος άνεμος "+(Double.isFinite(wind)?WeatherStore.bft(wind)+" Bft":"—");}

    /**
     * Returns a column holding only the title. show() later inserts the close button at index 0,
     * above the title.
     */
    LinearLayout sheet(String heading){LinearLayout layout=column(); layout.setPadding(dp(22),dp(20),dp(22),dp(28)); layout.setBackground(bg(0xff142c42,30)); TextView title=text(heading,25,true); layout.addView(title); gap(layout,14); return layout;}
    /**
     * Dismisses the previous sheet, so only one stays open. The window attributes are set after
     * show(), once the window exists. The height is min(90% of screen height, 820dp); a 2400 px
     * screen at density 3 gives min(2160, 2460) = 2160 px. The transparent window lets the sheet's
     * rounded background show.
     */
    void show(LinearLayout content){if(activeSheet!=null)activeSheet.dismiss(); Dialog sheet=activeSheet=new Dialog(this); content.addView(button("Κλείσιμο",sheet::dismiss),0); ScrollView scroller=new ScrollView(this); scroller.setVerticalScrollBarEnabled(false); scroller.addView(content); sheet.setContentView(scroller); sheet.show(); Window window=sheet.getWindow(); if(window!=null){window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams params=window.getAttributes(); params.width=-1; params.height=Math.min((int)(getResources().getDisplayMetrics().heightPixels*.9),dp(820)); params.gravity=Gravity.BOTTOM; params.dimAmount=.38f; window.setAttributes(params); window.setWindowAnimations(android.R.style.Animation_Dialog);}}
    /**
     * Does nothing without current data. Gusts go through the Beaufort conversion, or show a dash
     * when windGust is missing.
     */
    void current(){JSONObject current=data.optJSONObject("current"); if(current==null)return; LinearLayout layout=sheet("Τώρα · "+WeatherStore.city(this)); icon(layout,current,100); layout.addView(text(WeatherStore.number(current,"temperature",1)+"° · "+WeatherStore.condition(current.optInt("weatherCode",-1)),30,true)); String[][] rows={{"Αίσθηση","feelsLike","°C"},{"Υγρασία","humidity","%"},{"Πίεση","pressure","hPa"},{"Υετός ώρας","precipitation","mm"},{"UV","uv",""},{"Νεφοκάλυψη","cloud","%"}}; for(String[] row:rows)layout.addView(text(row[0]+": "+WeatherStore.number(current,row[1],1)+" "+row[2],17,false)); layout.addView(text("Άνεμος "+WeatherStore.wind(current)+" · Ριπές "+(WeatherStore.has(current,"windGust")?WeatherStore.bft(current.optDouble("windGust"))+" Bft":"—"),17,false)); layout.addView(text("Τρέχουσα εκτίμηση Nimbus Model · "+WeatherStore.time(current),12,false)); show(layout);}
    void daily(){LinearLayout layout=sheet("Ημερήσια · 15 ημέρες"); days(layout,15); show(layout);}
    /**
     * hourly(): the date defaults to the first ten characters of the first entry's time. The set
     * only removes duplicate dates, so the date buttons keep the order in which dates first
     * appear, and tapping one reopens the sheet for that date. day(): hours are grouped into
     * morning 5–10, midday 11–16, afternoon 17–20 and evening 21–28. The evening group also takes
     * hours 00–04 of the next date, so 23:00 and next-day 02:00 are both evening. Times shorter
     * than 16 characters are skipped, and empty groups are left out.
     */
    void hourly(String selectedDate){JSONArray source=data.optJSONArray("hourly"); if(source==null||source.length()==0)return; String date=selectedDate==null?source.optJSONObject(0).optString("time").substring(0,10):selectedDate; LinearLayout layout=sheet("Ωριαία · "+WeatherStore.date(date,true)); LinearLayout buttons=new LinearLayout(this); HashSet<String> dates=new HashSet<>(); for(int i=0;i<source.length();i++){String next=source.optJSONObject(i).optString("time").substring(0,10); if(dates.add(next))buttons.addView(button(WeatherStore.date(next,false),()->hourly(next)));} HorizontalScrollView picker=new HorizontalScrollView(this); picker.addView(buttons); layout.addView(picker); JSONArray day=new JSONArray(); for(int i=0;i<source.length();i++){JSONObject value=source.optJSONObject(i); if(value.optString("time").startsWith(date))day.put(value);} gap(layout,12); layout.addView(hourStrip(day,25)); for(int i=0;i<day.length();i++){JSONObject value=day.optJSONObject(i); layout.addView(text(WeatherStore.time(value)+" · "+WeatherStore.condition(value.optInt("weatherCode",-1))+" · "+WeatherStore.number(value,"temperature",1)+"° · "+WeatherStore.number(value,"precipitation",1)+" mm",14,false));} show(layout);}    void day(JSONObject day){String date=day.optString("date"); LinearLayout layout=sheet(WeatherStore.date(date,true)); icon(layout,day,78); layout.addView(text(WeatherStore.number(day,"max",1)+"° / "+WeatherStore.number(day,"min",1)+"°",38,true)); layout.addView(text("Υετός "+WeatherStore.number(day,"rain",1)+" mm · Υγρασία "+WeatherStore.number(day,"humidity",0)+"% · Άνεμος "+WeatherStore.wind(day),14,false)); JSONArray hours=data.optJSONArray("hourly"); String[] segmentLabels={"ΠΡΩΙ","ΜΕΣΗΜΕΡΙ","ΑΠΟΓΕΥΜΑ","ΒΡΑΔΥ"}; int[] start={5,11,17,21}, end={11,17,21,29}; for(int segment=0;segment<4;segment++){JSONArray rows=new JSONArray(); for(int i=0;hours!=null&&i<hours.length();i++){JSONObject value=hours.optJSONObject(i); String time=value.optString("time"); if(time.length()<16)continue; int hour=Integer.parseInt(time.substring(11,13)); boolean sameDate=time.startsWith(date); boolean nextDate=time.startsWith(LocalDate.parse(date).plusDays(1).toString()); if(sameDate&&hour>=start[segment]&&hour<end[segment]||segment==3&&nextDate&&hour<5)rows.put(value);} if(rows.length()>0){gap(layout,12);layout.addView(text(segmentLabels[segment],23,true));layout.addView(hourStrip(rows,25));}} layout.addView(button("Δείτε περισσότερα · Ωριαία",()->siteMore("hourly"))); show(layout);}
    /**
     * Does nothing without current data. Each of the first 24 hours gets a button that opens a new
     * sheet with that hour's scores, and show() replaces this sheet with it.
     */
    void activities(){JSONObject current=data.optJSONObject("current"); if(current==null)return; LinearLayout layout=sheet("Δραστηριότητες"); layout.addView(text("Εκτίμηση καταλληλότητας με βάση την επιλεγμένη ώρα.",13,false)); scores(layout,current,6); LinearLayout controls=new LinearLayout(this); JSONArray hours=data.optJSONArray("hourly"); for(int i=0;hours!=null&&i<Math.min(24,hours.length());i++){JSONObject hour=hours.optJSONObject(i); controls.addView(button(WeatherStore.time(hour),()->{LinearLayout sheet=sheet("Δραστηριότητες · "+WeatherStore.time(hour)); scores(sheet,hour,6); show(sheet);}));} HorizontalScrollView picker=new HorizontalScrollView(this); picker.addView(controls); layout.addView(picker); show(layout);}
    /**
     * The summary covers up to 15 days, followed by the rain-per-day chart.
     */
    void stats(){LinearLayout layout=sheet("Στατιστικά πρόγνωσης"); layout.addView(text(statistics(15),17,false)); layout.addView(text("Υετός ανά ημέρα · mm",20,true)); layout.addView(new WeatherChart(this,data.optJSONArray("days"),true),new LinearLayout.LayoutParams(-1,dp(230))); show(layout);}
    /**
     * The chart is drawn in temperature mode, as on the dashboard trend card, with up to 15 day
     * rows below it.
     */
    void trend(){LinearLayout layout=sheet("Τάση 15 ημερών"); layout.addView(new WeatherChart(this,data.optJSONArray("days"),false),new LinearLayout.LayoutParams(-1,dp(280))); days(layout,15); show(layout);}
    /**
     * When the check is incomplete, a notice is shown, and the empty-state wording depends on
     * alertsAvailable. HTML tags are stripped from the summary or description with a regular
     * expression, so "<b>Storm</b>" becomes "Storm".
     */
    void alerts(){LinearLayout layout=sheet("Προειδοποιήσεις · "+WeatherStore.city(this)); JSONArray alerts=data.optJSONArray("alerts"); if(!data.optBoolean("alertsAvailable"))layout.addView(text("Ο έλεγχος όλων των πηγών δεν ολοκληρώθηκε.",14,false)); if(alerts==null||alerts.length()==0)layout.addView(text(data.optBoolean("alertsAvailable")?"Δεν υπάρχουν ενεργές προειδοποιήσεις.":"Δεν υπάρχουν διαθέσιμα αποτελέσματα.",17,true)); for(int i=0;alerts!=null&&i<alerts.length();i++){JSONObject alert=alerts.optJSONObject(i); LinearLayout card=card(); alertIcon(card,alert,30); TextView headline=text(alert.optString("title"),22,true); headline.setTextColor(WeatherStore.alertColor(alert)); card.addView(headline); card.addView(text(alert.optString("summary",alert.optString("description")).replaceAll("<[^>]+>",""),14,false)); card.addView(text(alert.optString("source"),11,false)); layout.addView(card); gap(layout,12);} layout.addView(button("Ιστορικό ειδοποιήσεων",this::notificationHistory)); show(layout);}
    /**
     * The alert icon is drawn only when the history item has an "icon" key, and alertIcon then
     * reads its fields from the item itself.
     */
    void notificationHistory(){LinearLayout layout=sheet("Ειδοποιήσεις"); JSONArray items=NativeNotifications.history(this); if(items.length()==0)layout.addView(text("Δεν έχουν ληφθεί ειδοποιήσεις ακόμη.",16,false)); for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); LinearLayout card=card(); if(item.has("icon"))alertIcon(card,item,28); card.addView(text(item.optString("title"),21,true)); card.addView(text(item.optString("body"),14,false)); card.addView(text(item.optString("time"),11,false)); layout.addView(card); gap(layout,12);} show(layout);}

    /**
     * Opening is ignored while a drawer is already shown. The overlay is clickable so touches
     * never reach the dashboard under it. The drawer is clickable so taps inside it do not close
     * it. Width is min(360dp, 88% of screen width); for a 1080 px screen at density 3 that is
     * min(1080, 950) = 950 px. Holding a row for 3 seconds without moving more than 12dp opens its
     * action row. Once that is open, the touch-up is consumed so the same press does not also open
     * the page. Page 0 cannot be deleted. Deleting the current page moves to the notification
     * place if it has coordinates, otherwise it restarts onboarding; deleting another page
     * rebuilds the dashboard so the dots match the pages. Every action closes and
     * reopens the drawer so icons and labels reflect the new state.
     */
    void menu(){if(drawerOverlay!=null)return; drawerOverlay=new FrameLayout(this); drawerOverlay.setBackgroundColor(0x6607192b); drawerOverlay.setClickable(true); screen.addView(drawerOverlay,new FrameLayout.LayoutParams(-1,-1)); LinearLayout drawer=column(); drawer.setPadding(dp(20),dp(42),dp(20),dp(28)); drawer.setBackground(bg(0xf2223c52,28)); ScrollView drawerScroll=new ScrollView(this); drawerScroll.setVerticalScrollBarEnabled(false); drawerScroll.addView(drawer); int drawerWidth=Math.min(dp(360),(int)(getResources().getDisplayMetrics().widthPixels*.88f)); drawerOverlay.addView(drawerScroll,new FrameLayout.LayoutParams(drawerWidth,-1,Gravity.LEFT)); drawer.setClickable(true); TextView heading=text("Τοποθεσίες",25,true); heading.setTextColor(ink); drawer.addView(heading); gap(drawer,18); JSONArray locations=LocationPages.all(this); for(int i=0;i<locations.length();i++){int index=i; JSONObject place=locations.optJSONObject(i); LinearLayout row=column(); row.setPadding(dp(16),dp(14),dp(16),dp(14)); row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3378cde7),bg(0x334d7390,22),null)); TextView cityLabel=text((i==0?"⌖  ":"")+place.optString("city","Η τοποθεσία μου"),18,false); cityLabel.setTextColor(ink); row.addView(cityLabel); TextView region=text(place.optString("region"),12,false); region.setTextColor(muted); row.addView(region); JSONObject storedWeather=WeatherStore.readAt(this,place).optJSONObject("current"); if(storedWeather!=null){TextView temperature=text(WeatherStore.number(storedWeather,"temperature",0)+"°  ·  "+WeatherStore.condition(storedWeather.optInt("weatherCode",-1)),16,false); temperature.setTextColor(cyan); row.addView(temperature);} row.setOnClickListener(ignored->closeMenu(()->openLocationPage(index))); Handler pressHandler=new Handler(getMainLooper()); boolean[] openedActions={false}; float[] downY={0}; Runnable longPress=()->{if(!openedActions[0]&&row.isAttachedToWindow()){openedActions[0]=true; row.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); LinearLayout actions=new LinearLayout(this); for(int action=0;action<3;action++){int choice=action; ImageButton actionButton=new ImageButton(this); actionButton.setImageResource(action==0?R.drawable.ic_place_delete:action==1?R.drawable.ic_place_heart:R.drawable.ic_place_bell); actionButton.setBackgroundColor(Color.TRANSPARENT); actionButton.setPadding(dp(12),dp(12),dp(12),dp(12)); actionButton.setColorFilter(action==0?0xffe04e5d:action==1?0xffdd4c80:NotificationPlace.enabled(this,place)?0xffd5a216:0xff86949f); actionButton.setAlpha(action==1&&!NotificationPlace.favorite(this,place)?.50f:1f); actionButton.setContentDescription(action==0?"Διαγραφή περιοχής":action==1?"Μία αγαπημένη ειδοποιήσεων":"Ενεργοποίηση ή απενεργοποίηση ειδοποιήσεων"); actionButton.setOnClickListener(view->{if(choice==0){if(index==0){Toast.makeText(this,"Η live τοποθεσία παραμένει πρώτη. Μπορείς να κλείσεις τις ειδοποιήσεις της.",Toast.LENGTH_LONG).show();return;} NotificationPlace.remove(this,place); if(LocationPages.same(LocationPages.current(this),place)){if(NotificationPlace.get(this).has("lat"))select(NotificationPlace.get(this),true);else{WeatherStore.prefs(this).edit().putBoolean("locationSelected61",false).apply(); firstLaunch();}}else render();} else if(choice==1)NotificationPlace.set(this,place); else NotificationPlace.toggle(this,place); closeMenu(this::menu);}); actions.addView(actionButton,new LinearLayout.LayoutParams(0,dp(49),1));} row.addView(actions);}}; row.setOnTouchListener((view,event)->{if(event.getActionMasked()==MotionEvent.ACTION_DOWN){downY[0]=event.getY(); pressHandler.postDelayed(longPress,3000);}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&Math.abs(event.getY()-downY[0])>dp(12))pressHandler.removeCallbacks(longPress);else if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL){pressHandler.removeCallbacks(longPress); if(openedActions[0])return true;} return false;}); drawer.addView(row); gap(drawer,10);} Object[][] rows={{"Προειδοποιήσεις · "+WeatherStore.alertCount(data),(Runnable)this::alerts},{"Ιστορικό ειδοποιήσεων",(Runnable)this::notificationHistory},{"Ρυθμίσεις",(Runnable)this::settings}}; for(Object[] item:rows){TextView action=button((String)item[0],()->closeMenu((Runnable)item[1])); action.setTextColor(ink); drawer.addView(action); gap(drawer,6);}
        // The drawer starts one full width off the left edge and slides in over 300 ms. A tap on
        // the dimmed overlay closes it, but taps inside reach the clickable drawer instead.
        drawerScroll.setTranslationX(-drawerWidth); drawerScroll.animate().translationX(0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start(); drawerOverlay.setOnClickListener(ignored->closeMenu(null));}
    /**
     * The field is cleared before the animation, so the callback can open a new drawer;
     * closeMenu(this::menu) reopens a fresh one this way. The callback runs only after the old
     * overlay has been removed. With no drawer open, the callback runs at once.
     */
    void closeMenu(Runnable after){if(drawerOverlay==null){if(after!=null)after.run(); return;} FrameLayout old=drawerOverlay; drawerOverlay=null; View drawer=old.getChildAt(0); drawer.animate().translationX(-drawer.getWidth()).setDuration(200).withEndAction(()->{screen.removeView(old); if(after!=null)after.run();}).start();}
    /**
     * Back closes an open drawer first and leaves the activity only when no drawer is shown.
     */
    @Override public void onBackPressed(){if(drawerOverlay!=null){closeMenu(null); return;} super.onBackPressed();}
    /**
     * "notifications" is handled even without data. Other targets wait for current data and keep
     * the extra, so the post at the end of render() tries again. Removing the extra after use
     * stops later rebuilds from scrolling again. The scroll is posted so that view tops are
     * already laid out.
     */
    void openSection(){String target=getIntent().getStringExtra("section"); if(target==null)return; if(target.equals("notifications")){getIntent().removeExtra("section"); alerts(); return;} if(!data.has("current"))return; getIntent().removeExtra("section"); if(target.equals("alerts")){alerts(); return;} View view=sections.get(target); if(view!=null)scroll.post(()->scroll.smoothScrollTo(0,view.getTop()));}

    /**
     * Removal writes a new array without the picked index under "favorites" and re-renders.
     * Choosing an entry calls select with favorite = true, so the city, lat and lon keys are read.
     */
    void favorites(){JSONArray values=WeatherStore.favorites(this); if(values.length()==0){new AlertDialog.Builder(this).setTitle("Αγαπημένα").setMessage("Αναζήτησε μια περιοχή και πάτησε «Προσθήκη» στην κάρτα του χάρτη.").setPositiveButton("Εντάξει",null).show(); return;} String[] labels=new String[values.length()]; for(int i=0;i<labels.length;i++)labels[i]=values.optJSONObject(i).optString("city"); new AlertDialog.Builder(this).setTitle("Αγαπημένες τοποθεσίες").setItems(labels,(d,which)->select(values.optJSONObject(which),true)).setNeutralButton("Αφαίρεση",(d,w)->new AlertDialog.Builder(this).setTitle("Αφαίρεση αγαπημένου").setItems(labels,(dd,pick)->{JSONArray next=new JSONArray(); for(int i=0;i<values.length();i++)if(i!=pick)next.put(values.optJSONObject(i)); WeatherStore.prefs(this).edit().putString("favorites",next.toString()).apply(); render();}).show()).show();}
    /**
     * Two key schemas are accepted: saved places use city, lat, lon, region and country, while
     * search results use name, latitude, longitude, admin1 and country_code, with "GR" as the
     * default country. loading is cleared so refresh(false) is not skipped. The older request's
     * result is then dropped by the sequence and place checks.
     */
    void select(JSONObject place,boolean favorite){loading=false; WeatherStore.select(this,place.optString(favorite?"city":"name"),place.optDouble(favorite?"lat":"latitude"),place.optDouble(favorite?"lon":"longitude"),place.optString(favorite?"region":"admin1"),place.optString(favorite?"country":"country_code","GR")); refresh(false); WeatherWidget.paintAll(this); requestFirstNotifications(); }
    /**
     * The value is saved as soon as the switch changes, and only then is after run, so the
     * callback reads the new setting. fallback applies while the key has never been written.
     */
    void toggle(LinearLayout parent,String label,String key,boolean fallback,Runnable after){Switch toggle=new Switch(this); toggle.setText(label); toggle.setTextColor(ink); toggle.setTypeface(body); toggle.setPadding(dp(10),dp(12),dp(10),dp(12)); toggle.setMinHeight(dp(52)); toggle.setTrackTintList(ColorStateList.valueOf(0xff4a7d9b)); toggle.setThumbTintList(ColorStateList.valueOf(0xffdff4ff)); toggle.setChecked(WeatherStore.prefs(this).getBoolean(key,fallback)); toggle.setOnCheckedChangeListener((button,checked)->{WeatherStore.prefs(this).edit().putBoolean(key,checked).apply(); after.run();}); parent.addView(toggle);}

    /**
     * The interval defaults to 360 minutes. Picking one of 30, 60, 120 or 360 saves it,
     * reschedules, and reopens the settings sheet. show() closes the options sheet, so the button
     * label shows the new interval.
     */
    void settings(){LinearLayout layout=sheet("Ρυθμίσεις"); layout.addView(text("Ειδοποιήσεις",21,true)); layout.addView(button("Άδεια ειδοποιήσεων",()->NativeNotifications.requestPermission(this))); toggle(layout,"Περιοδική ενημέρωση","notifyPeriodic63",true,()->NativeNotifications.schedule(this)); int frequency=WeatherStore.prefs(this).getInt("notify_minutes63",360); layout.addView(button("Κάθε "+(frequency==360?"6 ώρες":frequency+" λεπτά"),()->{LinearLayout options=sheet("Συχνότητα"); int[] choices={30,60,120,360}; for(int choice:choices)options.addView(button(choice==360?"6 ώρες":choice+" λεπτά",()->{WeatherStore.prefs(this).edit().putInt("notify_minutes63",choice).apply(); NativeNotifications.schedule(this); settings();})); show(options);}));
        // Each switch takes effect at once through its callback. The status-bar switch redraws
        // from the notification place's cached data rather than the page currently shown.
        toggle(layout,"Μεταβολή καιρού","notifyChange",true,()->NativeNotifications.schedule(this)); toggle(layout,"Αύριο · καθημερινά 21:00","notify21",true,()->NativeNotifications.schedule(this)); toggle(layout,"Έκτακτες προειδοποιήσεις","notifyAlerts",true,()->NativeNotifications.register(this)); toggle(layout,"Live καιρός στην πάνω μπάρα","weatherStatus",true,()->NativeNotifications.weatherStatus(this,WeatherStore.readAt(this,NotificationPlace.get(this)))); layout.addView(button("Άδεια ώρας 21:00",()->NativeNotifications.exactPermission(this))); gap(layout,14); layout.addView(text("Εμφάνιση",21,true)); layout.addView(button("Widgets",this::widgets)); layout.addView(button("Κοινοποίηση",this::shareForecast)); layout.addView(text("NimbusApp 28.65",12,false)); show(layout); }

    /**
     * names, sizes and WeatherWidget.PROVIDERS are matched by index. Each preview bitmap is drawn
     * at twice its size for sharpness. Preview heights are 65dp for index 10, 85dp for 0, 7 and 9,
     * and 170dp for the rest. Index 10 opens system settings with a hint instead of asking to pin,
     * and pinning is asked only when the launcher supports it.
     */
    void widgets(){LinearLayout layout=sheet("Widgets"); String[] names={"Καιρός 2×1","Ημερήσια 4×2","Ωριαία 4×2","Προειδοποιήσεις 4×2","Τάση 4×2","Καιρός και ρολόι 4×2","Καιρός 2×2","Καιρός 4×1","Ρολόι 2×2","Ρολόι 4×1","Κλείδωμα οθόνης"}; int[][] sizes={{170,85},{340,170},{340,170},{340,170},{340,170},{340,170},{165,170},{340,85},{165,170},{340,85},{280,65}}; for(int i=0;i<names.length;i++){int index=i; gap(layout,16); layout.addView(text(names[i],17,false)); ImageView preview=new ImageView(this); preview.setAdjustViewBounds(true); preview.setScaleType(ImageView.ScaleType.FIT_CENTER); preview.setImageBitmap(WeatherWidget.draw(this,data,i,sizes[i][0]*2,sizes[i][1]*2,sizes[i][0],sizes[i][1])); layout.addView(preview,new LinearLayout.LayoutParams(-1,dp(i==10?65:i==0||i==7||i==9?85:170))); layout.addView(button("Προσθήκη",()->{if(index==10){Toast.makeText(this,"Οθόνη κλειδώματος → Widgets → NimbusApp",Toast.LENGTH_LONG).show(); startActivity(new Intent(Settings.ACTION_SETTINGS));}else{AppWidgetManager manager=getSystemService(AppWidgetManager.class); if(manager.isRequestPinAppWidgetSupported())manager.requestPinAppWidget(new ComponentName(this,WeatherWidget.PROVIDERS[index]),null,null);}}));} show(layout);}

    void search(){
        // The picker handles the choice itself; this activity only opens it.
        new LocationPicker(this).show();
    }

    /**
     * The dock is added only after a location has been chosen, so the welcome screen has none. Its
     * gradient fades from transparent to nearly opaque towards the bottom edge.
     */
    void locationDots(){if(!WeatherStore.prefs(this).getBoolean("locationSelected61",false))return; JSONArray pages=LocationPages.all(this); int selected=LocationPages.selected(this,pages); LinearLayout dock=new LinearLayout(this); dock.setPadding(dp(10),0,dp(10),0); dock.setGravity(Gravity.CENTER_VERTICAL); dock.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[]{0x00224160,0xe2224160}));
        TextView menuButton=button("☰",this::menu); menuButton.setBackgroundColor(Color.TRANSPARENT); menuButton.setTextSize(23); menuButton.setContentDescription("Τοποθεσίες και μενού"); dock.addView(menuButton,new LinearLayout.LayoutParams(dp(48),dp(48)));
        // Page 0 uses a larger location glyph, and the other pages use small dots. The selected
        // page is white and marked selected for accessibility. Each dot is 26dp wide, which the
        // centring scroll below depends on.
        HorizontalScrollView dotsScroller=new HorizontalScrollView(this); dotsScroller.setHorizontalScrollBarEnabled(false); dotsScroller.setFillViewport(true); LinearLayout dots=new LinearLayout(this); dots.setGravity(Gravity.CENTER); for(int i=0;i<pages.length();i++){int page=i; JSONObject place=pages.optJSONObject(i); TextView dot=text(i==0?"⌖":"●",i==0?19:7,false); dot.setGravity(Gravity.CENTER); dot.setTextColor(i==selected?0xffffffff:0xff849bb1); dot.setContentDescription((i==0?"Η τοποθεσία μου":place.optString("city"))+(i==selected?" · επιλεγμένη":"")); dot.setSelected(i==selected); dot.setOnClickListener(ignored->openLocationPage(page)); dots.addView(dot,new LinearLayout.LayoutParams(dp(26),dp(44)));} dotsScroller.addView(dots,new FrameLayout.LayoutParams(-1,-1)); dock.addView(dotsScroller,new LinearLayout.LayoutParams(0,dp(48),1));
        // On API 30 and above, the dock grows by the navigation-bar inset. The posted scroll
        // centres the selected dot: with dots 78 px wide, page 5 and a 600 px scroller, it scrolls
        // to max(0, 390 − 300) = 90.
        ImageButton find=searchButton(this::search); find.setBackgroundColor(Color.TRANSPARENT); dock.addView(find,new LinearLayout.LayoutParams(dp(48),dp(48))); FrameLayout.LayoutParams dockLayout=new FrameLayout.LayoutParams(-1,dp(68),Gravity.BOTTOM); screen.addView(dock,dockLayout); if(Build.VERSION.SDK_INT>=30){dock.setOnApplyWindowInsetsListener((view,insets)->{int padding=insets.getInsets(WindowInsets.Type.systemBars()).bottom; view.setPadding(dp(10),0,dp(10),padding); view.getLayoutParams().height=dp(60)+padding; return insets;});} dotsScroller.post(()->dotsScroller.smoothScrollTo(Math.max(0,dp(26)*selected-dotsScroller.getWidth()/2),0));}
    /**
     * Page 0 without coordinates asks for a GPS fix instead. Selecting the current page again does
     * nothing. Scrolling to the top first matters because render() restores whatever offset it
     * reads.
     */
    void openLocationPage(int index){JSONArray pages=LocationPages.all(this); JSONObject place=pages.optJSONObject(index); if(place==null)return; if(index==0&&!place.has("lat")){requestGps(); return;} if(LocationPages.same(LocationPages.current(this),place))return; scroll.scrollTo(0,0); select(place,true);}

    /**
     * Moving past either end animates root back into place. Otherwise the old root slides 85dp
     * away and fades out, then the page opens. select() rebuilds synchronously, so root in the end
     * action already refers to the new view, which enters from 38dp on the other side. The 450 ms
     * delayed reset releases pageAnimating even if the entry animation never finishes.
     */
    void swipeLocation(int direction){if(pageAnimating)return; JSONArray pages=LocationPages.all(this); int destination=LocationPages.selected(this,pages)+direction; if(destination<0||destination>=pages.length()){root.animate().translationX(0f).alpha(1f).setDuration(160).start(); return;} pageAnimating=true; foreground.postDelayed(()->pageAnimating=false,450); LinearLayout previous=root; previous.animate().translationX(-direction*dp(85)).alpha(0f).setDuration(110).withEndAction(()->{openLocationPage(destination); root.setTranslationX(direction*dp(38)); root.setAlpha(.15f); root.animate().translationX(0f).alpha(1f).setDuration(200).setInterpolator(new DecelerateInterpolator()).withEndAction(()->pageAnimating=false).start();}).start();}

    /**
     * The coordinates use Locale.ROOT so a dot stays the separator, and the city is URI-encoded.
     * The text goes through a chooser so the user picks the target app.
     */
    void shareForecast(){String coordinateLabel=String.format(Locale.ROOT,"%.6f-%.6f",WeatherStore.lat(this),WeatherStore.lon(this)); String url="https://forecast.example/forecast/"+coordinateLabel+"/now/?city="+Uri.encode(WeatherStore.city(this)); startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,WeatherStore.city(this)+" · NimbusApp\n"+url),"Κοινοποίηση πρόγνωσης"));}
    /**
     * Taps during a running fetch are ignored instead of starting a second forced load.
     */
    void performRefresh(){if(loading)return; refresh(true);}

    /**
     * Every clickable view gets a ripple foreground, except switches and edit texts. The white
     * rounded rectangle is only a mask, so the ripple is clipped to an 18dp-radius shape.
     */
    void feedback(View view){if(view.isClickable()&&!(view instanceof Switch)&&!(view instanceof EditText))view.setForeground(new RippleDrawable(ColorStateList.valueOf(0x25b6e6ff),null,bg(0xffffffff,18)));
        // Walks every descendant, so views nested inside cards get the ripple too.
        if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view; for(int i=0;i<group.getChildCount();i++)feedback(group.getChildAt(i));}}

    /**
     * Without permission, the result arrives in onRequestPermissionsResult under code 61, which
     * then calls locate().
     */
    void requestGps(){if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},61);}else{locate();}}
}
