// Stand-in server for what the app reaches over the network and can't be had here: the Taldaro
// backend (Proxy's base url), MapQuest directions and Google's geocoder and static maps. It runs
// in-process on loopback for the start and the tests and does the work: it keeps the trips it is
// sent and answers each location with the trips bundle, predictions and last eyewitness report
// computed from them; travel times come from the great-circle distance and a speed per route
// type; addresses are looked up in a small gazetteer. Seed data: taldaro-seed.json,
// taldaro-gazetteer.json.
package com.taldaro.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class TaldaroServer {

    /** Metres per second for each MapQuest route type the app asks for. */
    private static final Map<String, Double> SPEEDS = new HashMap<String, Double>();

    static {
        SPEEDS.put("fastest", 50 / 3.6);
        SPEEDS.put("pedestrian", 5 / 3.6);
    }

    private final Gson gson = new Gson();
    private final ServerSocket socket;
    private final Map<String, JsonObject> locations = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> trips = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> reports = new HashMap<String, JsonObject>();
    private JsonArray gazetteer;
    private int nextTripId;
    private boolean down;

    public TaldaroServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        reset();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "taldaro-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base address to give the app as the taldaro.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /** While down, every call is answered 503, as by a server that is out of service. */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /** The trips the server holds, by id. */
    public synchronized Map<String, JsonObject> trips() {
        return new LinkedHashMap<String, JsonObject>(trips);
    }

    /** Back to the seed data: the seeded locations and trips, no reports. */
    public synchronized void reset() {
        down = false;
        JsonObject seed = readJson("/taldaro-seed.json").getAsJsonObject();
        gazetteer = readJson("/taldaro-gazetteer.json").getAsJsonArray();
        locations.clear();
        trips.clear();
        reports.clear();
        nextTripId = 1;
        for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("locations").entrySet()) {
            locations.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement element : seed.getAsJsonArray("trips")) {
            JsonObject trip = element.getAsJsonObject().deepCopy();
            // Seeded arrival times are minutes from now, so the data stays current.
            trip.addProperty("arrivalTime", now + trip.remove("minutesFromNow").getAsLong() * 60);
            storeTrip(trip);
        }
    }

    private String storeTrip(JsonObject trip) {
        String id = Integer.toString(nextTripId++);
        trip.addProperty("id", id);
        trips.put(id, trip);
        return id;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            // Only Content-Length sizes the body, so a chunked request body, which HTTP/1.1
            // servers must accept, is not decoded and is left unread.
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int n = in.read(body, read, length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            Response response = handle(requestLine[0], path, query, new String(body, StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + response.status + " X\r\nContent-Type: " + response.type
                    + "\r\nContent-Length: " + response.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(response.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized Response handle(String method, String path, Map<String, String> query, String body) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/");
        if (down) {
            return new Response(503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/directions/v2/route")) {
            return directions(query);
        } else if (path.startsWith("/maps/api/geocode/json")) {
            return geocode(query.get("address"));
        } else if (path.startsWith("/maps/api/staticmap")) {
            // Every static map request gets the same PNG, whatever its centre, zoom, size or
            // markers, while Google's Static Maps API draws the map that was asked for.
            return new Response(200, "image/png", readBytes("/staticmap.png"));
        } else if (parts.length >= 2 && parts[1].equals("locations")) {
            if (parts.length == 2) {
                JsonObject all = new JsonObject();
                for (String id : locations.keySet()) {
                    all.add(id, location(id));
                }
                return json(all);
            }
            if (!locations.containsKey(parts[2])) {
                return notFound();
            }
            if (method.equals("PUT")) {
                JsonObject report = JsonParser.parseString(body).getAsJsonObject();
                report.addProperty("updated", System.currentTimeMillis() / 1000);
                reports.put(parts[2], report);
            }
            return json(location(parts[2]));
        } else if (parts.length >= 2 && parts[1].equals("trips")) {
            JsonObject result = new JsonObject();
            if (parts.length == 2 && method.equals("POST")) {
                result.addProperty("id", storeTrip(JsonParser.parseString(body).getAsJsonObject()));
                return json(result);
            }
            if (parts.length != 3 || !trips.containsKey(parts[2])) {
                return notFound();
            }
            if (method.equals("PUT")) {
                JsonObject trip = JsonParser.parseString(body).getAsJsonObject();
                trip.addProperty("id", parts[2]);
                trips.put(parts[2], trip);
            } else if (method.equals("DELETE")) {
                trips.remove(parts[2]);
            }
            result.addProperty("id", parts[2]);
            return json(result);
        }
        return notFound();
    }

    /** A location with its trips bundle, predictions and last report, worked out from the trips. */
    private JsonObject location(String id) {
        JsonObject location = locations.get(id).deepCopy();
        JsonObject bundle = new JsonObject();
        JsonObject predictions = new JsonObject();
        for (String type : new String[] {"driver", "passenger"}) {
            JsonArray enRoute = new JsonArray();
            JsonArray arrived = new JsonArray();
            JsonArray predicted = new JsonArray();
            for (JsonObject trip : trips.values()) {
                if (id.equals(string(trip, "location")) && type.equals(string(trip, "type"))) {
                    JsonElement time = trip.get("arrivalTime");
                    if (flag(trip, "prediction")) {
                        predicted.add(time);
                    } else if (flag(trip, "arrived")) {
                        arrived.add(time);
                    } else {
                        enRoute.add(time);
                    }
                }
            }
            JsonObject set = new JsonObject();
            set.add("en_route", enRoute);
            set.add("arrived", arrived);
            bundle.add(type + "s", set);
            predictions.add(type + "s", predicted);
        }
        location.add("trips", bundle);
        location.add("predictions", predictions);
        JsonObject report = reports.get(id);
        if (report == null) {
            report = new JsonObject();
            report.addProperty("drivers", 0);
            report.addProperty("passengers", 0);
            report.addProperty("updated", 0);
        }
        location.add("reported", report);
        return location;
    }

    private Response directions(Map<String, String> query) {
        // Only fastest and pedestrian are known, so other MapQuest route types such as shortest or
        // bicycle get statuscode 400 here.
        Double speed = SPEEDS.get(query.get("routeType"));
        String[] from = String.valueOf(query.get("from")).split(",");
        String[] to = String.valueOf(query.get("to")).split(",");
        if (speed == null || from.length != 2 || to.length != 2) {
            JsonObject info = new JsonObject();
            info.addProperty("statuscode", 400);
            JsonObject result = new JsonObject();
            result.add("info", info);
            return json(result);
        }
        // Distance is the straight great-circle line and time is that distance over a fixed speed,
        // where MapQuest follows the road network; realTime is in seconds and distance in miles.
        double metres = distance(Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                Double.parseDouble(to[0]), Double.parseDouble(to[1]));
        JsonObject route = new JsonObject();
        route.addProperty("realTime", Math.round(metres / speed));
        route.addProperty("distance", metres / 1609.344);
        // A success carries no info object here, while MapQuest also sends info with statuscode 0.
        JsonObject result = new JsonObject();
        result.add("route", route);
        return json(result);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The first gazetteer entry holding every word of the address. */
    private Response geocode(String address) {
        // At most one result with only formatted_address and geometry.location, and a missing
        // address gives ZERO_RESULTS; Google's geocoder can return several results with more
        // fields and answers INVALID_REQUEST when the address is missing.
        JsonArray results = new JsonArray();
        String[] words = address == null ? new String[0] : address.toLowerCase(Locale.ROOT).split("[\\s,]+");
        for (JsonElement element : gazetteer) {
            JsonObject place = element.getAsJsonObject();
            String formatted = string(place, "formatted_address").toLowerCase(Locale.ROOT);
            boolean matches = words.length > 0;
            for (String word : words) {
                matches &= formatted.contains(word);
            }
            if (matches) {
                JsonObject point = new JsonObject();
                point.add("lat", place.get("lat"));
                point.add("lng", place.get("lng"));
                JsonObject geometry = new JsonObject();
                geometry.add("location", point);
                JsonObject result = new JsonObject();
                result.add("formatted_address", place.get("formatted_address"));
                result.add("geometry", geometry);
                results.add(result);
                break;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        answer.add("results", results);
        return json(answer);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private Response json(JsonElement element) {
        return new Response(200, "application/json", gson.toJson(element).getBytes(StandardCharsets.UTF_8));
    }

    private Response notFound() {
        return new Response(404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static JsonElement readJson(String resource) {
        return JsonParser.parseReader(new BufferedReader(new InputStreamReader(
                TaldaroServer.class.getResourceAsStream(resource), StandardCharsets.UTF_8)));
    }

    private static byte[] readBytes(String resource) {
        try (InputStream in = TaldaroServer.class.getResourceAsStream(resource)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public JsonObject toJson() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
