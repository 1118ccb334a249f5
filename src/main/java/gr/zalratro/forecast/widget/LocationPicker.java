/*
 * Runs a full-screen dialog for picking a place by search, by suggestion, by map tap or by GPS,
 * and previews its forecast before it is opened or saved. show() builds the views and fills the
 * list with fixed suggestions. search() queries the Open-Meteo geocoding service, and chooseMap()
 * reverse-geocodes a map tap with Geocoder. Both feed preview(), which loads a forecast in the
 * background. Every background job runs on WeatherStore.EXEC, posts back with runOnUiThread, and
 * is dropped if a newer job started or the dialog closed.
 */
package gr.zalratro.forecast.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocationPicker {

    final MainActivity activity;
    Dialog dialog; PlaceMap map; EditText query; LinearLayout preview, resultsPanel, results; TextView message;
    /**
     * searchVersion and previewVersion are sequence counters: each background job captures the
     * value it bumped, and its UI update runs only if the counter is unchanged and the dialog is
     * still showing.
     */
    JSONObject chosen; int searchVersion = 0, previewVersion = 0; double lat, lon;

    /**
     * The map's first centre comes from the coordinates WeatherStore has saved for this activity.
     */
    LocationPicker(MainActivity activity) { this.activity = activity; lat = WeatherStore.lat(activity); lon = WeatherStore.lon(activity); }

    /**
     * Builds the place shape used by the list, the preview and the select and favourite calls,
     * with country preset to "GR"; search and map results overwrite it. If any put fails, an empty
     * object is returned.
     */
    JSONObject place(String city, double latitude, double longitude, String region) {
        try { return new JSONObject().put("city", city).put("lat", latitude).put("lon", longitude).put("region", region).put("country", "GR"); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Five fixed places already in place() shape, so showResults gets them with ready set to true.
     */
    JSONArray suggestions() { return new JSONArray()
            .put(place("Αθήνα", 37.9838, 23.7275, "Αττική")).put(place("Θεσσαλονίκη", 40.6401, 22.9444, "Κεντρική Μακεδονία"))
            .put(place("Πάτρα", 38.2466, 21.7346, "Δυτική Ελλάδα")).put(place("Ηράκλειο", 35.3387, 25.1442, "Κρήτη"))
            .put(place("Λάρισα", 39.6390, 22.4191, "Θεσσαλία")); }

    /**
     * Label and button helpers that recolour the activity's shared text and button styles;
     * action() also clears the button background.
     */
    TextView label(String s, int sp, boolean strong) { TextView t = activity.text(s, sp, strong); t.setTextColor(0xFF203E55); return t; }
    TextView action(String s, Runnable r) { TextView b = activity.button(s, r); b.setTextColor(0xFF246D9A); b.setBackgroundColor(Color.TRANSPARENT); return b; }

    void show() {
        dialog = new Dialog(activity); LinearLayout root = activity.column(); root.setBackgroundColor(0xFFF0F3F7);
        LinearLayout top = new LinearLayout(activity); top.setPadding(activity.dp(8),activity.dp(8),activity.dp(8),activity.dp(8)); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(action("‹", () -> dialog.dismiss()), new LinearLayout.LayoutParams(activity.dp(44), activity.dp(48)));
        query = new EditText(activity); query.setTextColor(0xFF1E3D54); query.setHintTextColor(0xFF788895); query.setTypeface(activity.body); query.setTextSize(16); query.setHint("Πόλη ή περιοχή"); query.setSingleLine(true); query.setBackgroundColor(Color.TRANSPARENT); query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        top.addView(query, new LinearLayout.LayoutParams(0,activity.dp(52),1)); top.addView(action("⌕", this::search), new LinearLayout.LayoutParams(activity.dp(46),activity.dp(48))); root.addView(top);
        // The keyboard's search key runs the same search as the ⌕ button, and the event is
        // consumed only for that action.
        query.setOnEditorActionListener((v,actionId,e)->{ if(actionId==EditorInfo.IME_ACTION_SEARCH){search();return true;} return false; });
        FrameLayout body = new FrameLayout(activity); root.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        // A tap on the map calls chooseMap with the tapped coordinates.
        map = new PlaceMap(activity, lat, lon, this::chooseMap); body.addView(map,new FrameLayout.LayoutParams(-1,-1));
        LinearLayout controls = activity.column();
        // Dismisses before asking for GPS, so the location arrives through the activity and not
        // this dialog.
        controls.addView(action("⌖", () -> { dialog.dismiss(); activity.requestGps(); }), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
        controls.addView(action("+", () -> map.zoom(1)),new LinearLayout.LayoutParams(activity.dp(46),activity.dp(46)));
        controls.addView(action("−", () -> map.zoom(-1)),new LinearLayout.LayoutParams(activity.dp(46),activity.dp(46))); controls.setBackground(activity.bg(0xF4FFFFFF,24));
        FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT); cp.setMargins(0,activity.dp(15),activity.dp(14),0); body.addView(controls,cp);
        TextView credit=label("© OpenStreetMap",10,false); credit.setPadding(activity.dp(6),activity.dp(4),activity.dp(6),activity.dp(4)); credit.setBackgroundColor(0xE6FFFFFF); credit.setOnClickListener(v->{try{activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright")));}catch(Exception ignored){}}); body.addView(credit,new FrameLayout.LayoutParams(-2,-2,Gravity.BOTTOM|Gravity.RIGHT));
        resultsPanel = activity.column(); resultsPanel.setBackground(activity.bg(0xFAFFFFFF,24)); resultsPanel.setPadding(activity.dp(18),activity.dp(12),activity.dp(18),activity.dp(10));
        // The switch stores its state under "liveLocation62". Turning it on also closes the dialog
        // and requests GPS; turning it off only saves the value.
        message=label("Προτεινόμενες τοποθεσίες",18,true); resultsPanel.addView(message); results=activity.column(); resultsPanel.addView(results); Switch live=new Switch(activity); live.setText("Live τοποθεσία"); live.setTextColor(0xFF2C506A); live.setTypeface(activity.body); live.setMinHeight(activity.dp(46)); live.setChecked(WeatherStore.prefs(activity).getBoolean("liveLocation62",false)); live.setOnCheckedChangeListener((v,on)->{WeatherStore.prefs(activity).edit().putBoolean("liveLocation62",on).apply();if(on){dialog.dismiss();activity.requestGps();}}); resultsPanel.addView(live);
        // hideResults and search reach this scroller as resultsPanel's parent, so the panel must
        // stay its direct child.
        ScrollView resultsScroller = new ScrollView(activity); resultsScroller.setFillViewport(false); resultsScroller.addView(resultsPanel);
        // The 70dp right margin keeps the panel clear of the zoom and GPS column.
        FrameLayout.LayoutParams rp=new FrameLayout.LayoutParams(-1,-2,Gravity.TOP); rp.setMargins(activity.dp(12),activity.dp(12),activity.dp(70),activity.dp(100)); body.addView(resultsScroller,rp); showResults(suggestions(), true);
        preview=activity.column(); preview.setPadding(activity.dp(22),activity.dp(18),activity.dp(22),activity.dp(10)); preview.setBackground(activity.bg(0xFAFFFFFF,28)); preview.setVisibility(View.GONE); FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM); lp.setMargins(activity.dp(16),0,activity.dp(16),activity.dp(30)); body.addView(preview,lp);
        // Focusing the search field brings the list back and hides any preview card.
        query.setOnFocusChangeListener((v,focused)->{ if(focused){resultsScroller.setVisibility(View.VISIBLE);preview.setVisibility(View.GONE);}});
        // Bumping both counters on dismiss makes every pending search, geocode or forecast
        // callback skip its update.
        dialog.setContentView(root); dialog.setOnDismissListener(d->{searchVersion++;previewVersion++;map.close();}); dialog.show();
        // The window is resized after show() to fill the screen, and with ADJUST_RESIZE the layout
        // shrinks to make room for the keyboard.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().setLayout(-1,-1); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30 and up, the root is padded by the system bar insets so the search bar and the
        // bottom card stay clear of them; older versions get no padding here.
        if(Build.VERSION.SDK_INT>=30) root.setOnApplyWindowInsetsListener((v,insets)->{Insets b=insets.getInsets(WindowInsets.Type.systemBars());v.setPadding(0,b.top,0,b.bottom);return insets;});
    }

    /**
     * With ready true, entries are already place objects. With ready false, they are geocoding
     * entries whose name, latitude, longitude, admin1 and country_code are mapped into place().
     * For example {name:"Βόλος", latitude:39.36, longitude:22.94, admin1:"Θεσσαλία"} becomes a row
     * labelled Βόλος at that point. Tapping a row hides the list, centres the map at zoom 8 and
     * previews the place.
     */
    void showResults(JSONArray found, boolean ready) {
        results.removeAllViews();
        for(int i=0;i<found.length();i++){
            JSONObject raw=found.optJSONObject(i); JSONObject p=ready ? raw : place(raw.optString("name"),raw.optDouble("latitude"),raw.optDouble("longitude"),raw.optString("admin1")); if(!ready){try{p.put("country",raw.optString("country_code"));}catch(Exception ignored){}}
            TextView row=label(p.optString("city"),17,false); row.setPadding(0,activity.dp(10),0,activity.dp(10)); row.setMinHeight(activity.dp(45));
            row.setOnClickListener(v -> { hideResults(); map.center(p.optDouble("lat"), p.optDouble("lon"), 8); preview(p); });
            results.addView(row);
        }
    }
    /**
     * hideResults hides the list, drops focus and closes the keyboard. search trims the query, and
     * under 2 characters (for example "Α " becomes "Α") it only shows a hint and makes no request;
     * otherwise it bumps searchVersion and shows the list.
     */
    void hideResults(){ View scroller=(View)resultsPanel.getParent(); scroller.setVisibility(View.GONE); query.clearFocus(); InputMethodManager input=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE); input.hideSoftInputFromWindow(query.getWindowToken(),0);}    void search(){    String q=query.getText().toString().trim(); if(q.length()<2){message.setText("Συμπλήρωσε τουλάχιστον 2 γράμματα");return;} final int seq=++searchVersion; ((View)resultsPanel.getParent()).setVisibility(View.VISIBLE); message.setText("Αναζήτηση…");
        // Asks for at most 5 matches in Greek. A missing "results" array shows a not-found message
        // and an empty list. A failed request leaves the old rows and points the user to the map.
        WeatherStore.EXEC.execute(()->{try{JSONObject js=WeatherStore.request("https://geocoding-api.open-meteo.com/v1/search?count=5&language=el&format=json&name="+WeatherStore.enc(q),false); JSONArray found=js.optJSONArray("results"); activity.runOnUiThread(()->{if(seq!=searchVersion||!dialog.isShowing())return; message.setText(found==null?"Δεν βρέθηκε περιοχή":"Αποτελέσματα"); showResults(found==null?new JSONArray():found,false);});}catch(Exception e){activity.runOnUiThread(()->{if(seq==searchVersion&&dialog.isShowing())message.setText("Επίλεξε σημείο στον χάρτη");});}});
    }

    /**
     * Bumping previewVersion drops any forecast still loading for an earlier place while the
     * tapped point is being resolved.
     */
    void chooseMap(double latitude, double longitude) {
        hideResults(); final int seq=++previewVersion; preview.removeAllViews(); preview.setVisibility(View.VISIBLE); preview.addView(label("Εύρεση περιοχής…",19,true));
        // The name falls back from locality to sub-admin area to the raw coordinates, which are
        // formatted to 3 decimals with Locale.ROOT so the separator is always a dot (40.64012,
        // 22.94438 gives "40.640, 22.944"). A Geocoder failure keeps that fallback, with an empty
        // region and country.
        WeatherStore.EXEC.execute(()->{String city=String.format(Locale.ROOT,"%.3f, %.3f",latitude,longitude),region="",code="";try{List<Address> list=new Geocoder(activity,Locale.forLanguageTag("el-GR")).getFromLocation(latitude,longitude,1);if(list!=null&&!list.isEmpty()){Address address=list.get(0);city=address.getLocality()!=null?address.getLocality():address.getSubAdminArea()!=null?address.getSubAdminArea():city;region=address.getAdminArea()==null?"":address.getAdminArea();code=address.getCountryCode()==null?"":address.getCountryCode();}}catch(Exception ignored){}JSONObject p=place(city,latitude,longitude,region);try{p.put("country",code);}catch(Exception ignored){}activity.runOnUiThread(()->{if(seq==previewVersion&&dialog.isShowing())preview(p);});});
    }

    /**
     * Bumps previewVersion again, so the forecast job below is the only one allowed to fill this
     * card. Details closes the dialog and selects the place; Add saves it as a favourite first and
     * then does the same.
     */
    void preview(JSONObject p){ chosen=p; final int seq=++previewVersion; preview.removeAllViews(); preview.setVisibility(View.VISIBLE); TextView h=label(p.optString("city"),25,true); preview.addView(h); preview.addView(label(p.optString("region"),12,false)); LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); TextView d=label("Ανανέωση πρόγνωσης…",16,false); row.addView(d,new LinearLayout.LayoutParams(0,-2,1)); ImageView icon=new ImageView(activity); row.addView(icon,new LinearLayout.LayoutParams(activity.dp(54),activity.dp(54))); preview.addView(row); LinearLayout actions=new LinearLayout(activity); actions.addView(action("Λεπτομέρειες",()->{dialog.dismiss();activity.select(p,true);}),new LinearLayout.LayoutParams(0,activity.dp(48),1)); actions.addView(action("Προσθήκη",()->{WeatherStore.addFavorite(activity,p);dialog.dismiss();activity.select(p,true);}),new LinearLayout.LayoutParams(0,activity.dp(48),1)); preview.addView(actions);
       // Shows the current temperature rounded by WeatherStore.number and the condition for
       // weatherCode, with -1 when absent. The icon is set only when WeatherIcon returns a
       // picture. A failure replaces the loading text if the card is still current.
       WeatherStore.EXEC.execute(()->{try{JSONObject js=WeatherStore.preview(activity,p);activity.runOnUiThread(()->{if(seq!=previewVersion||!dialog.isShowing())return;JSONObject c=js.optJSONObject("current");d.setText(WeatherStore.number(c,"temperature",0)+"°  ·  "+WeatherStore.condition(c.optInt("weatherCode",-1)));Picture pic=WeatherIcon.picture(activity,c);if(pic!=null)icon.setImageDrawable(new PictureDrawable(pic));});}catch(Exception e){activity.runOnUiThread(()->{if(seq==previewVersion&&dialog.isShowing())d.setText("Η πρόγνωση δεν φορτώθηκε ακόμη");});}});
   }
}
