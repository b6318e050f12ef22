package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside services the app calls, which can't be had here: the transit API
 * (api0..api3.transit.example), the reservation service (app.transit.example), the update service
 * (updates.example) and the Taichung fare pages (www.traffic.taichung.gov.tw). One server answers
 * them all on 127.0.0.1, port 80 (http) and 443 (https), telling them apart by the Host header.
 * Every answer is computed from the route database's SQL and stubs/server/data.txt. The JVM
 * reaches it through -Djdk.net.hosts.file=stubs/hosts and a trust store holding its certificate.
 * Start it alone with: java -cp target/classes server.StandInServer
 */
public class StandInServer {
    static final String ROOT = System.getProperty("standin.root", ".");
    static final String SQL = ROOT + "/src/main/sql/route_database.sql";
    static final String DATA = ROOT + "/stubs/server/data.txt";
    static final String DATABASE_FILE = ROOT + "/target/generated-res/raw/route_database.db";
    static final String KEYSTORE = ROOT + "/target/standin.jks";

    static class Route {
        String name, departure, destination;
        int id, region;
    }

    static class Stop {
        int routeId, stopId, seqNo, direction, region;
        String name;
        double latitude, longitude;
    }

    static class Vehicle {
        String plate;
        int region, routeId, direction, state, operator;
        double position;
        boolean reservable;
    }

    static final List<Route> routes = new ArrayList<Route>();
    static final List<Stop> stops = new ArrayList<Stop>();
    static final Map<String, String> priceCodes = new LinkedHashMap<String, String>();
    static final Map<String, Vehicle> vehicles = new LinkedHashMap<String, Vehicle>();
    static final List<String[]> stations = new ArrayList<String[]>();
    static final Map<String, List<String[]>> reservations = new LinkedHashMap<String, List<String[]>>();
    static final Set<String> failingHosts = new HashSet<String>();
    static int appVersion, databaseVersion, fareBase, fareStep, fareStops, pace;
    static String releaseDate;

    static HttpServer http;
    static HttpsServer https;
    /** guards the data; the servers themselves are started and stopped under the class lock */
    static final Object lock = new Object();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers up on 127.0.0.1:80 and :443");
    }

    /** starts the servers with fresh data; a server already running in this JVM is stopped first */
    public static synchronized void start() throws Exception {
        Object running = System.getProperties().get("standin.stop");
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        load();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 80), 0);
        http.createContext("/", handler);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", handler);
        http.start();
        https.start();
        System.getProperties().put("standin.stop", new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    public static synchronized void stop() {
        if (http != null) {
            http.stop(0);
            https.stop(0);
            http = null;
            https = null;
        }
        System.getProperties().remove("standin.stop");
    }

    /** the named hosts answer 503 from now on; none named, all answer again */
    public static void failHosts(String... hosts) {
        synchronized (lock) {
            failingHosts.clear();
            failingHosts.addAll(Arrays.asList(hosts));
        }
    }

    /** what the update service offers */
    public static void setVersions(int app, int database) {
        synchronized (lock) {
            appVersion = app;
            databaseVersion = database;
        }
    }

    /** moves a bus along its route, as time would */
    public static void moveVehicle(String plate, double position) {
        synchronized (lock) {
            vehicles.get(plate).position = position;
        }
    }

    /** no answer goes out while the step runs, so what the app does meanwhile comes first */
    public static <T> T holdingAnswers(Supplier<T> step) {
        synchronized (lock) {
            return step.get();
        }
    }

    static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(KEYSTORE);
        store.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ---- data ----

    static final Pattern INSERT = Pattern.compile("INSERT INTO (\\w+) \\(([^)]*)\\) VALUES \\((.*)\\);");

    static void load() throws IOException {
        synchronized (lock) {
            read();
        }
    }

    static void read() throws IOException {
        routes.clear();
        stops.clear();
        priceCodes.clear();
        vehicles.clear();
        stations.clear();
        reservations.clear();
        failingHosts.clear();
        for (String line : Files.readAllLines(Paths.get(SQL), StandardCharsets.UTF_8)) {
            Matcher m = INSERT.matcher(line);
            if (!m.matches()) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<String, String>();
            String[] columns = m.group(2).split(", ");
            List<String> values = sqlValues(m.group(3));
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i], values.get(i));
            }
            if (m.group(1).equals("Routes")) {
                Route r = new Route();
                r.name = row.get("name");
                r.departure = row.get("departure");
                r.destination = row.get("destination");
                r.id = Integer.parseInt(row.get("id"));
                r.region = Integer.parseInt(row.get("region"));
                routes.add(r);
            } else if (m.group(1).equals("Stops")) {
                Stop s = new Stop();
                s.routeId = Integer.parseInt(row.get("routeId"));
                s.stopId = Integer.parseInt(row.get("stopId"));
                s.seqNo = Integer.parseInt(row.get("seqNo"));
                s.direction = Integer.parseInt(row.get("goBack"));
                s.region = Integer.parseInt(row.get("region"));
                s.name = row.get("name");
                s.latitude = Double.parseDouble(row.get("latitude"));
                s.longitude = Double.parseDouble(row.get("longitude"));
                stops.add(s);
            } else if (m.group(1).equals("TaichungPrice")) {
                priceCodes.put(row.get("PriceCode"), row.get("RouteName"));
            }
        }
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("app")) {
                appVersion = Integer.parseInt(f[1]);
                databaseVersion = Integer.parseInt(f[2]);
                releaseDate = f[3];
            } else if (f[0].equals("vehicle")) {
                Vehicle v = new Vehicle();
                v.plate = f[1];
                v.region = Integer.parseInt(f[2]);
                v.routeId = Integer.parseInt(f[3]);
                v.direction = Integer.parseInt(f[4]);
                v.position = Double.parseDouble(f[5]);
                v.state = Integer.parseInt(f[6]);
                v.reservable = f[7].equals("1");
                v.operator = Integer.parseInt(f[8]);
                vehicles.put(v.plate, v);
            } else if (f[0].equals("station")) {
                stations.add(f);
            } else if (f[0].equals("fare")) {
                fareBase = Integer.parseInt(f[1]);
                fareStep = Integer.parseInt(f[2]);
                fareStops = Integer.parseInt(f[3]);
            } else if (f[0].equals("pace")) {
                pace = Integer.parseInt(f[1]);
            }
        }
    }

    /** the values of one INSERT: numbers, NULL (null) and 'text' */
    static List<String> sqlValues(String text) {
        List<String> values = new ArrayList<String>();
        Matcher m = Pattern.compile("'([^']*)'|([^,\\s]+)").matcher(text);
        while (m.find()) {
            values.add(m.group(1) != null ? m.group(1) : (m.group(2).equals("NULL") ? null : m.group(2)));
        }
        return values;
    }

    static Route route(int region, String key) {
        for (Route r : routes) {
            if (r.region == region && (Integer.toString(r.id).equals(key) || (region + "_" + r.name).equals(key))) {
                return r;
            }
        }
        return null;
    }

    /** the stops of one direction of a route, in order */
    static List<Stop> stopsOf(int routeId, int direction) {
        List<Stop> list = new ArrayList<Stop>();
        for (Stop s : stops) {
            if (s.routeId == routeId && s.direction == direction) {
                list.add(s);
            }
        }
        list.sort((a, b) -> Integer.compare(a.seqNo, b.seqNo));
        return list;
    }

    static List<Vehicle> vehiclesOn(int routeId) {
        List<Vehicle> list = new ArrayList<Vehicle>();
        for (Vehicle v : vehicles.values()) {
            if (v.routeId == routeId) {
                list.add(v);
            }
        }
        return list;
    }

    /** minutes until the nearest running bus behind the stop reaches it; -1 when none is coming */
    static int etaMinutes(Stop stop) {
        double best = -1;
        for (Vehicle v : vehiclesOn(stop.routeId)) {
            if (v.direction == stop.direction && v.state != 2 && v.position <= stop.seqNo) {
                double minutes = (stop.seqNo - v.position) * pace;
                if (best < 0 || minutes < best) {
                    best = minutes;
                }
            }
        }
        return best < 0 ? -1 : (int) Math.ceil(best);
    }

    /** the stop a bus is at or has just left */
    static Stop stopOf(Vehicle v) {
        List<Stop> line = stopsOf(v.routeId, v.direction);
        return line.get(Math.min(line.size(), Math.max(1, (int) Math.floor(v.position))) - 1);
    }

    /** where a bus is, between the stops before and after it */
    static double[] positionOf(Vehicle v) {
        List<Stop> line = stopsOf(v.routeId, v.direction);
        Stop from = stopOf(v);
        Stop to = line.get(Math.min(line.size(), from.seqNo + 1) - 1);
        double t = v.position - Math.floor(v.position);
        return new double[] {from.latitude + (to.latitude - from.latitude) * t,
                from.longitude + (to.longitude - from.longitude) * t};
    }

    // ---- answers ----

    static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        synchronized (lock) {
            if (failingHosts.contains(host)) {
                send(exchange, 503, type, "unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (host.startsWith("api") && host.endsWith(".transit.example")) {
                body = transit(java.net.URLDecoder.decode(path, "UTF-8"));
            } else if (host.equals("app.transit.example") && path.startsWith("/reservation/")) {
                type = "application/json; charset=utf-8";
                body = reservation(exchange.getRequestMethod(), path.substring("/reservation/".length()),
                        new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } else if (host.equals("updates.example") && path.equals("/app.php")) {
                body = appVersion + "," + databaseVersion + "," + releaseDate;
            } else if (host.equals("updates.example") && path.startsWith("/android/")) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(Paths.get(DATABASE_FILE)));
                return;
            } else if (host.equals("www.traffic.taichung.gov.tw") && path.startsWith("/bus_price/")) {
                type = "text/html; charset=utf-8";
                body = fares(path.substring("/bus_price/".length()), query == null ? "" : query);
            } else {
                status = 404;
                body = "not found";
            }
        }
        if (body == null) {
            status = 404;
            body = "not found";
        }
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** GET /APP/APP,VERSION,TYPE,ARGS... : a status line, then one payload line */
    static String transit(String path) {
        String[] parts = path.substring(path.lastIndexOf('/') + 1).split(",");
        String payload;
        try {
            int type = Integer.parseInt(parts[2]);
            String[] args = Arrays.copyOfRange(parts, 3, parts.length);
            if (type == 1 || type == 2) {
                int region = Integer.parseInt(args[0]);
                Route r = route(region, args[1]);
                payload = r == null ? "ERROR_,no such route" : region == 10 ? grouped(r, type == 1) : flat(r, type == 1);
            } else if (type == 3) {
                payload = entries(args);
            } else if (type == 4) {
                payload = details(args);
            } else if (type == 5) {
                payload = bikeStations(Integer.parseInt(args[0]));
            } else {
                payload = "ERROR_,unknown request";
            }
        } catch (RuntimeException e) {
            payload = "ERROR_," + e;
        }
        return "OK_,1_,1_,1_,1\n" + payload + "\n";
    }

    /** an estimate as the client reads it: seconds for regions 0 and 1, minutes elsewhere */
    static int eta(Stop s) {
        int minutes = etaMinutes(s);
        return minutes >= 0 && (s.region == 0 || s.region == 1) ? minutes * 60 : minutes;
    }

    static String vehicleFields(Vehicle v, int direction) {
        double[] at = positionOf(v);
        return join("_,", v.plate, stopOf(v).stopId, direction, v.state, 30, 0, 0, 0, 0, at[0], at[1]);
    }

    static String flat(Route r, boolean full) {
        List<String> records = new ArrayList<String>();
        for (int direction = 0; direction < 2; direction++) {
            for (Stop s : stopsOf(r.id, direction)) {
                records.add(full
                        ? join("_,", s.stopId, direction, 0, s.name, eta(s), "", s.seqNo, s.latitude, s.longitude)
                        : join("_,", s.stopId, direction, eta(s)));
            }
        }
        List<String> buses = new ArrayList<String>();
        for (Vehicle v : vehiclesOn(r.id)) {
            if (v.state != 2) {
                buses.add(vehicleFields(v, v.direction));
            }
        }
        return String.join("_|", records) + (buses.isEmpty() ? "" : "_@" + String.join("_|", buses));
    }

    /** the grouped form of a highway route: one group a direction, estimates in seconds */
    static String grouped(Route r, boolean full) {
        List<String> groups = new ArrayList<String>();
        for (int direction = 0; direction < 2; direction++) {
            List<String> records = new ArrayList<String>();
            for (Stop s : stopsOf(r.id, direction)) {
                int minutes = etaMinutes(s);
                int seconds = minutes < 0 ? minutes : minutes * 60;
                records.add(full
                        ? join("_,", s.stopId, direction, 0, s.name, seconds, 0, 0, s.latitude, s.longitude)
                        : join("_,", s.stopId, direction, seconds));
            }
            List<String> buses = new ArrayList<String>();
            for (Vehicle v : vehiclesOn(r.id)) {
                if (v.direction == direction && v.state != 2) {
                    buses.add(vehicleFields(v, direction));
                }
            }
            String terminus = direction == 0 ? r.destination : r.departure;
            groups.add((r.id * 10 + direction) + "_@往 " + terminus + "_@" + String.join("_|", records)
                    + (buses.isEmpty() ? "" : "_@" + String.join("_|", buses)));
        }
        return String.join("_||", groups);
    }

    /** (region, route, direction, stop) quads: each stop's estimate, in request order */
    static String entries(String[] args) {
        List<String> records = new ArrayList<String>();
        for (int i = 0; i + 3 < args.length; i += 4) {
            int region = Integer.parseInt(args[i]);
            int routeId = Integer.parseInt(args[i + 1]);
            int stopId = Integer.parseInt(args[i + 3]);
            String record = "-99";
            for (Stop s : stops) {
                if (s.routeId == routeId && s.stopId == stopId) {
                    int minutes = etaMinutes(s);
                    record = region == 1 && minutes >= 0 ? Integer.toString(minutes * 60) : Integer.toString(minutes);
                }
            }
            records.add(record);
        }
        return String.join("_|", records);
    }

    /**
     * (region, plate) pairs: each bus's route, distance, speed, stop, direction, state at the stop
     * (0 arriving, 1 leaving, 2 out of service), operator, delay, bearing, position and region, in
     * request order; an unknown plate is -1
     */
    static String details(String[] args) {
        List<String> records = new ArrayList<String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            Vehicle v = vehicles.get(args[i + 1]);
            if (v == null) {
                records.add("-1");
                continue;
            }
            double[] at = positionOf(v);
            int arrival = v.state == 2 ? 2 : (v.position == Math.floor(v.position) ? 0 : 1);
            records.add(join("_,", v.routeId, 0, 30, stopOf(v).stopId, v.direction, arrival, v.operator, 0, 0, at[0], at[1], v.region));
        }
        return String.join("_|", records);
    }

    static String bikeStations(int city) {
        List<String> records = new ArrayList<String>();
        for (String[] f : stations) {
            if (Integer.parseInt(f[1]) == city || city == 0) {
                int docks = Integer.parseInt(f[7]);
                int bikes = Integer.parseInt(f[8]);
                records.add(join("_,", f[2], f[3], f[4], bikes, docks - bikes, f[9], f[5], f[6], docks));
            }
        }
        return records.isEmpty() ? "ERROR_,no stations" : String.join("_|", records);
    }

    static String join(String separator, Object... values) {
        StringBuilder b = new StringBuilder();
        for (Object v : values) {
            if (b.length() > 0) {
                b.append(separator);
            }
            b.append(v);
        }
        return b.toString();
    }

    // ---- reservation service ----

    static String reservation(String method, String action, String body) {
        if (action.startsWith("check-status/")) {
            List<String[]> list = reservations.get(action.substring("check-status/".length()));
            List<String> items = new ArrayList<String>();
            if (list != null) {
                for (String[] r : list) {
                    Vehicle v = vehicles.get(r[1]);
                    items.add(String.format(Locale.ENGLISH,
                            "{\"uuid\":\"%s\",\"plateNumb\":\"%s\",\"routeName\":\"%s\",\"stopName\":\"%s\",\"stopTTE\":%d}",
                            r[0], r[1], routeName(v), r[2], secondsTo(v, Integer.parseInt(r[3]))));
                }
            }
            return "{\"reserves\":[" + String.join(",", items) + "]}";
        } else if (action.startsWith("found-car/")) {
            Vehicle v = vehicles.get(action.substring("found-car/".length()));
            if (v == null || !v.reservable || v.state == 2) {
                return "{\"available\":false,\"raw\":\"car not reservable\"}";
            }
            List<String> directions = new ArrayList<String>();
            Route r = routeOf(v);
            for (int direction = 0; direction < 2; direction++) {
                List<String> list = new ArrayList<String>();
                for (Stop s : stopsOf(v.routeId, direction)) {
                    list.add(String.format(Locale.ENGLISH,
                            "{\"stopID\":%d,\"nameZh\":\"%s\",\"seqNo\":%d,\"direction\":%d,\"stopTTE\":%d}",
                            s.stopId, s.name, s.seqNo, direction, secondsTo(v, s.stopId)));
                }
                directions.add("{\"destination\":\"" + (direction == 0 ? r.destination : r.departure)
                        + "\",\"stops\":[" + String.join(",", list) + "]}");
            }
            return String.format(Locale.ENGLISH,
                    "{\"available\":true,\"carData\":{\"routeName\":\"%s\",\"plateNumb\":\"%s\",\"routeID\":%d,\"directions\":[%s]}}",
                    r.name, v.plate, v.routeId, String.join(",", directions));
        } else if (action.equals("reserve") && method.equals("POST")) {
            String device = jsonField(body, "deviceID");
            Vehicle v = vehicles.get(jsonField(body, "plateNumb"));
            int stopId = Integer.parseInt(jsonField(body, "stopID"));
            String refusal = null;
            if (v == null || !v.reservable) {
                refusal = "本車不提供預約服務";
            } else if (reservations.containsKey(device) && !reservations.get(device).isEmpty()) {
                refusal = "您已經有一筆預約";
            } else if (secondsTo(v, stopId) < 0) {
                refusal = "公車已經過此站";
            }
            if (refusal != null) {
                return "{\"reserved\":false,\"raw\":\"refused\",\"message\":\"" + refusal + "\"}";
            }
            List<String[]> list = new ArrayList<String[]>();
            list.add(new String[] {UUID.randomUUID().toString(), v.plate, jsonField(body, "stopName"), Integer.toString(stopId)});
            reservations.put(device, list);
            return "{\"reserved\":true}";
        } else if (action.startsWith("cancel/") && method.equals("DELETE")) {
            String uuid = action.substring("cancel/".length());
            for (List<String[]> list : reservations.values()) {
                for (String[] r : list) {
                    if (r[0].equals(uuid)) {
                        list.remove(r);
                        return "{\"cancelled\":true}";
                    }
                }
            }
            return "{\"cancelled\":false,\"raw\":\"no such reservation\",\"message\":\"找不到這筆預約\"}";
        }
        return null;
    }

    static Route routeOf(Vehicle v) {
        return route(v.region, Integer.toString(v.routeId));
    }

    static String routeName(Vehicle v) {
        return routeOf(v).name;
    }

    /** seconds until the bus reaches the stop of its route; -1 for a stop it has passed */
    static int secondsTo(Vehicle v, int stopId) {
        for (Stop s : stops) {
            if (s.routeId == v.routeId && s.stopId == stopId) {
                double stopsAway = s.direction == v.direction ? s.seqNo - v.position
                        : stopsOf(v.routeId, v.direction).size() - v.position + s.seqNo - 1;
                return stopsAway < 0 ? -1 : (int) Math.round(stopsAway * pace * 60);
            }
        }
        return -1;
    }

    /** a string or number field of the flat JSON object the app posts */
    static String jsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(\"([^\"]*)\"|([-0-9.]+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    // ---- Taichung fare pages ----

    static String fares(String page, String query) {
        String code = query.substring(query.lastIndexOf(query.startsWith("Parser=") ? ',' : '=') + 1);
        String name = priceCodes.get(code);
        Route r = name == null ? null : route(5, Integer.toString(routeIdByName(name)));
        if (r == null) {
            return null;
        }
        List<Stop> line = stopsOf(r.id, 0);
        if (page.startsWith("showBusprice")) {
            StringBuilder html = new StringBuilder("<html><body><form><select name=\"DEST\">");
            for (Stop s : line) {
                html.append("<option>").append(s.name).append("</option>");
            }
            return html.append("</select></form></body></html>").toString();
        }
        List<String> adult = new ArrayList<String>();
        List<String> half = new ArrayList<String>();
        for (int to = 1; to < line.size(); to++) {
            for (int from = 0; from < to; from++) {
                int fare = fareBase + fareStep * ((to - from - 1) / fareStops);
                adult.add(Integer.toString(fare));
                half.add(Integer.toString((fare + 1) / 2));
            }
        }
        return "var a=new Array(" + String.join(",", adult) + ");var h=new Array(" + String.join(",", half) + ");";
    }

    static int routeIdByName(String name) {
        for (Route r : routes) {
            if (r.region == 5 && r.name.equals(name)) {
                return r.id;
            }
        }
        return -1;
    }
}
