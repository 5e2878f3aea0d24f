/*
 * Stand-in for the company's API server, which isn't here: a small working server on the JDK's
 * com.sun.net.httpserver. It keeps its data in memory, seeded from stubs/server-data/seed.json,
 * serves blobs from stubs/server-data/blobs, and checks each request's signature as Api signs it.
 * Run it with `ApiServer [port] [data dir]`; tests start it in-process.
 */
package com.meldenex.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The constructor loads seed.json into one JsonObject that every handler reads and changes in
 * place, then registers the routes in order. serve passes each exchange to dispatch. dispatch
 * takes the first route whose method and regex match the raw path, rejects a signed route whose
 * HMAC-SHA1 header differs from the recomputed one, and only then reads the body and URL-decoded
 * query into a Call for the handler. A RuntimeException from any of this becomes a 400 reply, and
 * an unmatched request gets 404. Events are re-dated to the current month on each list call. Blob
 * keys whose canonical path falls outside the blobs folder get 404.
 */
public class ApiServer {

    public static final int DEFAULT_PORT = 8917;
    public static final File DEFAULT_DATA = new File("stubs/server-data");
    private static final String CONTENT_TYPE = "application/json; charset=UTF-8";

    /** One call: the path's groups, the query's parameters and the body. */
    public static class Call {
        public Matcher path;
        public Map<String, String> query = new LinkedHashMap<>();
        public String body;
        public HttpExchange exchange;

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** An answer: a status and a body of bytes. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, CONTENT_TYPE, json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return new Reply(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Reply handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean signed;
        final Handler handler;

        Route(String method, String path, boolean signed, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.signed = signed;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final File dataDir;
    private final JsonObject data;
    private final List<Route> routes = new ArrayList<>();

    public ApiServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);

        // Images are fetched by the image loader, which sends no signature.
        route("GET", "/api/blobs/(.+)", false, call -> blob(call.path.group(1)));
        route("POST", "/api/feedbacks", true, call -> {
            list("feedbacks").add(call.json());
            return Reply.json(new JsonObject());
        });
        // Accounts: reading one needs its login and password as Basic authorization; changing the
        // password needs the old one.
        route("GET", "/api/accounts(?:/(\\d+))?", true, call -> {
            JsonObject account = authorizedAccount(call);
            if (account == null || call.path.group(1) != null && !call.path.group(1).equals(account.get("serverId").getAsString())) {
                return Reply.error(401, "Wrong login or password");
            }
            JsonObject accountData = account.deepCopy();
            accountData.remove("password");
            JsonObject reply = new JsonObject();
            reply.add("accountData", accountData);
            return Reply.json(reply);
        });
        route("PUT", "/api/accounts/(\\d+)", true, call -> {
            JsonObject account = find("accounts", "serverId", call.path.group(1));
            JsonObject change = call.json();
            if (account == null || !account.get("password").equals(change.get("oldPassword"))) {
                return Reply.error(403, "Wrong password");
            }
            account.add("password", change.get("newPassword"));
            return Reply.json(new JsonObject());
        });
        route("POST", "/api/accounts/forgotten-password", true, call -> {
            JsonObject request = call.json();
            if (find("accounts", "login", request.has("email") ? request.get("email").getAsString() : "") == null) {
                return Reply.error(404, "No account with this e-mail");
            }
            list("passwordResets").add(request);
            return Reply.json(new JsonObject());
        });
        route("GET", "/v2.1/event/list", true, call -> {
            JsonObject reply = new JsonObject();
            JsonArray events = events();
            reply.add("data", events);
            if ("registrations".equals(call.query.get("fields[]"))) {
                reply.add("registrations", events);
            }
            reply.addProperty("page", 1);
            reply.addProperty("total", events.size());
            return Reply.json(reply);
        });

        // Awards: the token is the one the admin site gave the user, sent as a header.
        route("GET", "/v2.1/category/list", true, call -> {
            if (tokenUser(call) == null) {
                return Reply.error(401, "Unknown access token");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("page", 1);
            reply.addProperty("total", list("categories").size());
            reply.add("data", list("categories"));
            return Reply.json(reply);
        });
        route("GET", "/v2.1/category/id=(\\d+)", true, call -> {
            if (tokenUser(call) == null) {
                return Reply.error(401, "Unknown access token");
            }
            JsonObject category = find("categories", "id", call.path.group(1));
            return category == null ? Reply.error(404, "No category " + call.path.group(1)) : Reply.json(category);
        });
        route("POST", "/v2.1/subscription", true, call -> {
            list("subscriptions").add(call.json());
            return Reply.json(new JsonObject());
        });
        route("POST", "/v2.1/user/set", true, call -> {
            JsonObject user = tokenUser(call);
            if (user == null) {
                return Reply.error(401, "Unknown access token");
            }
            user.add("email", call.json().get("email"));
            return Reply.json(new JsonObject());
        });
        route("GET", "/v2.1/user/check/", true, call -> {
            JsonObject user = find("users", "email", call.query.get("email"));
            if (user == null) {
                return Reply.error(404, "No user " + call.query.get("email"));
            }
            JsonObject reply = new JsonObject();
            reply.add("email", user.get("email"));
            return Reply.json(reply);
        });
        route("GET", "/api/selectors", true, call -> Reply.json(list("selectors")));
        route("GET", "/api/selectors/(\\d+)/foils", true, call -> {
            if (find("selectors", "id", call.path.group(1)) == null) {
                return Reply.error(404, "No selector " + call.path.group(1));
            }
            JsonArray foils = new JsonArray();
            for (JsonElement foil : list("foils")) {
                if (foil.getAsJsonObject().get("selectorId").getAsString().equals(call.path.group(1))) {
                    foils.add(foil);
                }
            }
            return Reply.json(foils);
        });
        route("GET", "/api/cars", true, call -> Reply.json(list("cars")));
        route("GET", "/api/news", true, call -> Reply.json(list("news")));
        route("GET", "/v2.1/company/listed", true, call -> {
            JsonObject page = new JsonObject();
            page.addProperty("page", 1);
            page.addProperty("total", list("companies").size());
            page.add("data", list("companies"));
            return Reply.json(page);
        });
    }

    public static ApiServer start(int port, File dataDir) throws IOException {
        ApiServer apiServer = new ApiServer(port, dataDir);
        apiServer.server.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, args.length > 1 ? new File(args[1]) : DEFAULT_DATA);
        System.out.println("API server stand-in on http://localhost:" + port);
    }

    public void stop() {
        server.stop(0);
    }

    /** The kept data: each top-level list of seed.json, and what the calls added to it. */
    public JsonArray list(String name) {
        if (!data.has(name)) {
            data.add(name, new JsonArray());
        }
        return data.getAsJsonArray(name);
    }

    private void route(String method, String path, boolean signed, Handler handler) {
        routes.add(new Route(method, path, signed, handler));
    }

    /** The account whose login and password the call's Basic authorization names, or null. */
    private JsonObject authorizedAccount(Call call) {
        String authorization = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject account = find("accounts", "login", credentials[0]);
        return account != null && credentials.length == 2 && account.get("password").getAsString().equals(credentials[1]) ? account : null;
    }

    /** The seeded events, each dated on its day of the current month at its time. */
    private JsonArray events() {
        JsonArray events = new JsonArray();
        for (JsonElement seeded : list("events")) {
            JsonObject event = seeded.getAsJsonObject().deepCopy();
            event.addProperty("eventDatetime", YearMonth.now().atDay(event.remove("day").getAsInt()) + " " + event.remove("time").getAsString());
            events.add(event);
        }
        return events;
    }

    /** The first item of a kept list whose field has this value, or null. */
    private JsonObject find(String name, String field, String value) {
        for (JsonElement item : list(name)) {
            JsonElement itemValue = item.getAsJsonObject().get(field);
            if (itemValue != null && !itemValue.isJsonNull() && itemValue.getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user whose token the call sends, or null. */
    private JsonObject tokenUser(Call call) {
        return find("users", "token", call.exchange.getRequestHeaders().getFirst("X-CarWrapper-AccessToken"));
    }

    private Reply blob(String key) throws IOException {
        File file = new File(new File(dataDir, "blobs"), key);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(dataDir, "blobs").getCanonicalPath())) {
            return Reply.error(404, "No blob " + key);
        }
        return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            reply = Reply.error(400, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches()) {
                continue;
            }
            if (route.signed && !signatureMatches(exchange)) {
                return Reply.error(401, "Wrong signature");
            }
            Call call = new Call();
            call.path = matcher;
            call.exchange = exchange;
            call.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] parts = pair.split("=", 2);
                    call.query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
                }
            }
            return route.handler.handle(call);
        }
        return Reply.error(404, "No endpoint " + exchange.getRequestMethod() + " " + path);
    }

    /**
     * Recomputes the HMAC over the string that Api signs: method, content type, nonce, date and
     * URL (without its query), then the pro and iap headers when sent, under the key's secret.
     */
    private boolean signatureMatches(HttpExchange exchange) {
        JsonElement secret = data.getAsJsonObject("apiKeys").get(String.valueOf(exchange.getRequestHeaders().getFirst("x-mint-api-key")));
        String signature = exchange.getRequestHeaders().getFirst("x-mint-signature");
        if (secret == null || signature == null) {
            return false;
        }
        String signed = String.join("\n", exchange.getRequestMethod(), CONTENT_TYPE,
                exchange.getRequestHeaders().getFirst("x-mint-nonce"), exchange.getRequestHeaders().getFirst("date"),
                "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath());
        for (String header : new String[]{"x-mint-pro", "x-mint-iap"}) {
            if (exchange.getRequestHeaders().containsKey(header)) {
                signed += "\n" + exchange.getRequestHeaders().getFirst(header);
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
