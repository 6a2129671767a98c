/*
 * Stand-in for the app's backend server (the host behind RestClient's base URL). It answers every
 * call of util.network.MyApiEndpointInterface from state kept in memory, starting from seed.json,
 * and serves a placeholder PNG for each image URL it names. Tests start it in-process; main starts
 * it on its own.
 */
package com.ixmenex.valetez.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * In-memory backend: users by device, their bookings and offline requests, long-term parking
 * requests and tracked locations. Every call but config and login needs the login's token in the
 * Authorization header.
 */
public class BackendServer {

    private static final String API = "/api/v3/";
    private static final double NEARBY_KM = 10;
    private static final String[] TIME_KEYS = {"requested_at", "picked_at", "dropped_at"};

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final JsonObject seed;
    private final byte[] placeholderPng;
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final List<JsonObject> longTermRequests = new ArrayList<>();
    private final List<JsonObject> trackedLocations = new ArrayList<>();
    private String appVersion;
    private User lastUser;
    private int nextId = 1001;

    /**
     * One logged-in device; bookings holds its bookings and offline requests by id, claimedTickets
     * the offline tickets it has verified.
     */
    private static class User {
        String id, deviceId, token, pushToken;
        final Map<String, JsonObject> bookings = new LinkedHashMap<>();
        final Set<String> claimedTickets = new HashSet<>();
    }

    /** A reply other than 200, with its message. */
    private static class HttpError extends RuntimeException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private BackendServer(int port) throws IOException {
        seed = loadSeed();
        appVersion = seed.get("app_version").getAsString();
        placeholderPng = solidPng();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext(API, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        http.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith(".png")) {
                    send(exchange, 200, "image/png", placeholderPng);
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    /** Binds 127.0.0.1 on the port (0 for a free one) and starts serving. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    /** Starts the server on the port given (default 8080) and prints its base URL. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    /** The base URL the app's Retrofit client takes, e.g. http://127.0.0.1:PORT/api/v3/. */
    public String baseUrl() {
        return root() + "api/v3/";
    }

    public void stop() {
        http.stop(0);
    }

    // ---- State for tests (bookings and offline requests are those of the device that logged in last)

    /** The booking or offline request with this id, as stored (ratings are on its legs). */
    public synchronized JsonObject booking(String id) {
        return lastUser == null ? null : lastUser.bookings.get(id);
    }

    /** Offline requests filed by verifyOfflineBooking (state not_verified, or cancelled). */
    public synchronized List<JsonObject> offlineRequests() {
        List<JsonObject> list = new ArrayList<>();
        if (lastUser != null) {
            for (JsonObject booking : lastUser.bookings.values()) {
                if (booking.has("offline")) {
                    list.add(booking);
                }
            }
        }
        return list;
    }

    public synchronized List<JsonObject> longTermRequests() {
        return new ArrayList<>(longTermRequests);
    }

    public synchronized List<JsonObject> trackedLocations() {
        return new ArrayList<>(trackedLocations);
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** Logs the device in, as the login call does, and returns its token. */
    public synchronized String tokenFor(String deviceId) {
        return login(deviceId, null).token;
    }

    // ---- HTTP

    private void handleApi(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject reply;
        try {
            String call = exchange.getRequestURI().getPath().substring(API.length());
            String token = exchange.getRequestHeaders().getFirst("Authorization");
            JsonObject body = readBody(exchange);
            synchronized (this) {
                reply = answer(call, token, body).deepCopy();
            }
        } catch (HttpError e) {
            code = e.code;
            reply = message(false, e.getMessage());
        } catch (RuntimeException e) {
            code = 400;
            reply = message(false, "Bad request: " + e);
        }
        byte[] bytes = gson.toJson(absoluteImages(reply)).getBytes(StandardCharsets.UTF_8);
        send(exchange, code, "application/json; charset=utf-8", bytes);
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        JsonObject body = gson.fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String root() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Turns relative img_url / image values ("images/x.png") into URLs on this server. */
    private JsonElement absoluteImages(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                absoluteImages(item);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : new ArrayList<>(object.keySet())) {
                JsonElement value = object.get(key);
                if ((key.equals("img_url") || key.equals("image")) && value.isJsonPrimitive()
                        && !value.getAsString().startsWith("http")) {
                    object.addProperty(key, root() + value.getAsString());
                } else {
                    absoluteImages(value);
                }
            }
        }
        return element;
    }

    // ---- Calls

    /** The reply to one call; runs under the server's lock. */
    private JsonObject answer(String call, String token, JsonObject body) {
        if (call.equals("config")) {
            JsonObject config = new JsonObject();
            config.addProperty("config_id", "1");
            config.addProperty("app_version", appVersion);
            config.addProperty("accepted", "1");
            config.add("cancellation_reasons", seed.get("cancellation_reasons"));
            return data(config);
        }
        if (call.equals("login")) {
            User user = login(text(body, "device_id"), body.has("push_token") ? body.get("push_token").getAsString() : null);
            JsonObject details = new JsonObject();
            details.addProperty("auth_token", user.token);
            details.addProperty("user_id", user.id);
            details.addProperty("referrer_code", "REF" + user.id);
            JsonObject reply = data(details);
            reply.addProperty("status", "success");
            return reply;
        }
        User user = token == null ? null : usersByToken.get(token);
        if (user == null) {
            throw new HttpError(401, "Unauthorized");
        }
        switch (call) {
            case "nearby_valets":
                return nearbyValets(body);
            case "bookings":
                return bookingsList(user);
            case "book_valet":
                return bookValet(user, body);
            case "booking": {
                JsonArray list = new JsonArray();
                list.add(bookingOf(user, text(body, "id")));
                return data(list);
            }
            case "cancel_pickup":
                return cancelPickup(user, body);
            case "cancel_offline_booking":
                offlineRequestOf(user, text(body, "id")).addProperty("state", "cancelled");
                return message(true, "Your request has been cancelled");
            case "offline_booking_details": {
                JsonObject request = offlineRequestOf(user, text(body, "request_id"));
                JsonObject reply = new JsonObject();
                reply.addProperty("request_id", request.get("id").getAsString());
                reply.addProperty("vehicle_no", request.get("vehicle_number").getAsString());
                reply.addProperty("phone", request.get("phone").getAsString());
                return reply;
            }
            case "update_offline_booking": {
                JsonObject request = offlineRequestOf(user, text(body, "request_id"));
                if (!request.get("state").getAsString().equals("not_verified")) {
                    throw new HttpError(400, "Request is closed");
                }
                request.addProperty("vehicle_number", text(body, "vehicle_no"));
                request.addProperty("phone", text(body, "phone"));
                return message(true, "Your request has been updated");
            }
            case "verify_offline_booking":
                return verifyOfflineBooking(user, body);
            case "payable_amount": {
                JsonObject reply = new JsonObject();
                reply.addProperty("payable", String.valueOf(payable(bookingOf(user, text(body, "id")), now())));
                return reply;
            }
            case "rate_valet":
                return rateValet(user, body);
            case "request_return":
                return requestReturn(user, body);
            case "return_locations":
                return returnLocations(user, body);
            case "long_term_parking_request": {
                JsonObject request = body.deepCopy();
                request.addProperty("user_id", user.id);
                longTermRequests.add(request);
                return message(true, "We have received your request");
            }
            case "form_data":
                return data(seed.get("form_data"));
            case "valet_near_partner":
                return valetNearPartner(body);
            case "rate_list": {
                JsonObject reply = new JsonObject();
                reply.add("rate_list", location(text(body, "vsl_id")).get("rate_list"));
                return reply;
            }
            case "valet_location_info":
                return valetLocationInfo(body);
            case "partners_nearby":
                return partnersNearBy(body);
            case "track_user_location": {
                JsonObject fix = new JsonObject();
                fix.addProperty("user_id", user.id);
                fix.addProperty("lat", Double.parseDouble(text(body, "lat")));
                fix.addProperty("long", Double.parseDouble(text(body, "long")));
                trackedLocations.add(fix);
                return message(true, "Location saved");
            }
            default:
                throw new HttpError(404, "Unknown call " + call);
        }
    }

    /** Same device, same user; a new user gets a copy of the seed bookings. */
    private User login(String deviceId, String pushToken) {
        User user = usersByDevice.get(deviceId);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(usersByDevice.size() + 1);
            user.deviceId = deviceId;
            user.token = UUID.randomUUID().toString().replace("-", "");
            long now = now();
            for (JsonElement template : seed.getAsJsonArray("bookings")) {
                JsonObject booking = newBooking(template.getAsJsonObject(), now);
                user.bookings.put(booking.get("id").getAsString(), booking);
            }
            usersByDevice.put(deviceId, user);
            usersByToken.put(user.token, user);
        }
        if (pushToken != null) {
            user.pushToken = pushToken;
        }
        lastUser = user;
        return user;
    }

    private JsonObject nearbyValets(JsonObject body) {
        double lat = Double.parseDouble(text(body, "lat"));
        double lng = Double.parseDouble(text(body, "long"));
        JsonArray valets = new JsonArray();
        for (JsonObject location : near(seed.getAsJsonArray("locations"), lat, lng)) {
            JsonObject valet = new JsonObject();
            valet.addProperty("vsl_id", location.get("id").getAsInt());
            valet.addProperty("vsl_name", location.get("name").getAsString());
            valet.addProperty("lat", location.get("lat").getAsString());
            valet.addProperty("long", location.get("long").getAsString());
            copy(location, valet, "book_before", "opening_time", "closing_time", "img_url", "distance");
            valets.add(valet);
        }
        JsonObject result = new JsonObject();
        result.add("valets", valets);
        result.add("service_areas", seed.get("service_areas"));
        return data(result);
    }

    private JsonObject bookingsList(User user) {
        List<JsonObject> list = new ArrayList<>();
        // Offline requests are not bookings: the list's screens have no place for them.
        for (JsonObject booking : user.bookings.values()) {
            if (!booking.has("offline")) {
                list.add(booking);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(requestedAt(b), requestedAt(a));
            }
        });
        JsonArray array = new JsonArray();
        for (JsonObject booking : list) {
            array.add(booking);
        }
        return data(array);
    }

    private JsonObject bookValet(User user, JsonObject body) {
        long pickupTime = epochSeconds(text(body, "pickup_time"));
        JsonObject template = new JsonObject();
        template.addProperty("state", "pickup_request_pending");
        template.addProperty("vehicle_number", text(body, "vehicle_no"));
        template.addProperty("phone", text(body, "phone"));
        JsonObject pickup = new JsonObject();
        pickup.addProperty("vsl_id", location(text(body, "vsl_id")).get("id").getAsInt());
        template.add("pickup", pickup);
        JsonObject booking = newBooking(template, now());
        booking.getAsJsonObject("pickup").addProperty("requested_at", String.valueOf(pickupTime));
        String id = booking.get("id").getAsString();
        user.bookings.put(id, booking);
        JsonObject result = new JsonObject();
        result.addProperty("booking_id", id);
        result.addProperty("state", "pickup_request_pending");
        return data(result);
    }

    private JsonObject cancelPickup(User user, JsonObject body) {
        JsonObject booking = bookingOf(user, text(body, "id"));
        String state = booking.get("state").getAsString();
        if (!state.equals("pickup_request_pending") && !state.equals("pickup_pending")) {
            throw new HttpError(400, "Booking can no longer be cancelled");
        }
        setState(booking, "refund_pending");
        booking.addProperty("cancelled", "1");
        booking.addProperty("cr_id", text(body, "cr_id"));
        return message(true, "Your booking has been cancelled");
    }

    private JsonObject verifyOfflineBooking(User user, JsonObject body) {
        String vehicleNo = text(body, "vehicle_no").trim();
        String phone = text(body, "phone").trim();
        for (JsonElement element : seed.getAsJsonArray("offline_tickets")) {
            JsonObject ticket = element.getAsJsonObject();
            String bookingId = ticket.get("booking_id").getAsString();
            if (ticket.get("vehicle_no").getAsString().equalsIgnoreCase(vehicleNo)
                    && ticket.get("phone").getAsString().equals(phone) && user.claimedTickets.add(bookingId)) {
                JsonObject template = ticket.getAsJsonObject("booking").deepCopy();
                template.addProperty("id", bookingId);
                template.addProperty("vehicle_number", ticket.get("vehicle_no").getAsString());
                template.addProperty("phone", phone);
                user.bookings.put(bookingId, newBooking(template, now()));
                JsonObject reply = message(true, "Your booking has been verified");
                reply.addProperty("booking_id", bookingId);
                return reply;
            }
        }
        JsonObject template = new JsonObject();
        template.addProperty("state", "not_verified");
        template.addProperty("offline", "1");
        template.addProperty("vehicle_number", vehicleNo);
        template.addProperty("phone", phone);
        template.add("pickup", new JsonObject());
        JsonObject request = newBooking(template, now());
        request.getAsJsonObject("pickup").addProperty("requested_at", String.valueOf(now()));
        if (body.has("config_id")) {
            request.addProperty("config_id", body.get("config_id").getAsString());
        }
        user.bookings.put(request.get("id").getAsString(), request);
        JsonObject reply = message(false, "We could not find this booking yet. We will verify it and let you know.");
        reply.addProperty("request_id", request.get("id").getAsString());
        return reply;
    }

    private JsonObject rateValet(User user, JsonObject body) {
        String legId = text(body, "id");
        int rating = Integer.parseInt(text(body, "rating"));
        for (JsonObject booking : user.bookings.values()) {
            for (String legKey : new String[]{"pickup", "return"}) {
                JsonObject leg = booking.getAsJsonObject(legKey);
                if (leg != null && leg.has("id") && leg.get("id").getAsString().equals(legId)) {
                    leg.addProperty("rating", String.valueOf(rating));
                    return message(true, "Thank you for rating");
                }
            }
        }
        throw new HttpError(404, "No such valet interaction");
    }

    private JsonObject requestReturn(User user, JsonObject body) {
        JsonObject booking = bookingOf(user, text(body, "id"));
        if (!booking.get("state").getAsString().equals("pickup_complete")) {
            throw new HttpError(400, "Vehicle is not parked");
        }
        String vslId = body.has("vsl_id") ? body.get("vsl_id").getAsString() : "-1";
        if (vslId.equals("-1")) {
            vslId = booking.getAsJsonObject("pickup").get("vsl_id").getAsString();
        }
        String id = booking.get("id").getAsString();
        long returnTime = epochSeconds(text(body, "return_time"));
        JsonObject leg = newLeg("r" + id, location(vslId));
        leg.addProperty("requested_at", String.valueOf(returnTime));
        booking.add("return", leg);
        booking.addProperty("payable", payable(booking, returnTime));
        setState(booking, "return_request_pending");
        JsonObject result = new JsonObject();
        result.addProperty("state", "return_request_pending");
        result.addProperty("booking_id", id);
        return data(result);
    }

    private JsonObject returnLocations(User user, JsonObject body) {
        JsonObject pickup = location(bookingOf(user, text(body, "id")).getAsJsonObject("pickup").get("vsl_id").getAsString());
        JsonObject pickupLocation = new JsonObject();
        pickupLocation.addProperty("id", pickup.get("id").getAsString());
        copy(pickup, pickupLocation, "name", "lat", "long", "opening_time", "closing_time");
        JsonArray returnLocations = new JsonArray();
        for (JsonObject location : near(seed.getAsJsonArray("locations"),
                pickup.get("lat").getAsDouble(), pickup.get("long").getAsDouble())) {
            if (location.get("id").getAsInt() != pickup.get("id").getAsInt()) {
                returnLocations.add(valetNearPartnerOf(location));
            }
        }
        JsonObject result = new JsonObject();
        result.add("pickup_location", pickupLocation);
        result.add("return_locations", returnLocations);
        return data(result);
    }

    private JsonObject valetNearPartner(JsonObject body) {
        String partnerId = text(body, "id");
        for (JsonElement element : seed.getAsJsonArray("partners")) {
            JsonObject partner = element.getAsJsonObject();
            if (partner.get("id").getAsString().equals(partnerId)) {
                JsonArray list = new JsonArray();
                for (JsonElement vslId : partner.getAsJsonArray("valet_locations")) {
                    list.add(valetNearPartnerOf(location(vslId.getAsString())));
                }
                return data(list);
            }
        }
        throw new HttpError(404, "No such partner");
    }

    private JsonObject valetLocationInfo(JsonObject body) {
        JsonObject location = location(text(body, "id"));
        JsonObject rate = new JsonObject();
        copy(location, rate, "per_hour_rate", "free_today", "free_today_short_desc");
        JsonObject info = new JsonObject();
        copy(location, info, "name", "address", "img_url", "message", "message_header");
        JsonObject result = new JsonObject();
        result.add("rate", rate);
        result.add("location", info);
        return data(result);
    }

    private JsonObject partnersNearBy(JsonObject body) {
        JsonArray partners = new JsonArray();
        for (JsonObject partner : near(seed.getAsJsonArray("partners"),
                Double.parseDouble(text(body, "lat")), Double.parseDouble(text(body, "long")))) {
            partner.remove("valet_locations");
            partners.add(partner);
        }
        JsonObject result = new JsonObject();
        result.add("partners", partners);
        return data(result);
    }

    // ---- Bookings

    /** A booking from a seed-style template: times in minutes from now, legs placed by vsl_id. */
    private JsonObject newBooking(JsonObject template, long now) {
        String id = template.has("id") ? template.get("id").getAsString() : String.valueOf(nextId++);
        JsonObject booking = new JsonObject();
        booking.addProperty("id", id);
        setState(booking, template.get("state").getAsString());
        booking.addProperty("first_name", seed.get("user_first_name").getAsString());
        copy(template, booking, "vehicle_number", "phone", "offline", "cr_id");
        for (String flag : new String[]{"cancelled", "rejected", "no_show"}) {
            booking.addProperty(flag, template.has(flag) ? template.get(flag).getAsString() : "0");
        }
        booking.addProperty("payable", template.has("payable") ? template.get("payable").getAsInt() : 0);
        booking.add("pickup", legFrom(template.getAsJsonObject("pickup"), "p" + id, now));
        if (template.has("return")) {
            booking.add("return", legFrom(template.getAsJsonObject("return"), "r" + id, now));
        }
        return booking;
    }

    private JsonObject legFrom(JsonObject template, String legId, long now) {
        JsonObject leg = newLeg(legId, template.has("vsl_id") ? location(template.get("vsl_id").getAsString()) : null);
        for (String key : TIME_KEYS) {
            if (template.has(key)) {
                leg.addProperty(key, String.valueOf(now + template.get(key).getAsLong() * 60));
            }
        }
        if (template.has("valet")) {
            leg.add("valet", seed.getAsJsonArray("valets").get(template.get("valet").getAsInt()).deepCopy());
        }
        copy(template, leg, "rating");
        return leg;
    }

    /** A pickup or return leg at the location (none for an offline request), no valet yet. */
    private static JsonObject newLeg(String legId, JsonObject location) {
        JsonObject leg = new JsonObject();
        leg.addProperty("id", legId);
        if (location == null) {
            leg.addProperty("location_name", "Offline booking");
        } else {
            leg.addProperty("location_name", location.get("name").getAsString());
            leg.addProperty("vsl_id", location.get("id").getAsInt());
            copy(location, leg, "lat", "long", "book_before", "cancel_before", "free_today");
        }
        leg.add("valet", new JsonObject());
        return leg;
    }

    private static void setState(JsonObject booking, String state) {
        booking.addProperty("state", state);
        String text = state.replace('_', ' ');
        booking.addProperty("booking_state_text", Character.toUpperCase(text.charAt(0)) + text.substring(1));
    }

    /** Per-hour rate times whole hours from pick-up (or requested pick-up) to end, at least 1; 0 when free. */
    private int payable(JsonObject booking, long endSeconds) {
        JsonObject pickup = booking.getAsJsonObject("pickup");
        if (!pickup.has("vsl_id") || pickup.get("free_today").getAsString().equals("1")) {
            return 0;
        }
        long start = Long.parseLong((pickup.has("picked_at") ? pickup.get("picked_at") : pickup.get("requested_at")).getAsString());
        long hours = Math.max(1, (endSeconds - start + 3599) / 3600);
        return (int) (hours * Integer.parseInt(location(pickup.get("vsl_id").getAsString()).get("per_hour_rate").getAsString()));
    }

    private static long requestedAt(JsonObject booking) {
        JsonObject pickup = booking.getAsJsonObject("pickup");
        return pickup.has("requested_at") ? Long.parseLong(pickup.get("requested_at").getAsString()) : 0;
    }

    private static JsonObject bookingOf(User user, String id) {
        JsonObject booking = user.bookings.get(id);
        if (booking == null) {
            throw new HttpError(404, "No such booking");
        }
        return booking;
    }

    private static JsonObject offlineRequestOf(User user, String id) {
        JsonObject request = user.bookings.get(id);
        if (request == null || !request.has("offline")) {
            throw new HttpError(404, "No such request");
        }
        return request;
    }

    // ---- Places

    private JsonObject location(String id) {
        for (JsonElement element : seed.getAsJsonArray("locations")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        throw new HttpError(404, "No such valet location");
    }

    private static JsonObject valetNearPartnerOf(JsonObject location) {
        JsonObject valet = new JsonObject();
        valet.addProperty("id", location.get("id").getAsString());
        copy(location, valet, "name", "lat", "long", "has_partner", "per_hour_rate", "book_before",
                "opening_time", "closing_time", "free_today", "free_today_short_desc");
        return valet;
    }

    /** Copies of the places within NEARBY_KM of the point, nearest first, each with its distance in km. */
    private static List<JsonObject> near(JsonArray places, double lat, double lng) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject().deepCopy();
            double km = distanceKm(lat, lng, place.get("lat").getAsDouble(), place.get("long").getAsDouble());
            if (km <= NEARBY_KM) {
                place.addProperty("distance", Math.round(km * 100) / 100.0);
                list.add(place);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
            }
        });
        return list;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- Helpers

    private static String text(JsonObject body, String key) {
        if (!body.has(key) || body.get(key).isJsonNull()) {
            throw new HttpError(400, "Missing " + key);
        }
        return body.get(key).getAsString();
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
    }

    private static JsonObject data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private static JsonObject message(boolean status, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "yyyy-MM-dd HH:mm:ss" in this machine's time zone, as the app writes it, to epoch seconds. */
    private static long epochSeconds(String dateTime) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime() / 1000;
        } catch (ParseException e) {
            throw new HttpError(400, "Bad time " + dateTime);
        }
    }

    /** seed.json from the class path root, else from stubs/backend/ under the working directory. */
    private JsonObject loadSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/seed.json");
        if (in == null) {
            in = new FileInputStream("stubs/backend/seed.json");
        }
        try {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        } finally {
            in.close();
        }
    }

    private static byte[] solidPng() throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, new Color(120, 144, 156).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
