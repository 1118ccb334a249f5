/*
 * Stand-in for the outside servers the app calls, on one local port: Open-Meteo's geocoding,
 * forecast and air-quality services, the alerts and push-registration functions, and the map tile
 * server. Weather comes from a small deterministic model of latitude, longitude and time; the push
 * server only checks and keeps registrations; tiles are plain land-coloured squares. The app
 * reaches it through the system property forecast.server (WeatherStore.url): the first path
 * segment is the host the app asked for.
 */
package gr.zalratro.forecast.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
  /** Name, latitude, longitude, region. */
  static final Object[][] PLACES = {
      {"Αθήνα", 37.9838, 23.7275, "Αττική"}, {"Θεσσαλονίκη", 40.6401, 22.9444, "Κεντρική Μακεδονία"},
      {"Πάτρα", 38.2466, 21.7346, "Δυτική Ελλάδα"}, {"Ηράκλειο", 35.3387, 25.1442, "Κρήτη"},
      {"Λάρισα", 39.639, 22.4191, "Θεσσαλία"}, {"Βόλος", 39.3621, 22.9425, "Θεσσαλία"},
      {"Ιωάννινα", 39.665, 20.8537, "Ήπειρος"}, {"Καβάλα", 40.9396, 24.4019, "Ανατολική Μακεδονία και Θράκη"},
      {"Ρόδος", 36.4349, 28.2176, "Νότιο Αιγαίο"}, {"Χανιά", 35.5138, 24.018, "Κρήτη"},
      {"Καλαμάτα", 37.0389, 22.1142, "Πελοπόννησος"}, {"Κέρκυρα", 39.6243, 19.9217, "Ιόνια Νησιά"},
      {"Σέρρες", 41.0856, 23.5484, "Κεντρική Μακεδονία"}, {"Αλεξανδρούπολη", 40.8457, 25.8739, "Ανατολική Μακεδονία και Θράκη"},
      {"Χαλκίδα", 38.4636, 23.6024, "Στερεά Ελλάδα"}, {"Μυτιλήνη", 39.1047, 26.5546, "Βόρειο Αιγαίο"},
      {"Νάξος", 37.1036, 25.3763, "Νότιο Αιγαίο"}, {"Σαντορίνη", 36.3932, 25.4615, "Νότιο Αιγαίο"},
      {"Κοζάνη", 40.3007, 21.789, "Δυτική Μακεδονία"}, {"Τρίπολη", 37.5101, 22.3729, "Πελοπόννησος"},
      {"Νέα Σμύρνη", 37.945, 23.7142, "Αττική"}};
  static final String[] HOURLY = {"temperature_2m", "apparent_temperature", "relative_humidity_2m", "dew_point_2m", "pressure_msl", "wind_speed_10m", "wind_direction_10m", "wind_gusts_10m", "precipitation", "precipitation_probability", "snowfall", "cloud_cover", "uv_index", "is_day", "weather_code"};
  static final String[] DAILY = {"temperature_2m_max", "temperature_2m_min", "precipitation_sum", "precipitation_probability_max", "wind_speed_10m_max", "wind_gusts_10m_max", "relative_humidity_2m_mean", "weather_code"};

  final HttpServer server;
  /** Installation id to its registration, as the push function keeps them. */
  public final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
  public volatile int pushRequests;
  byte[] tile;

  StubServer(HttpServer server) { this.server = server; }

  /** Starts on a free loopback port. */
  public static StubServer start() throws Exception {
    StubServer stub = new StubServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    stub.server.createContext("/", stub::handle);
    stub.server.start();
    return stub;
  }

  public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  void handle(HttpExchange exchange) {
    int status = 200; byte[] body; String type = "application/json";
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      Object answer;
      if (path.equals("/geocoding-api.open-meteo.com/v1/search")) answer = search(query.getOrDefault("name", ""), Integer.parseInt(query.getOrDefault("count", "10")));
      else if (path.equals("/api.open-meteo.com/v1/forecast")) answer = forecast(query);
      else if (path.equals("/air-quality-api.open-meteo.com/v1/air-quality")) answer = dust(query);
      else if (path.equals("/push-api.example/functions/v1/alerts")) answer = new JSONObject().put("alerts", alerts(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon"))));
      else if (path.equals("/push-api.example/functions/v1/native-push") && exchange.getRequestMethod().equals("POST")) {
        JSONObject registration = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        status = register(registration); answer = status == 200 ? new JSONObject().put("ok", true) : new JSONObject().put("ok", false);
      } else if (path.matches("/tile\\.openstreetmap\\.org/\\d+/\\d+/\\d+\\.png")) { answer = null; type = "image/png"; }
      else { status = 404; answer = new JSONObject().put("error", true).put("reason", "Not found"); }
      body = answer == null ? tile() : answer.toString().getBytes(StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      status = 400; body = ("{\"error\":true,\"reason\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      status = 500; body = "{\"error\":true}".getBytes(StandardCharsets.UTF_8);
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
    } catch (Exception ignored) {
    } finally { exchange.close(); }
  }

  static Map<String, String> query(String raw) {
    Map<String, String> out = new HashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int split = pair.indexOf('=');
      if (split > 0) out.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
    }
    return out;
  }

  /* Geocoding: the places whose name contains the query, case and accents ignored. */

  static String plain(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).replace('ς', 'σ'); }

  /**
   * This stub searches only the fixed PLACES table by substring, so every answer lies in Greece
   * and its id is just its position in the list. Open-Meteo's geocoding searches places worldwide
   * and gives each its own id. Parameters other than name and count, such as language, are ignored
   * here.
   */
  static JSONObject search(String name, int count) throws Exception {
    JSONArray results = new JSONArray();
    String wanted = plain(name).trim();
    for (Object[] place : PLACES)
      if (wanted.length() >= 2 && plain((String) place[0]).contains(wanted) && results.length() < count)
        results.put(new JSONObject().put("id", results.length() + 1).put("name", place[0]).put("latitude", place[1]).put("longitude", place[2]).put("admin1", place[3]).put("country_code", "GR").put("country", "Ελλάδα"));
    JSONObject out = new JSONObject().put("generationtime_ms", 0.1);
    return results.length() == 0 ? out : out.put("results", results);
  }

  /* The weather model. */

  static ZoneId zone(double lat, double lon) {
    // Open-Meteo resolves timezone=auto to the real zone at the point. This stub gives
    // Europe/Athens only inside a box round Greece, and elsewhere a whole-hour GMT offset from
    // longitude with no daylight saving: for example, lon -74 gives round(-4.93) = -5, which is
    // GMT-05:00.
    return lat > 34 && lat < 42 && lon > 19 && lon < 30 ? ZoneId.of("Europe/Athens") : ZoneId.ofOffset("GMT", ZoneOffset.ofHours((int) Math.round(lon / 15)));
  }

  static boolean island(double lat, double lon) { return lon > 24.5 && lat < 38.5; }

  /** Every hourly variable at one point and instant. Slow waves in time and space stand for passing weather systems. */
  static Map<String, Double> sample(double lat, double lon, long epochSecond) {
    double days = epochSecond / 86400.0, phi = Math.toRadians(lat);
    int dayOfYear = Instant.ofEpochSecond(epochSecond).atZone(ZoneOffset.UTC).getDayOfYear();
    double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.0);
    double solarHour = ((days % 1) * 24 + lon / 15 + 24) % 24;
    double declination = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (dayOfYear - 81) / 365.0));
    double elevation = Math.asin(Math.sin(phi) * Math.sin(declination) + Math.cos(phi) * Math.cos(declination) * Math.cos(Math.toRadians(15 * (solarHour - 12))));
    double front = Math.sin(days / 3.1 + lon * .7) * Math.cos(days / 4.3 + lat * .5), gust = Math.sin(days / 1.7 + lat * 1.3 - lon * .4), spell = Math.sin(days / 2.3 - lon * .9 + lat * .2);
    double cloud = clamp(50 + 55 * front, 0, 100);
    double rain = cloud > 70 ? Math.max(0, spell - .2) * 7 : 0;
    double temperature = 18 - .8 * (lat - 38) + 8 * season + 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24) - cloud * .03 - rain * .4;
    double humidity = clamp(48 + .3 * cloud - 2 * (temperature - 15) + rain * 4, 15, 100);
    double wind = island(lat, lon) ? 46 + 10 * Math.abs(gust) : 8 + 12 * Math.abs(gust);
    double direction = island(lat, lon) ? (10 + 20 * gust + 360) % 360 : (200 + 150 * gust + 360) % 360;
    boolean day = Math.toDegrees(elevation) > -.833;
    double gamma = Math.log(humidity / 100) + 17.62 * temperature / (243.12 + temperature);
    int code = rain > 0 && temperature < 1 ? (rain > 2 ? 75 : 71) : rain > 4 && cloud > 90 ? 95 : rain > 1.5 ? 63 : rain > .3 ? 61 : rain > 0 ? 51
        : humidity > 96 && wind < 10 ? 45 : cloud < 15 ? 0 : cloud < 40 ? 1 : cloud < 70 ? 2 : 3;
    Map<String, Double> values = new LinkedHashMap<>();
    values.put("temperature_2m", round(temperature)); values.put("apparent_temperature", round(temperature - .12 * wind + .04 * (humidity - 50)));
    values.put("relative_humidity_2m", (double) Math.round(humidity)); values.put("dew_point_2m", round(243.12 * gamma / (17.62 - gamma)));
    values.put("pressure_msl", round(1013 - 9 * front + 3 * season)); values.put("wind_speed_10m", round(wind));
    values.put("wind_direction_10m", (double) Math.round(direction)); values.put("wind_gusts_10m", round(wind * 1.45));
    values.put("precipitation", round(rain)); values.put("precipitation_probability", (double) Math.round(clamp(cloud - 30 + rain * 25, 0, 100)));
    values.put("snowfall", round(temperature < 1 ? rain * .7 : 0)); values.put("cloud_cover", (double) Math.round(cloud));
    values.put("uv_index", round(day ? Math.max(0, 11 * Math.sin(elevation)) * (1 - cloud / 140) : 0));
    values.put("is_day", day ? 1.0 : 0.0); values.put("weather_code", (double) code);
    return values;
  }

  static double clamp(double v, double low, double high) { return Math.max(low, Math.min(high, v)); }
  static double round(double v) { return Math.round(v * 10) / 10.0; }
  static Object value(double v) { return v == Math.rint(v) && Math.abs(v) < 1e9 ? (Object) (long) v : (Object) v; }

  /** Day aggregates over that local date's 24 hours; the code is the day's most severe. */
  static Map<String, Double> daily(double lat, double lon, LocalDate date, ZoneId zone) {
    double max = -99, min = 99, sum = 0, probability = 0, wind = 0, gusts = 0, humidity = 0, code = 0;
    long start = date.atStartOfDay(zone).toEpochSecond();
    for (int h = 0; h < 24; h++) {
      Map<String, Double> s = sample(lat, lon, start + h * 3600L);
      max = Math.max(max, s.get("temperature_2m")); min = Math.min(min, s.get("temperature_2m")); sum += s.get("precipitation");
      probability = Math.max(probability, s.get("precipitation_probability")); wind = Math.max(wind, s.get("wind_speed_10m"));
      gusts = Math.max(gusts, s.get("wind_gusts_10m")); humidity += s.get("relative_humidity_2m") / 24; code = Math.max(code, s.get("weather_code"));
    }
    Map<String, Double> values = new LinkedHashMap<>();
    values.put("temperature_2m_max", max); values.put("temperature_2m_min", min); values.put("precipitation_sum", round(sum));
    values.put("precipitation_probability_max", probability); values.put("wind_speed_10m_max", wind); values.put("wind_gusts_10m_max", gusts);
    values.put("relative_humidity_2m_mean", (double) Math.round(humidity)); values.put("weather_code", code);
    return values;
  }

  static String[] variables(Map<String, String> query, String key, String[] known) {
    String list = query.getOrDefault(key, "");
    if (list.isEmpty()) return new String[0];
    // Only the names in HOURLY or DAILY are known here, so any other variable Open-Meteo offers
    // fails with the 400 error built in handle.
    for (String name : list.split(",")) if (!java.util.Arrays.asList(known).contains(name)) throw new IllegalArgumentException("Cannot initialize " + key + " variable " + name);
    return list.split(",");
  }

  /** One object per point; a comma list of points gives an array, as Open-Meteo does. */
  static Object forecast(Map<String, String> query) throws Exception {
    // Unit parameters such as temperature_unit are never read, so the numbers do not change with
    // them as Open-Meteo's do.
    String[] lats = query.getOrDefault("latitude", "").split(","), lons = query.getOrDefault("longitude", "").split(",");
    if (lats.length != lons.length || lats[0].isEmpty()) throw new IllegalArgumentException("Parameter 'latitude' and 'longitude' must have the same number of elements");
    String[] current = variables(query, "current", HOURLY), hourly = variables(query, "hourly", HOURLY), daily = variables(query, "daily", DAILY);
    JSONArray points = new JSONArray();
    for (int p = 0; p < lats.length; p++) {
      double lat = Double.parseDouble(lats[p]), lon = Double.parseDouble(lons[p]);
      // Any timezone other than auto, an IANA name included, falls back to GMT here, whereas
      // Open-Meteo uses the named zone.
      ZoneId zone = "auto".equals(query.get("timezone")) ? zone(lat, lon) : ZoneId.of("GMT");
      ZonedDateTime now = ZonedDateTime.now(zone);
      JSONObject point = new JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", zone.getId()).put("utc_offset_seconds", now.getOffset().getTotalSeconds());
      if (current.length > 0) {
        ZonedDateTime at = now.truncatedTo(ChronoUnit.HOURS).plusMinutes(now.getMinute() / 15 * 15);
        Map<String, Double> s = sample(lat, lon, at.toEpochSecond());
        JSONObject values = new JSONObject().put("time", at.toLocalDateTime().toString()).put("interval", 900);
        for (String name : current) values.put(name, value(s.get(name)));
        point.put("current", values);
      }
      // forecast_days is taken as given, with none of the upper bound Open-Meteo enforces.
      int days = Integer.parseInt(query.getOrDefault("forecast_days", "7"));
      if (hourly.length > 0) {
        boolean byHours = query.containsKey("forecast_hours");
        ZonedDateTime first = byHours ? now.truncatedTo(ChronoUnit.HOURS) : now.toLocalDate().atStartOfDay(zone);
        int count = byHours ? Integer.parseInt(query.get("forecast_hours")) : days * 24;
        JSONObject values = new JSONObject().put("time", new JSONArray());
        for (String name : hourly) values.put(name, new JSONArray());
        for (int h = 0; h < count; h++) {
          ZonedDateTime at = first.plusHours(h);
          Map<String, Double> s = sample(lat, lon, at.toEpochSecond());
          values.getJSONArray("time").put(at.toLocalDateTime().toString());
          for (String name : hourly) values.getJSONArray(name).put(value(s.get(name)));
        }
        point.put("hourly", values);
      }
      if (daily.length > 0) {
        JSONObject values = new JSONObject().put("time", new JSONArray());
        for (String name : daily) values.put(name, new JSONArray());
        for (int d = 0; d < days; d++) {
          LocalDate date = now.toLocalDate().plusDays(d);
          Map<String, Double> s = daily(lat, lon, date, zone);
          values.getJSONArray("time").put(date.toString());
          for (String name : daily) values.getJSONArray(name).put(value(s.get(name)));
        }
        point.put("daily", values);
      }
      points.put(point);
    }
    return points.length() == 1 ? points.getJSONObject(0) : points;
  }

  /**
   * The current parameter is ignored: dust is always returned, at the current UTC hour, whereas
   * Open-Meteo returns only the variables asked for.
   */
  static JSONObject dust(Map<String, String> query) throws Exception {
    double lat = Double.parseDouble(query.get("latitude")), lon = Double.parseDouble(query.get("longitude"));
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
    double days = now.toEpochSecond() / 86400.0;
    // Saharan dust reaches the south more often than the north.
    double dust = round(Math.max(0, 8 + 60 * Math.sin(days / 5.3 + lon * .3) - 2 * (lat - 35)));
    return new JSONObject().put("current", new JSONObject().put("time", now.toLocalDateTime().toString()).put("interval", 3600).put("dust", dust));
  }

  /* Alerts: the model's next 48 hours for that point against fixed thresholds. */

  static JSONArray alerts(double lat, double lon) throws Exception {
    double gusts = 0, heat = -99, cold = 99, rain = 0, snow = 0; boolean storm = false, fog = false;
    long start = Instant.now().truncatedTo(ChronoUnit.HOURS).getEpochSecond();
    for (int h = 0; h < 48; h++) {
      Map<String, Double> s = sample(lat, lon, start + h * 3600L);
      gusts = Math.max(gusts, s.get("wind_gusts_10m")); heat = Math.max(heat, s.get("temperature_2m")); cold = Math.min(cold, s.get("temperature_2m"));
      rain = Math.max(rain, s.get("precipitation")); snow += s.get("snowfall");
      storm |= s.get("weather_code") >= 95; fog |= s.get("weather_code") == 45;
    }
    JSONArray out = new JSONArray();
    String day = LocalDate.now(zone(lat, lon)).toString(), place = String.format(Locale.ROOT, "%.2f:%.2f", lat, lon);
    alert(out, gusts >= 60, "wind", place, day, "Θυελλώδεις άνεμοι", "Ριπές ανέμου έως " + Math.round(gusts) + " km/h.", "wind", level(gusts, 60, 75, 90));
    alert(out, heat >= 37, "heat", place, day, "Υψηλές θερμοκρασίες", "Θερμοκρασία έως " + Math.round(heat) + "°C.", "thermometer-sun", level(heat, 37, 40, 43));
    alert(out, cold <= -3, "cold", place, day, "Παγετός", "Θερμοκρασία έως " + Math.round(cold) + "°C.", "thermometer-snowflake", level(-cold, 3, 7, 12));
    alert(out, rain >= 4, "rain", place, day, "Έντονες βροχοπτώσεις", "Έως " + Math.round(rain) + " mm την ώρα.", "cloud-rain", level(rain, 4, 8, 15));
    alert(out, storm, "storm", place, day, "Καταιγίδες", "Πιθανές καταιγίδες με κεραυνούς.", "cloud-lightning", "yellow");
    alert(out, snow >= 2, "snow", place, day, "Χιονοπτώσεις", "Έως " + Math.round(snow) + " cm χιόνι.", "snowflake", level(snow, 2, 10, 25));
    alert(out, fog, "fog", place, day, "Πυκνή ομίχλη", "Περιορισμένη ορατότητα.", "cloud-fog", "yellow");
    return out;
  }

  static String level(double value, double yellow, double orange, double red) { return value >= red ? "red" : value >= orange ? "orange" : "yellow"; }

  static void alert(JSONArray out, boolean active, String phenomenon, String place, String day, String title, String text, String icon, String level) throws Exception {
    if (active) out.put(new JSONObject().put("id", phenomenon + ":" + place + ":" + day).put("title", title).put("description", "<p>" + text + "</p>")
        .put("source", "Nimbus Model").put("phenomenon", phenomenon).put("icon", icon).put("level", level));
  }

  /* Push registration: each installation keeps the secret it first registered with. */

  int register(JSONObject body) {
    pushRequests++;
    String id = body.optString("installationId"), secret = body.optString("secret");
    if (!"register".equals(body.optString("action")) || id.isEmpty() || secret.isEmpty() || body.optString("token").isEmpty()
        || Double.isNaN(body.optDouble("lat")) || Double.isNaN(body.optDouble("lon")) || !body.has("active")) return 400;
    JSONObject known = registrations.get(id);
    if (known != null && !known.optString("secret").equals(secret)) return 403;
    registrations.put(id, body);
    return 200;
  }

  synchronized byte[] tile() throws Exception {
    if (tile == null) {
      BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(new Color(0xe8e4d8)); g.fillRect(0, 0, 256, 256);
      g.setColor(new Color(0xc9c3b3)); g.drawRect(0, 0, 255, 255);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      tile = out.toByteArray();
    }
    return tile;
  }
}
