/*
 * Stand-in for the content server (not part of the app): what the ContentServer stand-in keeps
 * in memory about users: access tokens, each user's synced library (playlists, follows, history,
 * favorites, search history, the purchases the user removed from it) and what the app posts
 * (actions, logs, play counts).
 */
package com.samsung.srjo.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class UserData {

    /** The OfflineUserData lists the server stores; purchasedItems is not among them. */
    static final String[] LIBRARY_LISTS = {"playlists", "searchHistoryItems", "followItems", "historyItems", "favoriteItems"};

    private static final String ANONYMOUS = "anonymous";

    /** One stored library row and the server time it last changed. */
    private static final class Row {
        ObjectNode node;
        long changed;
        boolean deleted;
    }

    private final Map<String, String> tokenUsers = new HashMap<>();
    private final Map<String, Map<String, List<Row>>> libraries = new HashMap<>();
    private final Map<String, Set<String>> removedPurchases = new HashMap<>();
    private final List<String> actions = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> playCounts = new ArrayList<>();
    private final AtomicLong tokenCounter = new AtomicLong();
    private final AtomicLong serverIdCounter = new AtomicLong();
    private long clock;

    /** A new access token for the e-mail (empty for a guest). */
    synchronized String issueToken(String email) {
        String token = "tk-" + tokenCounter.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
        tokenUsers.put(token, email == null || email.isEmpty() ? ANONYMOUS : email);
        return token;
    }

    /** The user a token belongs to; an unknown or missing token is the anonymous user. */
    synchronized String userOf(String token) {
        String user = token == null ? null : tokenUsers.get(token);
        return user == null ? ANONYMOUS : user;
    }

    private long tick() {
        long now = System.currentTimeMillis();
        clock = Math.max(clock + 1, now);
        return clock;
    }

    private Map<String, List<Row>> library(String user) {
        Map<String, List<Row>> lib = libraries.get(user);
        if (lib == null) {
            lib = new LinkedHashMap<>();
            for (String name : LIBRARY_LISTS) {
                lib.put(name, new ArrayList<Row>());
            }
            libraries.put(user, lib);
        }
        return lib;
    }

    private static boolean isDelete(JsonNode status) {
        return status != null && ("DELETE".equalsIgnoreCase(status.asText()) || status.asInt(0) == 2);
    }

    private static boolean sameRow(Row row, JsonNode in) {
        String serverId = in.path("serverId").asText("");
        if (!serverId.isEmpty() && !"null".equals(serverId)) {
            return serverId.equals(row.node.path("serverId").asText());
        }
        JsonNode clientId = in.get("syncclintid");
        return clientId != null && clientId.asText().equals(row.node.path("syncclintid").asText());
    }

    /**
     * Applies the rows one push of OfflineUserData carries: DELETE rows remove, others are added
     * or replace the row with the same serverId (or client id); a purchasedItems DELETE row is kept
     * as the user's removal of that purchase. Returns the server time.
     */
    synchronized long push(String user, JsonNode data) {
        Map<String, List<Row>> lib = library(user);
        long now = tick();
        for (String name : LIBRARY_LISTS) {
            for (JsonNode in : data.path(name)) {
                if (!in.isObject()) {
                    continue;
                }
                List<Row> rows = lib.get(name);
                Row row = null;
                for (Row r : rows) {
                    if (sameRow(r, in)) {
                        row = r;
                        break;
                    }
                }
                if (row == null) {
                    row = new Row();
                    rows.add(row);
                }
                ObjectNode copy = ((ObjectNode) in).deepCopy();
                String serverId = copy.path("serverId").asText("");
                if (serverId.isEmpty() || "null".equals(serverId)) {
                    String kept = row.node == null ? "" : row.node.path("serverId").asText("");
                    copy.put("serverId", kept.isEmpty() ? "sv-" + serverIdCounter.incrementAndGet() : kept);
                }
                row.node = copy;
                row.deleted = isDelete(in.get("updateStatus"));
                row.changed = now;
            }
        }
        for (JsonNode in : data.path("purchasedItems")) {
            if (isDelete(in.get("updateStatus"))) {
                removedPurchases.computeIfAbsent(user, u -> new HashSet<>()).add(in.path("synciid").asText());
            }
        }
        return now;
    }

    /** Whether the user removed this bought item from the library (a DELETE row of purchasedItems). */
    synchronized boolean removedPurchase(String user, String itemId) {
        return removedPurchases.getOrDefault(user, Collections.<String>emptySet()).contains(itemId);
    }

    /**
     * OfflineUserData with the rows changed after the given time (deletions too, except on a
     * first pull from 0), and the server time as lastUpdateTime. purchasedItems is left empty
     * for the server to fill from the billing's records.
     */
    synchronized ObjectNode pull(String user, long since) {
        Map<String, List<Row>> lib = library(user);
        ObjectNode out = Catalog.NF.objectNode();
        for (String name : LIBRARY_LISTS) {
            ArrayNode list = out.putArray(name);
            for (Row r : lib.get(name)) {
                if (r.changed > since && !(r.deleted && since == 0)) {
                    list.add(r.node.deepCopy());
                }
            }
        }
        out.putArray("purchasedItems");
        out.put("lastUpdateTime", tick());
        out.put("cleanUpdate", false);
        return out;
    }

    synchronized void addAction(String body) {
        actions.add(body);
    }

    synchronized void addLog(String body) {
        logs.add(body);
    }

    synchronized void addPlayCount(String body) {
        playCounts.add(body);
    }

    synchronized List<String> actions() {
        return Collections.unmodifiableList(new ArrayList<>(actions));
    }

    synchronized List<String> logs() {
        return Collections.unmodifiableList(new ArrayList<>(logs));
    }
}
