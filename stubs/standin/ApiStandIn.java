package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's REST API (what RestClient's PREFIX names), which can't be had here. It
 * serves the users and buildings of one JSON data file with the JDK's HTTP server on a free port of
 * 127.0.0.1, under /api/v1/; point the SDK at url() with the system property
 * "es.zaltaren.sdk.v1.api". In the data, "{api}" stands for this server's root and "{positioning}"
 * for the positioning server's URL. Sessions, phone mappings and event occurrences are kept in
 * memory; calibration uploads are written into a folder.
 */
public final class ApiStandIn {

    private static final String[] BUILDING_PARTS = {"floors", "indoor_pois", "outdoor_pois", "events", "paths"};

    private final HttpServer server;
    private final Path folder;
    private final Path uploadFolder;
    private final JSONArray users;
    private final JSONArray buildings;
    /** auth_token to email */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** occurrence id to {event_id, clicked_at, conversion_at} */
    public final Map<Integer, JSONObject> occurrences = new ConcurrentHashMap<>();
    public final List<JSONObject> phoneMappings = new CopyOnWriteArrayList<>();
    /** The floor id of each bulk upload, in turn, once its files are written. */
    public final List<Integer> uploadFloors = new CopyOnWriteArrayList<>();

    /**
     * @param dataFile the JSON data; map images are served from its folder
     * @param uploadFolder where bulk uploads are written
     * @param positioningUrl what "{positioning}" stands for in the data
     */
    public ApiStandIn(Path dataFile, Path uploadFolder, String positioningUrl) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        folder = dataFile.toAbsolutePath().getParent();
        this.uploadFolder = uploadFolder;
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)
                .replace("{api}", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .replace("{positioning}", positioningUrl);
        JSONObject data = new JSONObject(text);
        users = data.getJSONArray("users");
        buildings = data.getJSONArray("buildings");
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for RestClient's setting: the API root, with its trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m;
            Object answer = null;
            if (path.startsWith("/maps/")) {
                answer = Files.readAllBytes(folder.resolve(Paths.get(path.substring(6)).getFileName().toString()));
            } else if (path.equals("/api/v1/sign_in") && method.equals("POST")) {
                answer = signIn(form(request));
                status = answer == null ? 401 : 200;
            } else if (path.equals("/api/v1/sign_out") && method.equals("POST")) {
                sessions.remove(String.valueOf(exchange.getRequestHeaders().getFirst("X-API-TOKEN")));
                answer = new JSONObject();
            } else if (!authorised(exchange)) {
                status = 401;
            } else if (path.equals("/api/v1/projects")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < buildings.length(); i++) {
                    JSONObject summary = new JSONObject(buildings.getJSONObject(i).toString());
                    for (String part : BUILDING_PARTS) {
                        summary.remove(part);
                    }
                    list.put(summary);
                }
                answer = list;
            } else if ((m = match("/api/v1/projects/(\\d+)(/[a-z_]+)?", path)) != null) {
                JSONObject building = find(buildings, "id", Integer.parseInt(m.group(1)));
                String part = m.group(2) == null ? null : m.group(2).substring(1)
                        .replace("points_of_interest", "indoor_pois").replace("exterior_pois", "outdoor_pois");
                answer = building == null ? null : part == null ? building : building.opt(part);
            } else if (path.equals("/api/v1/mac_address_mappings") && method.equals("POST")) {
                phoneMappings.add(new JSONObject(request).getJSONObject("mac_address_mapping"));
                answer = new JSONObject();
            } else if ((m = match("/api/v1/events/(\\d+)/occurrences", path)) != null && method.equals("POST")) {
                answer = newOccurrence(Integer.parseInt(m.group(1)), new JSONObject(request).getJSONObject("occurrence"));
            } else if ((m = match("/api/v1/occurrences/(\\d+)/(click|conversion)", path)) != null && method.equals("PUT")) {
                JSONObject occurrence = occurrences.get(Integer.parseInt(m.group(1)));
                if (occurrence != null) {
                    String key = m.group(2).equals("click") ? "clicked_at" : "conversion_at";
                    occurrence.put(key, new JSONObject(request).getJSONObject("occurrence").getString(key));
                    answer = occurrence;
                }
            } else if ((m = match("/api/v1/floors/(\\d+)/calibrations/bulk_upload", path)) != null && method.equals("POST")) {
                answer = storeUpload(Integer.parseInt(m.group(1)), new JSONObject(request));
            }
            if (status == 200 && answer == null) {
                status = 404;
            }
            body = answer instanceof byte[] ? (byte[]) answer
                    : String.valueOf(answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(value).equals(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The user's email and a new auth token, or null (401) for unknown credentials. */
    private JSONObject signIn(Map<String, String> fields) throws JSONException {
        JSONObject user = find(users, "email", fields.get("email"));
        if (user == null || !user.getString("password").equals(fields.get("password"))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user.getString("email"));
        return new JSONObject().put("user", new JSONObject().put("email", user.getString("email")).put("auth_token", token));
    }

    /** A signed-in email and its token, or an email and its user's API key. */
    private boolean authorised(HttpExchange exchange) throws JSONException {
        String email = exchange.getRequestHeaders().getFirst("X-API-EMAIL");
        String token = exchange.getRequestHeaders().getFirst("X-API-TOKEN");
        JSONObject user = find(users, "email", email);
        return email != null && (email.equals(sessions.get(String.valueOf(token)))
                || user != null && user.getString("api_key").equals(exchange.getRequestHeaders().getFirst("X-API-KEY")));
    }

    private JSONObject newOccurrence(int eventId, JSONObject occurrence) throws JSONException {
        for (int i = 0; i < buildings.length(); i++) {
            if (find(buildings.getJSONObject(i).getJSONArray("events"), "id", eventId) != null) {
                synchronized (occurrences) {
                    int id = occurrences.size() + 1;
                    occurrences.put(id, occurrence.put("event_id", eventId));
                    return new JSONObject().put("id", id);
                }
            }
        }
        return null;
    }

    /** Writes each Base64 attachment under its filename and answers how many it stored. */
    private JSONObject storeUpload(int floorId, JSONObject upload) throws JSONException, IOException {
        JSONArray calibrations = upload.getJSONObject("bulk_upload").getJSONArray("calibrations_attributes");
        Files.createDirectories(uploadFolder);
        for (int i = 0; i < calibrations.length(); i++) {
            JSONObject attachment = calibrations.getJSONObject(i).getJSONObject("attachment");
            Files.write(uploadFolder.resolve(Paths.get(attachment.getString("filename")).getFileName().toString()),
                    Base64.getMimeDecoder().decode(attachment.getString("file_data")));
        }
        uploadFloors.add(floorId);
        return new JSONObject().put("stored", calibrations.length());
    }

    /**
     * Runs the stand-in alone: java standin.ApiStandIn [dataFile [uploadFolder [positioningUrl]]].
     */
    public static void main(String[] args) throws Exception {
        ApiStandIn api = new ApiStandIn(Paths.get(args.length > 0 ? args[0] : "stubs/api-data.json"),
                Paths.get(args.length > 1 ? args[1] : "target/uploads"),
                args.length > 2 ? args[2] : "http://127.0.0.1:9000");
        System.out.println("API stand-in at " + api.url());
    }
}
