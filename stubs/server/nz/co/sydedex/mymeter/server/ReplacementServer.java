/*
 * Replacement for the three servers the app talks to, none of which can be reached here: the
 * account portal's sign-in (a plain stand-in for a sign-in service), the app's own REST services
 * and the NZ Post locator. One loopback HTTP server computes every answer from data.json beside
 * this file and the request: meter readings come from each consumer's hourly profile, so
 * readings, summaries, estimates and comparisons agree, and alert settings, device registrations
 * and feedback are kept for later answers.
 *
 * Alone: java -cp <test class path> nz.co.sydedex.mymeter.server.ReplacementServer
 */
package nz.co.sydedex.mymeter.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class ReplacementServer {

    public static final String SERVICES = "/MyMeterServices/";
    public static final String SIGN_IN = "/myaccount-portlet/authenticate";
    public static final String LOCATOR = "/locator/api/locations";
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final long HOUR_MS = 60 * 60 * 1000;

    private static ReplacementServer running;

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    private final Set<String> devices = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** Every request the server has answered, as path?query. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** Feedback received, as consumerNo: text. */
    public final List<String> feedback = new CopyOnWriteArrayList<String>();

    private ReplacementServer(final int port) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                ReplacementServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts the server once on a free loopback port and points the app's settings at it; a
     * shared key is made when none is set.
     */
    public static synchronized ReplacementServer startForApp() throws IOException {
        if (running == null) {
            running = new ReplacementServer(0);
            if (System.getProperty("mymeter.sharedKey") == null) {
                final byte[] key = new byte[24];
                new SecureRandom().nextBytes(key);
                final StringBuilder hex = new StringBuilder();
                for (final byte b : key) {
                    hex.append(String.format("%02x", b));
                }
                System.setProperty("mymeter.sharedKey", hex.toString());
            }
            final String base = "http://127.0.0.1:" + running.http.getAddress().getPort();
            System.setProperty("mymeter.serviceURLPrefix", base + SERVICES);
            System.setProperty("mymeter.myAccountServicePrefix", base + "/");
            System.setProperty("mymeter.nzpostURL", base + LOCATOR);
        }
        return running;
    }

    /** Runs the server alone and prints the settings that point the app at it. */
    public static void main(final String[] args) throws IOException {
        startForApp();
        for (final String name : new String[]{"mymeter.serviceURLPrefix", "mymeter.myAccountServicePrefix", "mymeter.nzpostURL", "mymeter.sharedKey"}) {
            System.out.println("-D" + name + "=" + System.getProperty(name));
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        requests.add(path + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        int status = 200;
        String body;
        String type = "application/json";
        try {
            if (path.equals(SIGN_IN)) {
                body = signIn(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("t"));
            } else if (path.equals(LOCATOR)) {
                body = postShops(query);
            } else if (path.startsWith(SERVICES)) {
                final JsonObject user = user(exchange.getRequestHeaders().getFirst("X-Genesis-Token"));
                final String service = path.substring(SERVICES.length());
                if (service.startsWith("energycomparisons/render_v1/")) {
                    type = "text/html";
                    body = comparison(consumer(user, service.substring("energycomparisons/render_v1/".length())));
                } else {
                    body = service(service, user, query);
                }
            } else {
                throw new Refusal(404);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = "";
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String service(final String service, final JsonObject user, final Map<String, String> query) throws Refusal {
        if (service.equals("account/get_v1")) {
            if (!user.get("advancedMeter").getAsBoolean()) {
                throw new Refusal(412);
            }
            return account(user);
        }
        if (service.equals("notifications/removedevicefortoken_v1")) {
            devices.removeIf(device -> device.endsWith("|" + query.get("pushToken")));
            return "true";
        }
        final JsonObject consumer = consumer(user, query.get("consumerNo"));
        final String device = query.get("consumerNo") + "|" + query.get("udid") + "|";
        switch (service) {
            case "summary/get_v2":
                return summary(consumer);
            case "summary/estimatedthreshold_v1":
                return String.format(Locale.US, "%.2f", new Meter(consumer).monthEstimate());
            case "readings/get_v3":
                return new Meter(consumer).readings(query.get("type"), parseDay(query.get("date")));
            case "notifications/add_v1":
                consumer.addProperty("alertsThreshold", Integer.parseInt(query.get("threshold")));
                final JsonArray markers = new JsonArray();
                for (final String marker : query.getOrDefault("usageMarkers", "").split(",")) {
                    if (!marker.isEmpty()) {
                        markers.add(Integer.parseInt(marker.trim()));
                    }
                }
                consumer.add("alertsUsageMarkers", markers);
                return "true";
            case "notifications/devicestatus_v2":
                return Boolean.toString(devices.contains(device + query.get("pushToken")));
            case "notifications/adddevice_v1":
                devices.add(device + query.get("pushToken"));
                return "true";
            case "notifications/removedevice_v1":
                devices.removeIf(registered -> registered.startsWith(device));
                return "true";
            case "feedback/send_v1":
                feedback.add(query.get("consumerNo") + ": " + query.get("feedbackTxt"));
                return "true";
            default:
                throw new Refusal(404);
        }
    }

    // ---------------------------------------------------------------- sign-in and accounts

    /** Decrypts t with the shared key setting and checks the credentials inside it. */
    private String signIn(final String t) throws Refusal {
        final JsonObject request;
        try {
            final Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(hex(System.getProperty("mymeter.sharedKey")))),
                    new IvParameterSpec(new byte[8]));
            request = JsonParser.parseString(new String(cipher.doFinal(Base64.getDecoder().decode(t)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new Refusal(403);
        }
        for (final JsonElement element : data.getAsJsonArray("users")) {
            final JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(string(request, "username"))) {
                if (!user.get("password").getAsString().equals(string(request, "password"))) {
                    break;
                }
                if (user.has("locked") && user.get("locked").getAsBoolean()) {
                    throw new Refusal(423);
                }
                final String token = UUID.randomUUID().toString();
                final Date expiry = new Date(new Date().getTime() + TOKEN_LIFETIME_MS);
                tokens.put(token, new String[]{user.get("username").getAsString(), Long.toString(expiry.getTime())});
                final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                final JsonObject response = new JsonObject();
                response.addProperty("token", token);
                response.addProperty("expiry", format.format(expiry));
                return response.toString();
            }
        }
        throw new Refusal(403);
    }

    /** The user of a valid, unexpired token. */
    private JsonObject user(final String token) throws Refusal {
        final String[] session = token == null ? null : tokens.get(token);
        if (session == null || Long.parseLong(session[1]) < new Date().getTime()) {
            throw new Refusal(403);
        }
        for (final JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("username").getAsString().equals(session[0])) {
                return element.getAsJsonObject();
            }
        }
        throw new Refusal(403);
    }

    /** A consumer of the user's account. */
    private static JsonObject consumer(final JsonObject user, final String consumerNo) throws Refusal {
        for (final JsonElement element : user.getAsJsonArray("consumers")) {
            if (element.getAsJsonObject().get("consumerNo").getAsString().equals(consumerNo)) {
                return element.getAsJsonObject();
            }
        }
        throw new Refusal(403);
    }

    private static String account(final JsonObject user) {
        final JsonObject account = new JsonObject();
        account.addProperty("accountId", user.get("accountId").getAsString());
        final JsonArray consumers = new JsonArray();
        for (final JsonElement element : user.getAsJsonArray("consumers")) {
            final JsonObject consumer = element.getAsJsonObject().deepCopy();
            consumer.remove("meter");
            consumers.add(consumer);
        }
        account.add("consumers", consumers);
        return account.toString();
    }

    // ---------------------------------------------------------------- summary and comparison

    private static String summary(final JsonObject consumer) {
        final Meter meter = new Meter(consumer);
        final Calendar month = Meter.startOfMonth(new Date(), 0);
        final double current = meter.total(month.getTime(), Meter.startOfMonth(new Date(), 1).getTime());
        final double last = meter.total(Meter.startOfMonth(new Date(), -1).getTime(), month.getTime());
        final double estimate = meter.monthEstimate();
        final JsonObject summary = new JsonObject();
        summary.addProperty("currentMonthsDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(month.getTime()));
        summary.addProperty("currentMonthsTotalUsage", current);
        summary.addProperty("lastMonthsTotalUsage", last);
        summary.addProperty("currentMonthEstimatedUsageTotal", estimate);
        summary.addProperty("currentMonthEstimateLessThanLastMonth", estimate < last);
        summary.addProperty("currentMonthsTotalDollars", meter.dollars(current));
        summary.addProperty("lastMonthsTotalDollars", meter.dollars(last));
        summary.addProperty("currentMonthEstimatedDollarsTotal", meter.dollars(estimate));
        return summary.toString();
    }

    /** Last month's use of the consumer against the average of every consumer with readings. */
    private String comparison(final JsonObject consumer) {
        final Date from = Meter.startOfMonth(new Date(), -1).getTime();
        final Date to = Meter.startOfMonth(new Date(), 0).getTime();
        double sum = 0;
        int homes = 0;
        for (final JsonElement user : data.getAsJsonArray("users")) {
            for (final JsonElement other : user.getAsJsonObject().getAsJsonArray("consumers")) {
                final double total = new Meter(other.getAsJsonObject()).total(from, to);
                if (total > 0) {
                    sum += total;
                    homes++;
                }
            }
        }
        final long own = Math.round(new Meter(consumer).total(from, to));
        final long average = homes == 0 ? 0 : Math.round(sum / homes);
        return "<html><body><h2>Energy comparison</h2><p>Consumer " + consumer.get("consumerNo").getAsString()
                + "</p><p>Your use last month: <b>" + own + " kWh</b></p><p>Similar homes: <b>" + average
                + " kWh</b></p><p>You used " + (own <= average ? "less" : "more") + " than similar homes.</p></body></html>";
    }

    // ---------------------------------------------------------------- NZ Post locator

    private String postShops(final Map<String, String> query) {
        final double latitude = Double.parseDouble(query.get("nearby_latitude"));
        final double longitude = Double.parseDouble(query.get("nearby_longitude"));
        final List<JsonObject> shops = new ArrayList<JsonObject>();
        for (final JsonElement element : data.getAsJsonArray("postShops")) {
            final JsonObject shop = element.getAsJsonObject();
            if (shop.get("type").getAsString().equals(query.get("type"))
                    && shop.getAsJsonArray("services").contains(new Gson().toJsonTree(query.get("service")))) {
                shops.add(shop);
            }
        }
        shops.sort((a, b) -> Double.compare(distance(a, latitude, longitude), distance(b, latitude, longitude)));
        final JsonArray result = new JsonArray();
        for (final JsonObject shop : shops) {
            final JsonObject location = new JsonObject();
            for (final String field : new String[]{"name", "address", "lat", "lng"}) {
                location.add(field, shop.get(field));
            }
            result.add(location);
        }
        return result.toString();
    }

    /** Great-circle distance in metres. */
    private static double distance(final JsonObject shop, final double latitude, final double longitude) {
        final double lat1 = Math.toRadians(latitude);
        final double lat2 = Math.toRadians(shop.get("lat").getAsDouble());
        final double dLat = lat2 - lat1;
        final double dLng = Math.toRadians(shop.get("lng").getAsDouble() - longitude);
        final double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---------------------------------------------------------------- meter data

    /**
     * A consumer's meter: each hour's use is its hourly profile value, scaled by the month's factor,
     * the weekend factor and a fixed day-to-day variation. Hours arrive up to lagDays before now;
     * the last estimatedHours of them are estimates.
     */
    static final class Meter {
        private final JsonObject consumer;
        private final JsonObject meter;
        private final long readUntil;

        Meter(final JsonObject consumer) {
            this.consumer = consumer;
            this.meter = consumer.getAsJsonObject("meter");
            this.readUntil = new Date().getTime() - meter.get("lagDays").getAsLong() * 24 * HOUR_MS;
        }

        /** The hour's use, or null where it has not arrived. */
        Double hour(final Calendar start) {
            if (start.getTimeInMillis() + HOUR_MS > readUntil) {
                return null;
            }
            final int day = start.get(Calendar.DAY_OF_WEEK);
            final boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
            final int seed = (consumer.get("consumerNo").getAsString() + start.get(Calendar.YEAR) + "-" + start.get(Calendar.DAY_OF_YEAR)).hashCode();
            final double variation = (new SplittableRandom(seed).nextDouble() * 2 - 1) * meter.get("dayVariation").getAsDouble();
            final double value = meter.getAsJsonArray("hourlyProfile").get(start.get(Calendar.HOUR_OF_DAY)).getAsDouble()
                    * meter.getAsJsonArray("monthFactors").get(start.get(Calendar.MONTH)).getAsDouble()
                    * (weekend ? meter.get("weekendFactor").getAsDouble() : 1) * (1 + variation);
            return Math.round(value * 1000) / 1000.0;
        }

        int accuracy(final Calendar start) {
            return start.getTimeInMillis() + HOUR_MS > readUntil - meter.get("estimatedHours").getAsLong() * HOUR_MS ? 90 : 100;
        }

        /** Use and accuracy (average of the hours that arrived, 0 where none did) from start to end. */
        double[] period(final Date from, final Date to) {
            final Calendar hour = Calendar.getInstance();
            hour.setTime(from);
            double total = 0;
            int accuracy = 0;
            int hours = 0;
            for (; hour.getTime().before(to); hour.add(Calendar.HOUR_OF_DAY, 1)) {
                final Double value = hour(hour);
                if (value != null) {
                    total += value;
                    accuracy += accuracy(hour);
                    hours++;
                }
            }
            return new double[]{Math.round(total * 1000) / 1000.0, hours == 0 ? 0 : accuracy / hours, hours};
        }

        double total(final Date from, final Date to) {
            return period(from, to)[0];
        }

        /** This month's use so far, projected over the whole month. */
        double monthEstimate() {
            final Calendar month = startOfMonth(new Date(), 0);
            final double[] soFar = period(month.getTime(), startOfMonth(new Date(), 1).getTime());
            final double hoursInMonth = month.getActualMaximum(Calendar.DAY_OF_MONTH) * 24;
            return soFar[2] == 0 ? 0 : Math.round(soFar[0] / soFar[2] * hoursInMonth * 100) / 100.0;
        }

        double dollars(final double kwh) {
            return Math.round(kwh * meter.get("centsPerKwh").getAsDouble()) / 100.0;
        }

        /**
         * MONTHLY: the twelve months up to the date's month; DAILY: the date's month up to today;
         * HOURLY: the date's complete hours up to now (at least one period each). The accuracy of
         * a period without readings is 0. lastDailyUsageTotal is the use of the latest day in the
         * period that has readings.
         */
        String readings(final String type, final Date date) throws Refusal {
            final Calendar start = Calendar.getInstance();
            start.setTime(date);
            final int field;
            final int span;
            switch (type == null ? "" : type) {
                case "MONTHLY":
                    start.setTime(startOfMonth(date, -11).getTime());
                    field = Calendar.MONTH;
                    span = Calendar.YEAR;
                    break;
                case "DAILY":
                    start.setTime(startOfMonth(date, 0).getTime());
                    field = Calendar.DAY_OF_MONTH;
                    span = Calendar.MONTH;
                    break;
                case "HOURLY":
                    field = Calendar.HOUR_OF_DAY;
                    span = Calendar.DAY_OF_MONTH;
                    break;
                default:
                    throw new Refusal(400);
            }
            final Calendar end = (Calendar) start.clone();
            end.add(span, 1);
            final Date now = new Date();
            final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            final JsonArray usage = new JsonArray();
            long latest = -1;
            for (; start.before(end); start.add(field, 1)) {
                final Calendar next = (Calendar) start.clone();
                next.add(field, 1);
                if (usage.size() > 0 && (field == Calendar.HOUR_OF_DAY ? next.getTime().after(now) : !start.getTime().before(now))) {
                    break;
                }
                final double[] period = period(start.getTime(), next.getTime());
                final JsonObject reading = new JsonObject();
                reading.addProperty("usageValue", period[0]);
                reading.addProperty("accuracy", (int) period[1]);
                reading.addProperty("period", field == Calendar.HOUR_OF_DAY ? Integer.toString(start.get(Calendar.HOUR_OF_DAY)) : day.format(start.getTime()));
                if (meter.has("planType")) {
                    reading.addProperty("plantype", meter.get("planType").getAsString());
                    if (field == Calendar.HOUR_OF_DAY) {
                        final int weekday = start.get(Calendar.DAY_OF_WEEK);
                        reading.addProperty("timeband", meter.getAsJsonObject("timebands")
                                .getAsJsonArray(weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY ? "weekend" : "weekday")
                                .get(start.get(Calendar.HOUR_OF_DAY)).getAsString());
                    }
                }
                usage.add(reading);
                if (period[2] > 0) {
                    latest = Math.min(next.getTimeInMillis(), readUntil) - 1;
                }
            }
            final JsonObject readings = new JsonObject();
            readings.add("usage", usage);
            readings.addProperty("lastDailyUsageTotal", latest < 0 ? 0 : total(startOfDay(new Date(latest), 0), startOfDay(new Date(latest), 1)));
            readings.addProperty("readingDate", day.format(date));
            return readings.toString();
        }

        /** Midnight, days away from the date's day. */
        static Date startOfDay(final Date date, final int days) {
            final Calendar day = Calendar.getInstance();
            day.setTime(date);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            day.add(Calendar.DAY_OF_MONTH, days);
            return day.getTime();
        }

        /** Midnight on the first of the month, months away from the date's month. */
        static Calendar startOfMonth(final Date date, final int months) {
            final Calendar month = Calendar.getInstance();
            month.setTime(startOfDay(date, 0));
            month.set(Calendar.DAY_OF_MONTH, 1);
            month.add(Calendar.MONTH, months);
            return month;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Date parseDay(final String date) throws Refusal {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (Exception e) {
            throw new Refusal(400);
        }
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (final String pair : raw.split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String string(final JsonObject object, final String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    private static byte[] hex(final String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** An answer with an HTTP error status and no body. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(final int status) {
            this.status = status;
        }
    }
}
