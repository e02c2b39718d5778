/*
 * Stand-in for the content server (not part of the app). The app's own server can't be had, so
 * this small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 answers the endpoints that
 * SamConstants.ServicesConstants.initServicesURLs() names, computing each answer from the catalog
 * data file (catalog.json beside this file) and from what the app posts (kept in memory). Sign-in
 * hands out session tokens only. Every billing answer comes from its billing part (Billing): it
 * ships with UnpaidBilling, under which nothing is paid, owned or subscribed, payments and redeem
 * codes are refused and the card tokenizer refuses; a test may start it with a billing of its
 * own. What lies past the purchase check (content links and their locked media, purchase
 * history, the library's bought songs, subscription info, saved cards) is computed from the
 * catalog and that billing's records. An item the catalog marks free ("free": true) needs no payment: its link is given.
 *
 * The app is pointed here by its own settings: the default shared preferences key
 * "server_domain_key" = serverDomain() (e.g. "127.0.0.1:PORT/") and
 * ServicesConstants.sslProtocolEnabled = false, then ServicesConstants.initServicesURLs().
 */
package com.samsung.srjo.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ContentServer {

    /** Path prefix that initServicesURLs() puts after the server domain. */
    private static final String CONTEXT = "/redemption-admin";
    /** Where the catalog lies in the source tree, read when no other location is given. */
    private static final String CATALOG_IN_TREE = "stubs/com/samsung/srjo/server/catalog.json";
    private static final String STORE_HEADER = "storeType";
    private static final String TOKEN_HEADER = "auth-token";

    /** ResponseError "ei" codes the app tells apart. */
    private static final int ERR_INVALID_DATA = 706;
    private static final int ERR_NOT_PURCHASED = 707;
    private static final int ERR_REFUSED = 750;

    private static final String[] STORES = {"NULL", "MAIN", "MUSIC", "MAGAZINE", "RINGTONE"};
    private static final Map<String, ObjectNode> HOME_TITLES = new LinkedHashMap<>();

    static {
        HOME_TITLES.put("MAIN", Catalog.titleOf("Home", "الرئيسية"));
        HOME_TITLES.put("MUSIC", Catalog.titleOf("Music", "موسيقى"));
        HOME_TITLES.put("MAGAZINE", Catalog.titleOf("Magazines", "مجلات"));
        HOME_TITLES.put("RINGTONE", Catalog.titleOf("Ringtones", "نغمات"));
    }
    private static final int[] STORE_IDS = {-1, 1, 2, 3, 4};

    private final ObjectMapper mapper = new ObjectMapper();
    private final Catalog catalog;
    private final Billing billing;
    private final UserData users = new UserData();
    /** The item token of each content link given out, and the keys its media is locked with. */
    private final Map<String, ContentKeys> grants = new ConcurrentHashMap<>();
    /** Redeem code offers sent to every device (none unless offerRedeemCode was called). */
    private final ArrayNode redeemOffers = mapper.createArrayNode();
    private HttpServer server;

    private ContentServer(Catalog catalog, Billing billing) {
        this.catalog = catalog;
        this.billing = billing;
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0 takes any free one) with the catalog
     * from the system property "contentserver.catalog", else stubs/.../catalog.json under the
     * working directory, else the class path.
     */
    public static ContentServer start(int port) throws IOException {
        return start(port, new UnpaidBilling());
    }

    /** As start(port), with the billing part given (the server ships only UnpaidBilling). */
    public static ContentServer start(int port, Billing billing) throws IOException {
        ContentServer cs = new ContentServer(loadCatalog(), billing);
        cs.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        cs.server.createContext("/", cs::handle);
        cs.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        cs.server.start();
        return cs;
    }

    private static Catalog loadCatalog() throws IOException {
        String path = System.getProperty("contentserver.catalog");
        File file = new File(path != null ? path : CATALOG_IN_TREE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                return Catalog.read(in);
            }
        }
        InputStream in = ContentServer.class.getResourceAsStream("catalog.json");
        if (in == null) {
            throw new IOException("catalog not found: " + file.getAbsolutePath());
        }
        try {
            return Catalog.read(in);
        } finally {
            in.close();
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:PORT" */
    public String baseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    /** The value for the app's "server_domain_key" preference, e.g. "127.0.0.1:PORT/". */
    public String serverDomain() {
        return server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
    }

    /** Action batches the app uploaded (the JSON text of each upload). */
    public List<String> postedActions() {
        return users.actions();
    }

    /** Log records the app uploaded. */
    public List<String> postedLogs() {
        return users.logs();
    }

    /**
     * Offers a redeem code to every device from now on: one offer in the JSON form the app reads
     * ("redtyp", "redgid", "redpln", "trial", "t1", "de1", "b1", ...). Redeeming stays refused.
     */
    public void offerRedeemCode(String json) throws IOException {
        redeemOffers.add(mapper.readTree(json));
    }

    /** A user's synced library, as a first pull would bring it down (OfflineUserData JSON). */
    public JsonNode library(String user) {
        return pull(user, 0);
    }

    /** The e-mail an access token was issued to at login, "anonymous" for a guest's or an unknown one. */
    public String userOf(String token) {
        return users.userOf(token);
    }

    public void stop() {
        server.stop(0);
    }

    /** Start command: {@code ContentServer [port]}; prints the base URL and runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ContentServer cs = start(port);
        System.out.println("Content server stand-in at " + cs.baseUrl() + CONTEXT + "/  (server_domain_key=" + cs.serverDomain() + ")");
    }

    // ------------------------------------------------------------------------------------------
    // Request plumbing
    // ------------------------------------------------------------------------------------------

    /** One request: path without the context prefix, query and form parameters, body. */
    private final class Call {
        final HttpExchange ex;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final String body;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            // LOG_URL has "//" before its path, which a URI reads as an authority: join them back
            String authority = ex.getRequestURI().getRawAuthority();
            String raw = (authority != null ? "/" + authority : "") + ex.getRequestURI().getRawPath();
            String p = raw.replaceAll("/+", "/");
            if (p.startsWith(CONTEXT + "/") || p.equals(CONTEXT)) {
                p = p.substring(CONTEXT.length());
            }
            path = p.isEmpty() ? "/" : p;
            parseParams(ex.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
                parseParams(body);
            }
        }

        private void parseParams(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                if (!params.containsKey(key)) {
                    params.put(key, value);
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        long longParam(String name, long fallback) {
            try {
                return Long.parseLong(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        boolean boolParam(String name, boolean fallback) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? fallback : Boolean.parseBoolean(v.trim());
        }

        /** The store the app is in (StoreType id or name in a header), MAIN when not sent. */
        String store() {
            String v = ex.getRequestHeaders().getFirst(STORE_HEADER);
            if (v != null) {
                v = v.trim();
                for (int i = 0; i < STORES.length; i++) {
                    if (STORES[i].equalsIgnoreCase(v) || String.valueOf(STORE_IDS[i]).equals(v)) {
                        return STORES[i];
                    }
                }
            }
            return "MAIN";
        }

        String user() {
            return users.userOf(ex.getRequestHeaders().getFirst(TOKEN_HEADER));
        }

        /** "http://host:port" as the app addressed this server. */
        String base() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : server.getAddress().getAddress().getHostAddress() + ":" + port());
        }

        JsonNode json() {
            try {
                return body.trim().isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
            } catch (IOException e) {
                return mapper.createObjectNode();
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Call c = new Call(ex);
            route(c);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(ex, 500, fail(0, "Server error: " + e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private void sendJson(HttpExchange ex, int status, JsonNode node) throws IOException {
        send(ex, status, "application/json; charset=utf-8", mapper.writeValueAsBytes(node));
    }

    private void sendText(HttpExchange ex, String type, String text) throws IOException {
        send(ex, 200, type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Media with single byte ranges, as players ask for them. */
    private void sendMedia(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).split("-", -1);
            try {
                long start = se[0].isEmpty() ? data.length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
                long end = se[0].isEmpty() || se[1].isEmpty() ? data.length - 1 : Math.min(Long.parseLong(se[1]), data.length - 1);
                if (start >= 0 && start <= end && start < data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                    byte[] part = new byte[(int) (end - start + 1)];
                    System.arraycopy(data, (int) start, part, 0, part.length);
                    send(ex, 206, type, part);
                    return;
                }
            } catch (NumberFormatException ignored) {
            }
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        send(ex, 200, type, data);
    }

    /** The JSONResponseWrapper form of a successful answer. */
    private ObjectNode ok(Call c, JsonNode result) {
        ObjectNode o = mapper.createObjectNode();
        o.put("s", "SUCCESS");
        o.put("st", System.currentTimeMillis());
        o.put("d", c.base() + CONTEXT + "/");
        o.put("mp", c.base() + CONTEXT + "/media/");
        o.put("idom", c.base() + CONTEXT + "/service/img/");
        o.set("r", links(c, result));
        return o;
    }

    /** Catalog links ("lnk") are paths of this server: they go out whole, on the base the app used. */
    private static JsonNode links(Call c, JsonNode node) {
        if (node.path("lnk").asText("").startsWith("/")) {
            ((ObjectNode) node).put("lnk", c.base() + CONTEXT + node.get("lnk").asText());
        }
        for (JsonNode child : node) {
            links(c, child);
        }
        return node;
    }

    /** A failed answer: status FAIL, "ei" at the top and in "r" beside the message. */
    private ObjectNode fail(int code, String message) {
        ObjectNode o = mapper.createObjectNode();
        o.put("s", "FAIL");
        o.put("ei", String.valueOf(code));
        o.put("st", System.currentTimeMillis());
        ObjectNode r = o.putObject("r");
        r.put("ei", code);
        r.put("message", message);
        return o;
    }

    private ObjectNode category(ObjectNode title, String itemType, int count, List<ObjectNode> groups) {
        ObjectNode r = mapper.createObjectNode();
        r.set("t", title);
        r.put("it", itemType);
        r.put("ic", count);
        ArrayNode gl = r.putArray("gl");
        for (ObjectNode g : groups) {
            gl.add(g);
        }
        return r;
    }

    // ------------------------------------------------------------------------------------------
    // Routes (paths as initServicesURLs builds them, after "/redemption-admin")
    // ------------------------------------------------------------------------------------------

    private void route(Call c) throws IOException {
        String p = c.path;
        HttpExchange ex = c.ex;
        if (p.startsWith("/service/img/")) {
            image(c);
            return;
        }
        if (p.startsWith("/media/content/")) {
            lockedMedia(c);
            return;
        }
        if (p.startsWith("/media/") || p.toLowerCase(Locale.ROOT).endsWith(".wav")) {
            media(c);
            return;
        }
        switch (p) {
            // start path
            case "/api/v1/login":
                login(c);
                return;
            case "/api/v2/clientConfig/checkIntegrity":
                integrity(c);
                return;
            case "/api/v3/user/country":
            case "/api/v3/clientDetails":
                sendJson(ex, 200, ok(c, mapper.getNodeFactory().booleanNode(true)));
                return;
            case "/api/v3/home":
                home(c);
                return;
            // browsing
            case "/api/v3/page":
                page(c);
                return;
            case "/api/v2/categories":
                categories(c);
                return;
            case "/api/v3/category":
                categoryItems(c);
                return;
            case "/api/v3/more":
                more(c);
                return;
            case "/api/v3/more/category":
                moreCategory(c);
                return;
            case "/api/v3/more/album/composer":
                moreComposer(c, "61");
                return;
            case "/api/v3/more/song/composer":
                moreComposer(c, "62");
                return;
            case "/api/v3/more/ringtone/composer":
                moreComposer(c, "63");
                return;
            case "/api/v3/group":
            case "/api/v2/listRingtones":
                group(c);
                return;
            case "/api/v3/predefinedPlaylist":
                playlist(c);
                return;
            case "/api/v3/composer":
                composer(c);
                return;
            case "/api/v3/curator":
                curator(c);
                return;
            case "/query/v2/search":
                search(c);
                return;
            case "/query/suggest/v2/autocomplete":
                suggest(c);
                return;
            case "/api/v3/itemInfo":
                itemInfo(c);
                return;
            case "/api/v3/itemsInfoList":
                itemsInfo(c);
                return;
            case "/api/v1/desc":
                description(c);
                return;
            // library, offline data, uploads
            case "/api/v3/user/sync/push":
                syncPush(c);
                return;
            case "/api/v3/user/sync/pull":
                syncPull(c);
                return;
            case "/api/v3/incrementPlayTimes":
                users.addPlayCount(c.body);
                sendJson(ex, 200, ok(c, mapper.getNodeFactory().booleanNode(true)));
                return;
            case "/events/actions":
            case "/events/notifications":
                users.addAction(actionBody(c));
                sendText(ex, "text/plain; charset=utf-8", "SUCCESS");
                return;
            case "/ExceptionLoggerService/logger/androidLog":
                users.addLog(c.body.isEmpty() ? String.valueOf(c.params) : c.body);
                sendJson(ex, 200, ok(c, mapper.getNodeFactory().booleanNode(true)));
                return;
            // content past the purchase check: what the billing's records allow
            case "/api/v3/content/link":
                contentLink(c);
                return;
            case "/api/v3/audio/stream":
                stream(c);
                return;
            // the billing part
            case "/api/v2/ispaid":
                isPaid(c);
                return;
            case "/api/v2/check/user/subscription":
                sendJson(ex, 200, subscription(c.user(), "AUDIO", null) != null ? ok(c, mapper.createObjectNode())
                        : fail(ERR_NOT_PURCHASED, "No active subscription."));
                return;
            case "/api/v2/subscription/plans":
                sendJson(ex, 200, ok(c, plans(c.param("mediaType"))));
                return;
            case "/api/v2/subscription/userSubscriptionInfo":
                userSubscriptionInfo(c);
                return;
            case "/api/v2/subscription/cancel":
            case "/api/v2/subscription/reactivate":
                renew(c, p.endsWith("reactivate"));
                return;
            case "/api/v2/pay":
            case "/api/v2/subscription/update":
            case "/api/v2/subscripe/redeem/code":
            case "/api/v2/subscripe/future/redeem/code":
                pay(c);
                return;
            case "/api/v2/redeem":
                sendJson(ex, 200, ok(c, redeemOffers.deepCopy()));
                return;
            case "/api/v2/availablePaymentMethod":
                paymentMethods(c);
                return;
            case "/api/v2/isCreditCardEnabled":
                cardBilling(c);
                return;
            case "/checkout/tokens/card":
                tokenizer(c);
                return;
            case "/api/v2/cards/register":
                answer(c, billing.addCard(c.user(), c.json().path("token").asText()), ERR_REFUSED);
                return;
            case "/api/v2/cards/delete":
                answer(c, billing.removeCard(c.user(), c.json().path("cardId").asText()), ERR_INVALID_DATA);
                return;
            case "/api/v2/cards/update":
                answer(c, billing.updateCard(c.user(), c.json().path("cardId").asText(), c.json().path("month").asText(),
                        c.json().path("year").asText()), ERR_INVALID_DATA);
                return;
            case "/api/v3/user/transactions":
                sendJson(ex, 200, ok(c, transactions(c.user())));
                return;
            case "/api/v2/refundReasons":
                sendJson(ex, 200, ok(c, catalog.root().path("refundReasons").deepCopy()));
                return;
            case "/api/v2/refund":
                answer(c, billing.refund(c.user(), c.json().path("transId").asLong(), c.json().path("reasonId").asInt()), ERR_INVALID_DATA);
                return;
            default:
                break;
        }
        JsonNode end = catalog.root().path("endOfService");
        if (p.equals(end.path("page").asText(null))) {
            sendText(ex, "text/html; charset=utf-8", "<html><body><p>" + end.path("message").asText("") + "</p></body></html>");
            return;
        }
        if (p.startsWith("/static/docs/")) {
            sendText(ex, "text/html; charset=utf-8", "<html><body><h3>Terms and conditions</h3>"
                    + "<p>Served by the content-server stand-in. No payment is taken.</p></body></html>");
            return;
        }
        sendJson(ex, 404, fail(404, "Unknown endpoint " + p));
    }

    // ---------------------------------------- start path ----------------------------------------

    private void login(Call c) throws IOException {
        String email = c.param("email");
        if (email == null) {
            email = c.json().path("email").asText("");
        }
        String token = users.issueToken(email);
        ObjectNode r = mapper.createObjectNode();
        r.put("uid", Math.abs(email.hashCode() % 1000000));
        r.put("s", 1);
        r.put("e", email);
        r.put("u", email);
        r.put("fn", "");
        r.put("ln", "");
        r.put("k", token);
        r.put("ll", System.currentTimeMillis());
        sendJson(c.ex, 200, ok(c, r));
    }

    private void integrity(Call c) throws IOException {
        ObjectNode o = mapper.createObjectNode();
        o.put("s", "ok");
        String host = c.ex.getRequestHeaders().getFirst("Host");
        o.put("sd", host != null ? host + "/" : serverDomain());
        o.put("elu", c.base() + CONTEXT + "/events/actions");
        o.put("enlu", c.base() + CONTEXT + "/events/notifications");
        o.put("st", System.currentTimeMillis());
        // The end of service the catalog announces: the notice from its date on (with its page),
        // the end from the other. Without one, both dates lie past any server time.
        JsonNode end = catalog.root().path("endOfService");
        o.put("eosdt", end.path("noticeDate").asLong(Long.MAX_VALUE));
        o.put("eost", end.path("endDate").asLong(Long.MAX_VALUE));
        if (end.has("page")) {
            o.put("eosdurl", c.base() + CONTEXT + end.path("page").asText());
        }
        JsonNode strings = catalog.root().path("strings");
        if (strings.has("bigBanner") && strings.has("smallBanner")) {
            o.set("mb", strings.get("bigBanner").deepCopy());
            o.set("sb", strings.get("smallBanner").deepCopy());
        }
        sendJson(c.ex, 200, o);
    }

    /** Streams as groups, each with its first streamSize items. */
    private List<ObjectNode> groups(List<Catalog.Stream> streams) {
        List<ObjectNode> list = new ArrayList<>();
        for (Catalog.Stream s : streams) {
            list.add(catalog.group(s, 0, s.size));
        }
        return list;
    }

    private void home(Call c) throws IOException {
        String store = c.store();
        List<Catalog.Stream> streams = catalog.home(store);
        int offset = c.intParam("p", 0);
        int size = c.intParam("s", 5);
        ObjectNode title = HOME_TITLES.containsKey(store) ? HOME_TITLES.get(store).deepCopy() : Catalog.titleOf("", "");
        sendJson(c.ex, 200, ok(c, category(title, "STREAM", streams.size(), groups(Catalog.page(streams, offset, size)))));
    }

    // ---------------------------------------- browsing ----------------------------------------

    private void page(Call c) throws IOException {
        Catalog.Entry pg = catalog.find(c.param("pid"));
        if (pg == null || pg.kind != Catalog.Kind.PAGE) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such page."));
            return;
        }
        List<Catalog.Stream> streams = new ArrayList<>();
        for (JsonNode id : pg.node.path("streams")) {
            Catalog.Stream s = catalog.stream(id.asText());
            if (s != null) {
                streams.add(s);
            }
        }
        List<Catalog.Stream> shown = Catalog.page(streams, c.intParam("p", 0), c.intParam("s", 5));
        sendJson(c.ex, 200, ok(c, category(catalog.title(pg), "STREAM", streams.size(), groups(shown))));
    }

    private void categories(Call c) throws IOException {
        String store = c.store();
        boolean lang = "ar".equalsIgnoreCase(language(c));
        ArrayNode list = mapper.createArrayNode();
        for (Catalog.Entry cat : catalog.all(Catalog.Kind.CATEGORY)) {
            if ("MAIN".equals(store) || store.equals(cat.text("store"))) {
                ObjectNode o = list.addObject();
                o.put("id", cat.id());
                JsonNode t = cat.node.path("title");
                o.put("t", lang && t.has("ar") ? t.get("ar").asText() : Catalog.english(t));
            }
        }
        sendJson(c.ex, 200, ok(c, list));
    }

    private static String language(Call c) {
        String v = c.ex.getRequestHeaders().getFirst("Accept-Language");
        return v == null || v.length() < 2 ? "en" : v.substring(0, 2);
    }

    /** The streams of one category: "*N" stands for the whole store with StoreType id N. */
    private List<Catalog.Stream> categoryStreams(String categoryId) {
        String store;
        if (categoryId != null && categoryId.startsWith("*")) {
            store = "MAIN";
            for (int i = 0; i < STORE_IDS.length; i++) {
                if (categoryId.equals("*" + STORE_IDS[i])) {
                    store = STORES[i];
                }
            }
        } else {
            Catalog.Entry cat = catalog.find(Catalog.Kind.CATEGORY, categoryId);
            if (cat == null) {
                return new ArrayList<>();
            }
            store = cat.text("store");
        }
        final String cid = categoryId != null && categoryId.startsWith("*") ? null : categoryId;
        List<Catalog.Stream> list = new ArrayList<>();
        if ("MUSIC".equals(store) || "MAIN".equals(store)) {
            List<Catalog.Entry> albums = inCategory(Catalog.Kind.ALBUM, cid);
            List<Catalog.Entry> songs = inCategory(Catalog.Kind.SONG, cid);
            Set<Catalog.Entry> composers = new LinkedHashSet<>();
            for (Catalog.Entry a : albums) {
                Catalog.Entry comp = catalog.composerOf(a);
                if (comp != null) {
                    composers.add(comp);
                }
            }
            addStream(list, "51", Catalog.titleOf("Albums", "ألبومات"), "HORIZONTAL_CARD", "GROUP", "AUDIO", albums);
            addStream(list, "52", Catalog.titleOf("Songs", "أغاني"), "LIST", "ITEM", "AUDIO", songs);
            addStream(list, "53", Catalog.titleOf("Artists", "فنانون"), "HORIZONTAL_CARD", "COMPOSER", "AUDIO", new ArrayList<>(composers));
        }
        if ("MAGAZINE".equals(store) || "MAIN".equals(store)) {
            addStream(list, "54", Catalog.titleOf("Magazines", "مجلات"), "GRID", "GROUP", "MAGAZINE", inCategory(Catalog.Kind.MAGAZINE, cid));
            addStream(list, "55", Catalog.titleOf("Issues", "أعداد"), "HORIZONTAL_CARD", "ITEM", "MAGAZINE", inCategory(Catalog.Kind.ISSUE, cid));
        }
        if ("RINGTONE".equals(store) || "MAIN".equals(store)) {
            addStream(list, "56", Catalog.titleOf("Collections", "مجموعات"), "HORIZONTAL_CARD", "GROUP", "RINGTONE", inCategory(Catalog.Kind.RINGTONE_GROUP, cid));
            addStream(list, "57", Catalog.titleOf("Ringtones", "نغمات"), "LIST", "ITEM", "RINGTONE", inCategory(Catalog.Kind.RINGTONE, cid));
        }
        return list;
    }

    private List<Catalog.Entry> inCategory(Catalog.Kind kind, String categoryId) {
        List<Catalog.Entry> list = new ArrayList<>();
        for (Catalog.Entry e : catalog.all(kind)) {
            if (categoryId == null || categoryId.equals(catalog.categoryOf(e))) {
                list.add(e);
            }
        }
        return list;
    }

    private static void addStream(List<Catalog.Stream> list, String id, ObjectNode title, String layout, String itemType,
                                  String media, List<Catalog.Entry> items) {
        if (!items.isEmpty()) {
            list.add(new Catalog.Stream(id, title, layout, itemType, media, 5, items));
        }
    }

    private void categoryItems(Call c) throws IOException {
        String id = c.param("id");
        List<Catalog.Stream> streams = categoryStreams(id);
        int size = c.intParam("size", 5);
        int offset = c.intParam("page", 0) * Math.max(size, 0);
        Catalog.Entry cat = catalog.find(Catalog.Kind.CATEGORY, id);
        ObjectNode title = cat != null ? catalog.title(cat) : Catalog.titleOf("", "");
        sendJson(c.ex, 200, ok(c, category(title, "STREAM", streams.size(), groups(Catalog.page(streams, offset, size)))));
    }

    /** One group paged, as a "more" answer. */
    private void sendMore(Call c, Catalog.Stream s, int offset, int size, ObjectNode title) throws IOException {
        if (s == null) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such list."));
            return;
        }
        List<ObjectNode> one = new ArrayList<>();
        one.add(catalog.group(s, offset, size));
        sendJson(c.ex, 200, ok(c, category(title, s.itemType, s.items.size(), one)));
    }

    private void more(Call c) throws IOException {
        Catalog.Stream s = catalog.stream(c.param("streamId"));
        sendMore(c, s, c.intParam("p", 0), c.intParam("s", 20), s == null ? null : Catalog.titleOf("", ""));
    }

    private void moreCategory(Call c) throws IOException {
        String streamId = c.param("streamId");
        Catalog.Stream found = null;
        for (Catalog.Stream s : categoryStreams(c.param("id"))) {
            if (s.id.equals(streamId)) {
                found = s;
            }
        }
        int size = c.intParam("size", 20);
        Catalog.Entry cat = catalog.find(Catalog.Kind.CATEGORY, c.param("id"));
        sendMore(c, found, c.intParam("page", 0) * Math.max(size, 0), size, cat != null ? catalog.title(cat) : Catalog.titleOf("", ""));
    }

    /** Albums (61), songs (62) and ringtones (63) of one composer. */
    private List<Catalog.Stream> composerStreams(Catalog.Entry composer) {
        List<Catalog.Entry> albums = new ArrayList<>(), songs = new ArrayList<>(), ringtones = new ArrayList<>();
        for (Catalog.Entry a : catalog.all(Catalog.Kind.ALBUM)) {
            if (composer.id().equals(a.text("composer"))) {
                albums.add(a);
                songs.addAll(catalog.childrenOf(a));
            }
        }
        for (Catalog.Entry g : catalog.all(Catalog.Kind.RINGTONE_GROUP)) {
            if (composer.id().equals(g.text("composer"))) {
                ringtones.addAll(catalog.childrenOf(g));
            }
        }
        List<Catalog.Stream> list = new ArrayList<>();
        addStream(list, "61", Catalog.titleOf("Albums", "ألبومات"), "HORIZONTAL_CARD", "GROUP", "AUDIO", albums);
        addStream(list, "62", Catalog.titleOf("Songs", "أغاني"), "LIST", "ITEM", "AUDIO", songs);
        addStream(list, "63", Catalog.titleOf("Ringtones", "نغمات"), "LIST", "ITEM", "RINGTONE", ringtones);
        return list;
    }

    private void moreComposer(Call c, String streamId) throws IOException {
        Catalog.Entry composer = catalog.find(c.param("composerId"));
        Catalog.Stream found = null;
        if (composer != null && composer.kind == Catalog.Kind.COMPOSER) {
            for (Catalog.Stream s : composerStreams(composer)) {
                if (s.id.equals(streamId)) {
                    found = s;
                }
            }
        }
        sendMore(c, found, c.intParam("p", 0), c.intParam("s", 20), composer == null ? null : catalog.title(composer));
    }

    private void composer(Call c) throws IOException {
        Catalog.Entry composer = catalog.find(c.param("composerId"));
        if (composer == null || composer.kind != Catalog.Kind.COMPOSER) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such artist."));
            return;
        }
        List<Catalog.Stream> streams = composerStreams(composer);
        ObjectNode r = category(catalog.title(composer), "COMPOSER", streams.size(), groups(streams));
        r.set("a", catalog.composerInfo(composer));
        sendJson(c.ex, 200, ok(c, r));
    }

    /** A group page: album, magazine, ringtone group or playlist; an item id gives its group. */
    private void group(Call c) throws IOException {
        Catalog.Entry e = catalog.find(c.param("groupId"));
        Catalog.Entry g = e == null ? null : catalog.parentOf(e);
        if (g == null || catalog.childrenOf(g).isEmpty()) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such group."));
            return;
        }
        List<ObjectNode> one = new ArrayList<>();
        one.add(catalog.entityGroup(g, c.intParam("p", 0), c.intParam("s", 0)));
        ObjectNode r = category(catalog.title(g), "GROUP", 1, one);
        Catalog.Entry composer = catalog.composerOf(g);
        if (composer != null) {
            r.set("a", catalog.composerInfo(composer));
        }
        sendJson(c.ex, 200, ok(c, r));
    }

    /** A predefined playlist: its songs (fs) paged by p/s and its artists (fa) by asp/ass. */
    private void playlist(Call c) throws IOException {
        Catalog.Entry pl = catalog.find(c.param("playlistId"));
        if (pl == null || pl.kind != Catalog.Kind.PLAYLIST) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such playlist."));
            return;
        }
        List<ObjectNode> groups = new ArrayList<>();
        List<Catalog.Entry> songs = catalog.childrenOf(pl);
        if (c.boolParam("fs", true)) {
            groups.add(catalog.entityGroup(pl, c.intParam("p", 0), c.intParam("s", 0)));
        }
        if (c.boolParam("fa", false)) {
            Set<Catalog.Entry> composers = new LinkedHashSet<>();
            for (Catalog.Entry s : songs) {
                Catalog.Entry comp = catalog.composerOf(s);
                if (comp != null) {
                    composers.add(comp);
                }
            }
            Catalog.Stream artists = new Catalog.Stream(pl.id(), Catalog.titleOf("Artists", "فنانون"), "HORIZONTAL_CARD",
                    "COMPOSER", "AUDIO", 10, new ArrayList<>(composers));
            groups.add(catalog.group(artists, c.intParam("asp", 0), c.intParam("ass", 10)));
        }
        ObjectNode r = category(catalog.title(pl), "PLAYLIST", groups.size(), groups);
        Catalog.Entry curator = catalog.ref(pl, "curator");
        if (curator != null) {
            ObjectNode a = r.putObject("a");
            a.put("cid", curator.id());
            a.set("cn", catalog.title(curator));
            a.put("iu", curator.text("image"));
            a.put("cu", curator.text("image"));
        }
        sendJson(c.ex, 200, ok(c, r));
    }

    /** A curator page: their playlists (71) and the songs in them (72), paged by group. */
    private void curator(Call c) throws IOException {
        Catalog.Entry cu = catalog.find(c.param("curatorId"));
        if (cu == null || cu.kind != Catalog.Kind.CURATOR) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such curator."));
            return;
        }
        List<Catalog.Entry> playlists = catalog.childrenOf(cu);
        Set<Catalog.Entry> songs = new LinkedHashSet<>();
        for (Catalog.Entry pl : playlists) {
            songs.addAll(catalog.childrenOf(pl));
        }
        List<Catalog.Stream> streams = new ArrayList<>();
        addStream(streams, "71", Catalog.titleOf("Playlists", "قوائم التشغيل"), "HORIZONTAL_CARD", "PLAYLIST", "AUDIO", playlists);
        addStream(streams, "72", Catalog.titleOf("Songs", "أغاني"), "LIST", "ITEM", "AUDIO", new ArrayList<>(songs));
        List<Catalog.Stream> shown = Catalog.page(streams, c.intParam("p", 0), c.intParam("s", 5));
        sendJson(c.ex, 200, ok(c, category(catalog.title(cu), "STREAM", streams.size(), groups(shown))));
    }

    /** Search groups: id, kind, item type, media type, layout, English and Arabic title. */
    private static final String[][] SEARCH_GROUPS = {
            {"91", "SONG", "ITEM", "AUDIO", "LIST", "Songs", "أغاني"},
            {"92", "ALBUM", "GROUP", "AUDIO", "HORIZONTAL_CARD", "Albums", "ألبومات"},
            {"93", "COMPOSER", "COMPOSER", "AUDIO", "HORIZONTAL_CARD", "Artists", "فنانون"},
            {"94", "PLAYLIST", "PLAYLIST", "AUDIO", "HORIZONTAL_CARD", "Playlists", "قوائم التشغيل"},
            {"95", "MAGAZINE", "GROUP", "MAGAZINE", "GRID", "Magazines", "مجلات"},
            {"96", "ISSUE", "ITEM", "MAGAZINE", "HORIZONTAL_CARD", "Issues", "أعداد"},
            {"97", "RINGTONE", "ITEM", "RINGTONE", "LIST", "Ringtones", "نغمات"},
            {"98", "RINGTONE_GROUP", "GROUP", "RINGTONE", "HORIZONTAL_CARD", "Ringtone collections", "مجموعات النغمات"},
            {"99", "CURATOR", "CURATOR", "AUDIO", "HORIZONTAL_CARD", "Curators", "المنسقون"},
            {"100", "PAGE", "PAGE", "AUDIO", "HORIZONTAL_CARD", "Pages", "صفحات"},
    };

    private Catalog.Stream searchStream(String[] def, String term) {
        List<Catalog.Entry> hits = new ArrayList<>();
        for (Catalog.Entry e : catalog.all(Catalog.Kind.valueOf(def[1]))) {
            if (catalog.matches(e, term)) {
                hits.add(e);
            }
        }
        return new Catalog.Stream(def[0], Catalog.titleOf(def[5], def[6]), def[4], def[2], def[3], 5, hits);
    }

    private void search(Call c) throws IOException {
        String term = c.param("term");
        String type = c.param("type");
        ObjectNode title = Catalog.titleOf(term == null ? "" : term, term == null ? "" : term);
        if (type == null || "all".equalsIgnoreCase(type)) {
            List<Catalog.Stream> found = new ArrayList<>();
            for (String[] def : SEARCH_GROUPS) {
                Catalog.Stream s = searchStream(def, term);
                if (!s.items.isEmpty()) {
                    found.add(s);
                }
            }
            sendJson(c.ex, 200, ok(c, category(title, "STREAM", found.size(), groups(found))));
            return;
        }
        for (String[] def : SEARCH_GROUPS) {
            if (def[0].equals(type)) {
                int size = c.intParam("size", 20);
                sendMore(c, searchStream(def, term), c.intParam("page", 0) * Math.max(size, 0), size, title);
                return;
            }
        }
        sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "Unknown search type."));
    }

    /**
     * Suggestions: with "term", objects {name, type, id} (type "page" opens a page, "search"
     * runs a search); with "q", plain strings.
     */
    private void suggest(Call c) throws IOException {
        String term = c.param("term");
        boolean objects = term != null;
        if (term == null) {
            term = c.param("q");
        }
        if (term == null) {
            term = c.json().path("q").asText("");
        }
        boolean arabic = "ar".equalsIgnoreCase(c.param("termLanguage"));
        String t = term.trim().toLowerCase(Locale.ROOT);
        List<Catalog.Entry> first = new ArrayList<>(), rest = new ArrayList<>();
        for (Catalog.Kind kind : new Catalog.Kind[]{Catalog.Kind.SONG, Catalog.Kind.ALBUM, Catalog.Kind.COMPOSER, Catalog.Kind.PLAYLIST,
                Catalog.Kind.MAGAZINE, Catalog.Kind.ISSUE, Catalog.Kind.RINGTONE, Catalog.Kind.RINGTONE_GROUP, Catalog.Kind.CURATOR,
                Catalog.Kind.PAGE}) {
            for (Catalog.Entry e : catalog.all(kind)) {
                if (!catalog.matches(e, t)) {
                    continue;
                }
                String name = suggestionName(e, arabic).toLowerCase(Locale.ROOT);
                (name.startsWith(t) ? first : rest).add(e);
            }
        }
        first.addAll(rest);
        ArrayNode out = mapper.createArrayNode();
        Set<String> names = new LinkedHashSet<>();
        for (Catalog.Entry e : first) {
            String name = suggestionName(e, arabic);
            if (out.size() >= 10 || !names.add(name)) {
                continue;
            }
            if (objects) {
                ObjectNode o = out.addObject();
                o.put("name", name);
                o.put("type", e.kind == Catalog.Kind.PAGE ? "page" : "search");
                o.put("id", e.id());
            } else {
                out.add(name);
            }
        }
        send(c.ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(out));
    }

    private String suggestionName(Catalog.Entry e, boolean arabic) {
        JsonNode t = e.node.path("title");
        return arabic && t.has("ar") ? t.get("ar").asText() : Catalog.english(t);
    }

    private void itemInfo(Call c) throws IOException {
        Catalog.Entry e = catalog.find(c.param("id"));
        if (e == null) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such item."));
            return;
        }
        sendJson(c.ex, 200, ok(c, catalog.item(e)));
    }

    private void itemsInfo(Call c) throws IOException {
        String ids = c.param("ids");
        ArrayNode list = mapper.createArrayNode();
        if (ids != null) {
            for (String id : ids.replace("[", "").replace("]", "").replace("\"", "").split(",")) {
                Catalog.Entry e = catalog.find(id.trim());
                if (e != null) {
                    list.add(catalog.item(e));
                }
            }
        }
        sendJson(c.ex, 200, ok(c, list));
    }

    private void description(Call c) throws IOException {
        Catalog.Entry e = catalog.find(c.param("id"));
        if (e == null) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such item."));
            return;
        }
        JsonNode d = e.node.path("description");
        boolean arabic = "ar".equalsIgnoreCase(language(c));
        String text = arabic && d.has("ar") ? d.get("ar").asText() : Catalog.english(d);
        sendJson(c.ex, 200, ok(c, mapper.getNodeFactory().textNode(text)));
    }

    // ---------------------------------------- media ----------------------------------------

    /** /service/img/{W}X{H}?file=NAME or /service/img/full?file=NAME: a solid-colour PNG. */
    private void image(Call c) throws IOException {
        String file = c.param("file");
        String spec = c.path.substring("/service/img/".length());
        int w = 360, h = 480;
        int x = spec.toUpperCase(Locale.ROOT).indexOf('X');
        if (x > 0) {
            try {
                w = Integer.parseInt(spec.substring(0, x));
                h = Integer.parseInt(spec.substring(x + 1));
            } catch (NumberFormatException ignored) {
            }
        }
        int color = file == null ? MediaFiles.colorFor(spec) : catalog.colorForImage(file.trim());
        sendMedia(c.ex, "image/png", MediaFiles.png(w, h, color));
    }

    /** /media/... : samples (WAV tones) and images named in the catalog. */
    private void media(Call c) throws IOException {
        String name = c.path.substring(c.path.lastIndexOf('/') + 1);
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
            sendMedia(c.ex, "image/png", MediaFiles.png(300, 300, catalog.colorForImage("img/" + name)));
            return;
        }
        if (!lower.endsWith(".wav")) {
            sendJson(c.ex, 404, fail(404, "No such file."));
            return;
        }
        JsonNode m = catalog.root().path("media");
        sendMedia(c.ex, "audio/wav", MediaFiles.wav(m.path("sampleSeconds").asDouble(5), m.path("sampleRate").asInt(8000),
                MediaFiles.toneFor(name)));
    }

    // ---------------------------------------- library ----------------------------------------

    private void syncPush(Call c) throws IOException {
        long time = users.push(c.user(), c.json());
        ObjectNode r = mapper.createObjectNode();
        r.put("lastUpdateTime", time);
        r.put("cleanUpdate", false);
        sendJson(c.ex, 200, ok(c, r));
    }

    private void syncPull(Call c) throws IOException {
        sendJson(c.ex, 200, ok(c, pull(c.user(), c.longParam("t", 0))));
    }

    /** The library changes since the time, with the songs of the music bought since then, but those the user removed. */
    private ObjectNode pull(String user, long since) {
        ObjectNode r = users.pull(user, since);
        ArrayNode bought = r.withArray("purchasedItems");
        for (Billing.Purchase p : purchases(user)) {
            Catalog.Entry e = catalog.find(p.itemId);
            if (e == null || p.time <= since) {
                continue;
            }
            // a bought album brings each of its songs
            for (Catalog.Entry song : e == catalog.parentOf(e) ? catalog.childrenOf(e) : Collections.singletonList(e)) {
                if (song.kind == Catalog.Kind.SONG && !users.removedPurchase(user, song.id())) {
                    bought.add(purchasedItem(song));
                }
            }
        }
        return r;
    }

    /** A bought song as a purchasedItems row (PurchasedItem). */
    private ObjectNode purchasedItem(Catalog.Entry song) {
        ObjectNode i = catalog.item(song);
        ObjectNode o = mapper.createObjectNode();
        o.put("updateStatus", "ADD").put("serverId", "pu-" + song.id()).put("synciid", song.id()).put("pliit", 3);
        o.set("syncin", i.get("t"));
        o.put("syncgid", i.path("gid").asText()).put("syncgimg", i.path("iu").asText()).put("plicu", i.path("cu").asText());
        o.set("syncgn", i.get("gn"));
        o.set("synccn", i.get("cn"));
        o.put("synccid", i.path("cid").asText()).put("synccimg", i.path("cim").asText()).put("syncmt", i.path("mt").asText());
        o.put("syncpd", true).put("syncpr", i.path("p").asText()).put("synccur", i.path("cr").asText());
        o.put("syncisiz", i.path("si").asLong()).put("syncilen", i.path("l").asText()).put("syncgd", false);
        o.set("syncut", i.get("ut"));
        o.set("syncgut", catalog.item(catalog.parentOf(song)).get("ut"));
        o.set("syncisl", i.get("sl"));
        return o;
    }

    /** The action batch as JSON text: the body, or the form field holding it. */
    private static String actionBody(Call c) {
        if (!c.body.trim().isEmpty() && !c.params.isEmpty() && c.body.contains("=") && !c.body.trim().startsWith("[")) {
            for (String v : c.params.values()) {
                if (v.trim().startsWith("[")) {
                    return v;
                }
            }
        }
        return c.body;
    }

    // ---------------------------------------- past the purchase check ----------------------------------------

    /** Purchases the billing recorded for the user and did not give the money back for. */
    private List<Billing.Purchase> purchases(String user) {
        List<Billing.Purchase> list = new ArrayList<>();
        for (Billing.Purchase p : billing.purchases(user)) {
            if (!"APPROVED".equals(p.refund)) {
                list.add(p);
            }
        }
        return list;
    }

    /** The user's running subscription to music (groupId null) or to one magazine, or null. */
    private Billing.Subscription subscription(String user, String mediaType, String groupId) {
        long now = System.currentTimeMillis();
        for (Billing.Subscription s : billing.subscriptions(user)) {
            if (s.mediaType.equals(mediaType) && Objects.equals(s.groupId, groupId) && s.start <= now && now < s.end) {
                return s;
            }
        }
        return null;
    }

    /** An entry the user may download: free, bought (itself or its group), or in a subscribed magazine. */
    private boolean owns(String user, Catalog.Entry e) {
        Catalog.Entry group = catalog.parentOf(e);
        for (Billing.Purchase p : purchases(user)) {
            if (p.itemId.equals(e.id()) || p.itemId.equals(group.id())) {
                return true;
            }
        }
        return catalog.isFree(e) || group.kind == Catalog.Kind.MAGAZINE && subscription(user, "MAGAZINE", group.id()) != null;
    }

    /** The item as an answer's member, with the link and locked key of its full media for this request. */
    private ObjectNode granted(Call c, Catalog.Entry e) throws IOException {
        ObjectNode item = catalog.item(e);
        String token = c.param("itemToken");
        if (catalog.isFree(e) && !c.path.equals("/api/v3/audio/stream")) {
            // what the catalog gives away goes out plain as a download: its sample (a stream is always locked)
            item.put("dl", c.base() + CONTEXT + "/media/" + e.text("sample"));
            return item;
        }
        ContentKeys keys = new ContentKeys(e.id());
        grants.put(token, keys);
        String keyHash = catalog.root().path("app").path("keyHash").asText();
        try {
            item.put("key", keys.wrappedKey(token, c.user(), keyHash));
            item.put("iv", keys.wrappedNonce(token, c.user(), keyHash));
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
        item.put("dl", c.base() + CONTEXT + "/media/content/" + e.id() + "." + (e.kind == Catalog.Kind.ISSUE ? "pdf" : "wav"));
        return item;
    }

    /** A content link answer: the item's group with the item (type ITEM) or all its items (GROUP). */
    private ObjectNode linkAnswer(Call c, Catalog.Entry e, boolean whole) throws IOException {
        Catalog.Entry g = catalog.parentOf(e);
        ArrayNode items = mapper.createArrayNode();
        for (Catalog.Entry child : whole ? catalog.childrenOf(g) : Collections.singletonList(e)) {
            items.add(whole ? catalog.item(child) : granted(c, child));
        }
        ObjectNode group = catalog.group(new Catalog.Stream(g.id(), catalog.title(g), "LIST", "ITEM", catalog.mediaOf(g), 0,
                new ArrayList<Catalog.Entry>()), 0, 0);
        group.set("i", items);
        group.put("ic", items.size());
        group.put("streamSize", items.size());
        List<ObjectNode> groups = new ArrayList<>();
        groups.add(group);
        ObjectNode r = category(catalog.title(g), "GROUP", 1, groups);
        Catalog.Entry composer = catalog.composerOf(g);
        if (composer != null) {
            r.set("a", catalog.composerInfo(composer));
        }
        return r;
    }

    /** /api/v3/content/link: an item (or group) the user may download, with its link. */
    private void contentLink(Call c) throws IOException {
        Catalog.Entry e = catalog.find(c.param("id"));
        if (e == null) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such item."));
        } else if (!owns(c.user(), e)) {
            sendJson(c.ex, 200, fail(ERR_NOT_PURCHASED, "This item has not been purchased."));
        } else {
            sendJson(c.ex, 200, ok(c, linkAnswer(c, e, "GROUP".equals(c.param("type")) || catalog.parentOf(e) == e)));
        }
    }

    /** /api/v3/audio/stream: a song's full track for a music subscriber, in both answer shapes the app reads. */
    private void stream(Call c) throws IOException {
        Catalog.Entry e = catalog.find(c.param("ids[]"));
        if (e == null || e.kind != Catalog.Kind.SONG) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such song."));
        } else if (subscription(c.user(), "AUDIO", null) == null) {
            sendJson(c.ex, 200, fail(ERR_NOT_PURCHASED, "No active subscription."));
        } else {
            ObjectNode r = linkAnswer(c, e, false);
            r.putArray("i").add(r.get("gl").get(0).get("i").get(0));
            sendJson(c.ex, 200, ok(c, r));
        }
    }

    /** /media/content/ID.EXT?itemToken=T: the full media of a granted item, locked with the grant's key. */
    private void lockedMedia(Call c) throws IOException {
        String name = c.path.substring(c.path.lastIndexOf('/') + 1);
        String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        ContentKeys keys = grants.get(c.param("itemToken"));
        Catalog.Entry e = catalog.find(id);
        if (keys == null || e == null || !keys.itemId.equals(id)) {
            sendJson(c.ex, 403, fail(403, "Not granted."));
            return;
        }
        JsonNode m = catalog.root().path("media");
        byte[] plain = e.kind == Catalog.Kind.ISSUE ? MediaFiles.pdf(Catalog.english(e.node.path("title")), e.node.path("pages").size())
                : MediaFiles.wav(e.node.path("lengthMs").asLong() / 1000.0, m.path("fullSampleRate").asInt(1000), MediaFiles.toneFor(name));
        try {
            sendMedia(c.ex, e.kind == Catalog.Kind.ISSUE ? "application/pdf" : "audio/wav", keys.lock(plain));
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    /** "paid": true means the item has to be paid for; every catalog item does but the free ones. */
    private void isPaid(Call c) throws IOException {
        Catalog.Entry e = catalog.find(c.param("id"));
        if (e == null) {
            sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such item."));
            return;
        }
        ObjectNode r = mapper.createObjectNode();
        r.put("paid", !catalog.isFree(e));
        sendJson(c.ex, 200, ok(c, r));
    }

    private ArrayNode plans(String mediaType) {
        ArrayNode list = mapper.createArrayNode();
        for (JsonNode plan : catalog.root().path("plans")) {
            if (mediaType == null || mediaType.equalsIgnoreCase(plan.path("mediaType").asText())) {
                ObjectNode p = ((ObjectNode) plan).deepCopy();
                p.remove("mediaType");
                list.add(p);
            }
        }
        return list;
    }

    /** The catalog's plan with this id, or else this period, for the media type; null when none. */
    private JsonNode plan(String mediaType, int id, String periodType, int multiplier) {
        for (JsonNode plan : catalog.root().path("plans")) {
            if (mediaType.equalsIgnoreCase(plan.path("mediaType").asText()) && (plan.path("id").asInt() == id
                    || id < 0 && plan.path("periodType").asText().equalsIgnoreCase(periodType) && plan.path("multiplier").asInt() == multiplier)) {
                return plan;
            }
        }
        return null;
    }

    /** A magazine's id as the app sends it (a number, 0 or absent for music); null for music. */
    private static String groupOf(JsonNode id) {
        String text = id.asText("");
        return text.isEmpty() || "0".equals(text) || "null".equals(text) ? null : text;
    }

    private void userSubscriptionInfo(Call c) throws IOException {
        String mediaType = c.param("mediaType") == null ? "AUDIO" : c.param("mediaType");
        Billing.Subscription s = subscription(c.user(), mediaType, groupOf(mapper.getNodeFactory().textNode(Objects.toString(c.param("contentGroupId"), ""))));
        ObjectNode r = mapper.createObjectNode();
        r.put("activePlan", s == null ? -1 : s.planId);
        r.put("renewalPlan", s == null ? -1 : s.renewalPlanId);
        r.set("plans", plans(mediaType));
        r.put("startDate", s == null ? 0 : s.start);
        r.put("endDate", s == null ? 0 : s.end);
        r.put("canceled", s != null && s.renewalPlanId < 0);
        if (s != null) {
            r.put("fundedWith", s.fundedWith);
            r.put("currentSubscriptionType", s.type);
        }
        sendJson(c.ex, 200, ok(c, r));
    }

    /** Cancel or reactivate a subscription's renewal. */
    private void renew(Call c, boolean renew) throws IOException {
        JsonNode body = c.json();
        answer(c, billing.renew(c.user(), body.path("mediaType").asText("AUDIO"), groupOf(body.path("groupId")), renew), ERR_NOT_PURCHASED);
    }

    /** A payment: an item, a plan, another plan for a subscription, or a redeem code for either. */
    private void pay(Call c) throws IOException {
        JsonNode body = c.json();
        Billing.Payment payment = new Billing.Payment();
        payment.user = c.user();
        payment.mediaType = body.path("mediaType").asText("AUDIO");
        payment.method = body.path("paymentMethodType").asText(c.path.contains("redeem") ? "REDEEM_CODE" : "OPERATOR_BILLING");
        payment.cardId = body.path("cardId").asText(null);
        // a typed code, or the group of a code offered to the device
        payment.code = body.path("token").asText(body.path("redeemGroupId").asText(null));
        payment.mode = c.path.contains("future") || c.path.endsWith("update") ? "UPDATE" : body.path("mode").asText("SUBSCRIPTION");
        payment.itemId = groupOf(body.has("groupId") ? body.path("groupId") : body.path("itemId"));
        if ("BUY".equals(payment.mode)) {
            Catalog.Entry e = catalog.find(payment.itemId);
            if (e == null) {
                sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such item."));
                return;
            }
            payment.price = e.text("price");
            payment.currency = e.text("currency");
        } else {
            JsonNode plan = plan(payment.mediaType, body.path("selectedPlanId").asInt(-1), body.path("periodType").asText(),
                    body.path("period").asInt());
            if (plan == null && !"REDEEM_CODE".equals(payment.method)) {
                sendJson(c.ex, 200, fail(ERR_INVALID_DATA, "No such plan."));
                return;
            }
            if (plan != null) {
                payment.planId = plan.path("id").asInt();
                payment.periodType = plan.path("periodType").asText();
                payment.multiplier = plan.path("multiplier").asInt();
                payment.price = plan.path("price").asText();
                payment.currency = plan.path("currency").asText();
            }
        }
        String refused = billing.pay(payment);
        sendJson(c.ex, 200, refused == null ? ok(c, mapper.createObjectNode().put("code", "OK")) : fail(ERR_REFUSED, refused));
    }

    /** SUCCESS when the billing did it, else its reason under the given code. */
    private void answer(Call c, String refused, int code) throws IOException {
        sendJson(c.ex, 200, refused == null ? ok(c, mapper.getNodeFactory().booleanNode(true)) : fail(code, refused));
    }

    private void paymentMethods(Call c) throws IOException {
        ArrayNode list = mapper.createArrayNode();
        ObjectNode operator = list.addObject().putObject("r");
        operator.put("code", "OK");
        operator.put("type", "OPERATOR_BILLING");
        operator.putArray("availablePM").addObject()
                .put("type", "OPERATOR_BILLING")
                .put("networkName", "Local operator");
        ObjectNode card = list.addObject().putObject("r");
        card.put("code", "OK");
        card.put("type", "CREDIT_CARD");
        ArrayNode cards = card.putArray("availablePM");
        for (Billing.Card saved : billing.cards(c.user())) {
            cards.addObject().put("type", "CREDIT_CARD").put("id", saved.id).put("hint", saved.hint)
                    .put("networkName", saved.network).put("month", saved.month).put("year", saved.year);
        }
        sendJson(c.ex, 200, ok(c, list));
    }

    /** Card billing is on; its tokenizer is this server's own, which asks the billing. */
    private void cardBilling(Call c) throws IOException {
        ObjectNode r = mapper.createObjectNode();
        r.put("enabled", true);
        r.put("url", c.base() + CONTEXT + "/checkout/tokens/card");
        r.put("pk", "pk_local_stand_in");
        sendJson(c.ex, 200, ok(c, r));
    }

    private void tokenizer(Call c) throws IOException {
        JsonNode card = c.json();
        String token = billing.tokenize(card.path("number").asText(), card.path("expiryMonth").asText(),
                card.path("expiryYear").asText(), card.path("cvv").asText());
        ObjectNode o = mapper.createObjectNode();
        if (token == null) {
            o.put("errorCode", "card_refused");
            o.put("message", "The billing refuses this card.");
        } else {
            o.put("id", token);
        }
        sendJson(c.ex, token == null ? 402 : 200, o);
    }

    /** The user's transactions, as the purchase history reads them: purchases, then subscriptions. */
    private ArrayNode transactions(String user) {
        ArrayNode list = mapper.createArrayNode();
        for (Billing.Purchase p : billing.purchases(user)) {
            Catalog.Entry e = catalog.find(p.itemId);
            if (e == null) {
                continue;
            }
            Catalog.Entry g = catalog.parentOf(e);
            ObjectNode o = transaction(list, "BUY", p.transactionId, e.id(), g, catalog.mediaOf(e), p.price, p.currency, p.fundedWith, p.time);
            o.set("in", catalog.title(e));
            o.put("im", catalog.item(e).path("iu").asText());
            o.put("tp", e == g ? "GROUP" : "ITEM");
            o.put("trref", p.refund);
            o.put("c", p.time);
            o.set("gn", catalog.title(g));
        }
        long now = System.currentTimeMillis();
        for (Billing.Subscription s : billing.subscriptions(user)) {
            Catalog.Entry magazine = s.groupId == null ? null : catalog.find(s.groupId);
            JsonNode plan = plan(s.mediaType, s.planId, null, 0);
            ObjectNode o = transaction(list, "SUBSCRIPTION", s.transactionId, s.groupId == null ? "0" : s.groupId, magazine,
                    s.mediaType, s.price, s.currency, s.fundedWith, s.start);
            o.set("in", magazine != null ? catalog.title(magazine) : Catalog.titleOf(plan == null ? "" : plan.path("description").asText(), ""));
            o.put("im", magazine != null ? catalog.item(magazine).path("iu").asText() : "");
            o.put("tp", "GROUP");
            o.put("subpertyp", plan == null ? "MONTH" : plan.path("periodType").asText());
            o.put("subper", plan == null ? 1 : plan.path("multiplier").asInt());
            o.put("subst", now < s.end ? "IN_PROGRESS" : "FINISHED");
            o.put("subfr", s.start);
            o.put("subto", s.end);
            o.put("subtyp", s.type);
        }
        return list;
    }

    private ObjectNode transaction(ArrayNode list, String mode, long id, String itemId, Catalog.Entry group, String mediaType,
                                   String price, String currency, String fundedWith, long time) {
        ObjectNode o = list.addObject();
        o.put("trmod", mode);
        o.put("trupst", "ADD");
        o.put("trid", id);
        o.put("ii", Long.parseLong(itemId));
        o.put("gid", group == null ? 0 : Long.parseLong(group.id()));
        o.put("mt", mediaType);
        o.put("at", price);
        o.put("cr", currency);
        o.put("trfndwith", fundedWith);
        o.put("showaspur", false);
        o.put("upt", time);
        return o;
    }
}
