/*
 * Stand-in for the content server (not part of the app): the catalog the ContentServer stand-in
 * answers from. It reads catalog.json and turns its rows into the JSON shapes the app's models
 * read (BaseItem and its subtypes, ItemsGroup, ComposerInfo, Category, SubscriptionPlan, ...).
 */
package com.samsung.srjo.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {

    /** Kinds of catalog rows, named after the tables of catalog.json. */
    enum Kind { COMPOSER, ALBUM, SONG, MAGAZINE, ISSUE, RINGTONE_GROUP, RINGTONE, CURATOR, PLAYLIST, PAGE, LINK, STREAM, CATEGORY }

    /** One catalog row and its kind. */
    static final class Entry {
        final Kind kind;
        final ObjectNode node;

        Entry(Kind kind, ObjectNode node) {
            this.kind = kind;
            this.node = node;
        }

        String id() {
            return node.path("id").asText();
        }

        String text(String field) {
            return node.path(field).asText(null);
        }
    }

    /** A stream-like list: what ItemsGroup carries before paging. */
    static final class Stream {
        final String id;
        final ObjectNode title;
        final String layout;
        final String itemType;
        final String mediaType;
        final int size;
        final List<Entry> items;

        Stream(String id, ObjectNode title, String layout, String itemType, String mediaType, int size, List<Entry> items) {
            this.id = id;
            this.title = title;
            this.layout = layout;
            this.itemType = itemType;
            this.mediaType = mediaType;
            this.size = size;
            this.items = items;
        }
    }

    static final JsonNodeFactory NF = JsonNodeFactory.instance;

    private final JsonNode root;
    private final Map<String, Entry> byId = new LinkedHashMap<>();
    private final Map<Kind, List<Entry>> byKind = new LinkedHashMap<>();

    private Catalog(JsonNode root) {
        this.root = root;
        index("composers", Kind.COMPOSER);
        index("albums", Kind.ALBUM);
        index("songs", Kind.SONG);
        index("magazines", Kind.MAGAZINE);
        index("issues", Kind.ISSUE);
        index("ringtoneGroups", Kind.RINGTONE_GROUP);
        index("ringtones", Kind.RINGTONE);
        index("curators", Kind.CURATOR);
        index("playlists", Kind.PLAYLIST);
        index("pages", Kind.PAGE);
        index("links", Kind.LINK);
        index("streams", Kind.STREAM);
        index("categories", Kind.CATEGORY);
    }

    static Catalog read(InputStream in) throws IOException {
        return new Catalog(new ObjectMapper().readTree(in));
    }

    private void index(String table, Kind kind) {
        List<Entry> list = new ArrayList<>();
        for (JsonNode n : root.path(table)) {
            Entry e = new Entry(kind, (ObjectNode) n);
            list.add(e);
            // streams and categories share the small id range and are looked up by kind
            if (kind != Kind.STREAM && kind != Kind.CATEGORY) {
                byId.put(e.id(), e);
            }
        }
        byKind.put(kind, list);
    }

    JsonNode root() {
        return root;
    }

    Entry find(String id) {
        return id == null ? null : byId.get(id);
    }

    Entry find(Kind kind, String id) {
        for (Entry e : all(kind)) {
            if (e.id().equals(id)) {
                return e;
            }
        }
        return null;
    }

    List<Entry> all(Kind kind) {
        List<Entry> list = byKind.get(kind);
        return list == null ? Collections.<Entry>emptyList() : list;
    }

    List<Entry> refs(Entry e, String field) {
        List<Entry> list = new ArrayList<>();
        for (JsonNode id : e.node.path(field)) {
            Entry ref = find(id.asText());
            if (ref != null) {
                list.add(ref);
            }
        }
        return list;
    }

    Entry ref(Entry e, String field) {
        return find(e.text(field));
    }

    /** The store (StoreType name) an entry belongs to. */
    String storeOf(Entry e) {
        switch (e.kind) {
            case MAGAZINE:
            case ISSUE:
                return "MAGAZINE";
            case RINGTONE_GROUP:
            case RINGTONE:
                return "RINGTONE";
            case COMPOSER:
                for (Entry g : all(Kind.RINGTONE_GROUP)) {
                    if (e.id().equals(g.text("composer"))) {
                        return "RINGTONE";
                    }
                }
                return "MUSIC";
            case CATEGORY:
                return e.text("store");
            default:
                return "MUSIC";
        }
    }

    /** The MediaType name of an entry, the "mt" the app picks the item class by. */
    String mediaOf(Entry e) {
        String store = storeOf(e);
        if ("MAGAZINE".equals(store)) {
            return "MAGAZINE";
        }
        if ("RINGTONE".equals(store)) {
            return "RINGTONE";
        }
        return "AUDIO";
    }

    /** Category id of an entry (songs take their album's, issues their magazine's, ...). */
    String categoryOf(Entry e) {
        switch (e.kind) {
            case SONG:
                return categoryOf(ref(e, "album"));
            case ISSUE:
                return categoryOf(ref(e, "magazine"));
            case RINGTONE:
                return categoryOf(ref(e, "group"));
            default:
                return e.text("category");
        }
    }

    /** Composer of an entry, or null. */
    Entry composerOf(Entry e) {
        if (e == null) {
            return null;
        }
        switch (e.kind) {
            case COMPOSER:
                return e;
            case SONG:
                return composerOf(ref(e, "album"));
            case RINGTONE:
                return composerOf(ref(e, "group"));
            case ALBUM:
            case RINGTONE_GROUP:
                return ref(e, "composer");
            default:
                return null;
        }
    }

    /** An entry the catalog gives away ("free": true): it needs no purchase. */
    boolean isFree(Entry e) {
        return e.node.path("free").asBoolean(false);
    }

    /** Parent group of an item, or the entry itself when it is a group. */
    Entry parentOf(Entry e) {
        switch (e.kind) {
            case SONG:
                return ref(e, "album");
            case ISSUE:
                return ref(e, "magazine");
            case RINGTONE:
                return ref(e, "group");
            default:
                return e;
        }
    }

    /** The children of a group entry. */
    List<Entry> childrenOf(Entry e) {
        switch (e.kind) {
            case ALBUM:
            case PLAYLIST:
                return refs(e, "songs");
            case MAGAZINE:
                return refs(e, "issues");
            case RINGTONE_GROUP:
                return refs(e, "ringtones");
            case CURATOR:
                List<Entry> list = new ArrayList<>();
                for (Entry p : all(Kind.PLAYLIST)) {
                    if (e.id().equals(p.text("curator"))) {
                        list.add(p);
                    }
                }
                return list;
            default:
                return Collections.emptyList();
        }
    }

    ObjectNode title(Entry e) {
        JsonNode t = e == null ? null : e.node.get("title");
        return t instanceof ObjectNode ? ((ObjectNode) t).deepCopy() : NF.objectNode().put("en", t == null ? "" : t.asText());
    }

    static String english(JsonNode title) {
        if (title == null) {
            return "";
        }
        if (title.isObject()) {
            return title.path("en").asText(title.elements().hasNext() ? title.elements().next().asText() : "");
        }
        return title.asText();
    }

    /** True when any language of the title, or of its composer, holds the term. */
    boolean matches(Entry e, String term) {
        if (term == null || term.trim().isEmpty()) {
            return false;
        }
        String t = term.trim().toLowerCase(Locale.ROOT);
        for (Iterator<JsonNode> it = e.node.path("title").elements(); it.hasNext(); ) {
            if (it.next().asText().toLowerCase(Locale.ROOT).contains(t)) {
                return true;
            }
        }
        Entry c = composerOf(e);
        if (c != null && c != e) {
            for (Iterator<JsonNode> it = c.node.path("title").elements(); it.hasNext(); ) {
                if (it.next().asText().toLowerCase(Locale.ROOT).contains(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    int color(Entry e) {
        return MediaFiles.parseColor(e.text("color"), MediaFiles.colorFor(e.id()));
    }

    /** Colour to draw for an image file name: the colour of the row that names it. */
    int colorForImage(String file) {
        for (Entry e : byId.values()) {
            if (file.equals(e.text("image")) || file.equals(e.text("cover"))) {
                return color(e);
            }
            for (JsonNode p : e.node.path("pages")) {
                if (file.equals(p.asText())) {
                    return MediaFiles.colorFor(file);
                }
            }
        }
        return MediaFiles.colorFor(file);
    }

    /** Sample length in milliseconds, from media.sampleSeconds. */
    long sampleMillis() {
        return root.path("media").path("sampleSeconds").asLong(5) * 1000L;
    }

    // ------------------------------------------------------------------------------------------
    // JSON in the shapes of the app's models
    // ------------------------------------------------------------------------------------------

    private static ArrayNode useTypes(String... types) {
        ArrayNode a = NF.arrayNode();
        for (String t : types) {
            a.add(t);
        }
        return a;
    }

    /** One entry as a BaseItem ("mt" picks MusicItem, MagazineItem or RingtoneItem). */
    ObjectNode item(Entry e) {
        ObjectNode o = NF.objectNode();
        o.put("mt", mediaOf(e));
        o.put("id", e.id());
        o.set("t", title(e));
        Entry composer = composerOf(e);
        if (composer != null) {
            o.put("cid", composer.id());
            o.set("cn", title(composer));
            o.put("cim", composer.text("image"));
        }
        switch (e.kind) {
            case SONG: {
                Entry album = ref(e, "album");
                o.put("it", "ITEM");
                o.put("gid", album.id());
                o.set("gn", title(album));
                o.put("iu", album.text("image"));
                o.put("cu", album.text("image"));
                o.put("p", e.text("price"));
                o.put("cr", e.text("currency"));
                o.set("sl", NF.arrayNode().add(e.text("sample")));
                long length = e.node.path("lengthMs").asLong();
                o.put("pld", length);
                o.put("l", String.valueOf(length));
                o.put("sle", Math.min(length, sampleMillis()));
                o.put("si", fullSize(length));
                o.put("ex", "mp3");
                o.put("trck", e.node.path("track").asInt());
                o.put("year", album.node.path("year").asInt());
                o.put("expl", e.node.path("explicit").asBoolean(false));
                if (e.node.path("explicit").asBoolean(false)) {
                    // An explicit title carries the "(E)" prefix, which the app draws as its badge.
                    ObjectNode marked = NF.objectNode();
                    for (Iterator<Map.Entry<String, JsonNode>> it = o.get("t").fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> t = it.next();
                        marked.put(t.getKey(), "(E) " + t.getValue().asText());
                    }
                    o.set("t", marked);
                }
                o.set("ut", useTypes("STREAM", "PERMANENT_DOWNLOAD", "CONDITIONAL_DOWNLOAD"));
                break;
            }
            case ALBUM: {
                List<Entry> songs = childrenOf(e);
                o.put("it", "GROUP");
                o.put("gid", e.id());
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                o.put("p", e.text("price"));
                o.put("cr", e.text("currency"));
                o.put("ic", songs.size());
                o.put("year", e.node.path("year").asInt());
                o.put("pld", totalLength(songs));
                o.set("ut", useTypes("STREAM", "PERMANENT_DOWNLOAD", "CONDITIONAL_DOWNLOAD"));
                break;
            }
            case COMPOSER:
                o.put("it", "COMPOSER");
                o.put("iu", e.text("image"));
                o.put("cu", e.text("cover"));
                o.put("va", false);
                break;
            case MAGAZINE: {
                o.put("it", "GROUP");
                o.put("gid", e.id());
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                o.put("ci", e.text("image"));
                o.put("p", e.text("price"));
                o.put("cr", e.text("currency"));
                o.put("ic", childrenOf(e).size());
                o.put("mc", false);
                o.set("ut", useTypes("PERMANENT_DOWNLOAD"));
                break;
            }
            case ISSUE: {
                Entry magazine = ref(e, "magazine");
                ArrayNode pages = NF.arrayNode();
                for (JsonNode p : e.node.path("pages")) {
                    pages.add(p.asText());
                }
                o.put("it", "ITEM");
                o.put("gid", magazine.id());
                o.set("gn", title(magazine));
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                o.put("ci", e.text("image"));
                o.set("sl", pages);
                o.put("rd", e.node.path("readingDirection").asText("LTR"));
                o.put("p", e.text("price"));
                o.put("cr", e.text("currency"));
                o.put("ic", pages.size());
                o.put("ex", "pdf");
                o.put("mc", false);
                o.set("ut", useTypes("PERMANENT_DOWNLOAD"));
                break;
            }
            case RINGTONE_GROUP: {
                o.put("it", "GROUP");
                o.put("gid", e.id());
                o.set("gn", title(e));
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                o.put("p", e.text("price"));
                o.put("cr", e.text("currency"));
                o.put("ic", childrenOf(e).size());
                o.set("ut", useTypes("PERMANENT_DOWNLOAD"));
                break;
            }
            case RINGTONE: {
                Entry group = ref(e, "group");
                long length = e.node.path("lengthMs").asLong();
                o.put("it", "ITEM");
                o.put("gid", group.id());
                o.set("gn", title(group));
                o.put("iu", group.text("image"));
                o.put("cu", group.text("image"));
                o.set("sl", NF.arrayNode().add(e.text("sample")));
                o.put("pld", length);
                o.put("l", String.valueOf(length));
                o.put("sle", Math.min(length, sampleMillis()));
                o.put("ex", "mp3");
                o.put("p", e.text("price"));
                o.put("cr", e.text("currency"));
                o.set("ut", useTypes("PERMANENT_DOWNLOAD"));
                break;
            }
            case CURATOR:
                o.put("it", "CURATOR");
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                o.put("ic", childrenOf(e).size());
                break;
            case PLAYLIST: {
                Entry curator = ref(e, "curator");
                List<Entry> songs = childrenOf(e);
                o.put("it", "PLAYLIST");
                o.put("gid", e.id());
                if (curator != null) {
                    o.put("cid", curator.id());
                    o.set("cn", title(curator));
                    o.put("cim", curator.text("image"));
                }
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                o.put("tabcu", e.text("image"));
                o.put("ic", songs.size());
                o.put("pld", totalLength(songs));
                o.set("ut", useTypes("STREAM"));
                break;
            }
            case PAGE:
                o.put("it", "PAGE");
                o.put("iu", e.text("image"));
                o.put("cu", e.text("image"));
                break;
            case LINK:
                // A GENERIC row's card: a page opened outside the app. Its link is a path of this
                // server; ContentServer sends it whole.
                o.put("mt", "NULL");
                o.set("dt", title(e));
                o.put("iu", e.text("image"));
                o.put("lnk", e.text("link"));
                o.put("external", true);
                break;
            default:
                o.put("it", "ALL");
                break;
        }
        // Whatever has a price is paid for ("pd"), but what the catalog gives away.
        if (o.has("p")) {
            o.put("pd", !isFree(e));
        }
        return o;
    }

    /** Bytes of an item's full media as the server sends it: header, WAV header and 16-bit samples. */
    private long fullSize(long lengthMs) {
        return 14 + 44 + lengthMs * root.path("media").path("fullSampleRate").asInt(1000) / 1000 * 2;
    }

    private long totalLength(List<Entry> items) {
        long sum = 0;
        for (Entry s : items) {
            sum += s.node.path("lengthMs").asLong();
        }
        return sum;
    }

    /**
     * A stream as an ItemsGroup holding items [offset, offset + size) of it; size 0 or less
     * means all the rest. "ic" is the whole count, so the app can page.
     */
    ObjectNode group(Stream s, int offset, int size) {
        ObjectNode o = NF.objectNode();
        o.put("id", s.id);
        o.set("t", s.title);
        o.put("it", s.itemType);
        o.put("mt", s.mediaType);
        ArrayNode items = NF.arrayNode();
        for (Entry e : page(s.items, offset, size)) {
            items.add(item(e));
        }
        o.set("i", items);
        o.put("ic", s.items.size());
        // ItemsGroup members the app reads by their bean names; streamSize is the stream's whole
        // length (the app hides "more" once that many items are shown, and loads that many at once
        // for a list of songs)
        o.put("streamSize", s.items.size());
        o.put("layoutModeEnum", s.layout);
        o.put("visibleColumns", "GRID".equals(s.layout) ? 2 : 1);
        // width over height of a GENERIC row's cards
        o.put("heightRatio", 2);
        o.put("textPosition", "OUTER");
        o.put("horizontalAlignment", "START");
        o.put("verticalAlignment", "BOTTOM");
        return o;
    }

    /** The group page of one group entry (album, magazine, ringtone group, playlist). */
    ObjectNode entityGroup(Entry g, int offset, int size) {
        List<Entry> children = childrenOf(g);
        String itemType = g.kind == Kind.CURATOR ? "PLAYLIST" : "ITEM";
        ObjectNode o = group(new Stream(g.id(), title(g), "LIST", itemType, mediaOf(g), 0, children), offset, size);
        ObjectNode self = item(g);
        for (String key : new String[]{"cn", "p", "cr", "cu", "iu", "ut", "pld", "mc"}) {
            if (self.has(key)) {
                o.set(key, self.get(key));
            }
        }
        o.put("va", false);
        o.put("year", g.node.path("year").asInt());
        return o;
    }

    /** ComposerInfo, the "a" member of a composer or group answer. */
    ObjectNode composerInfo(Entry c) {
        ObjectNode o = NF.objectNode();
        o.put("cid", c.id());
        o.set("cn", title(c));
        o.put("iu", c.text("image"));
        o.put("cu", c.text("cover"));
        o.put("va", false);
        int groups = 0, items = 0;
        for (Entry a : all(Kind.ALBUM)) {
            if (c.id().equals(a.text("composer"))) {
                groups++;
                items += childrenOf(a).size();
            }
        }
        for (Entry a : all(Kind.RINGTONE_GROUP)) {
            if (c.id().equals(a.text("composer"))) {
                groups++;
                items += childrenOf(a).size();
            }
        }
        o.put("groupCount", groups);
        o.put("itemCount", items);
        return o;
    }

    /** A catalog stream row with its items looked up. */
    Stream stream(String id) {
        Entry s = find(Kind.STREAM, id);
        if (s == null) {
            return null;
        }
        return new Stream(s.id(), title(s), s.node.path("layout").asText("LIST"), s.node.path("type").asText("ITEM"),
                s.node.path("media").asText("AUDIO"), s.node.path("size").asInt(5), refs(s, "items"));
    }

    /** Home streams of a store (StoreType name). */
    List<Stream> home(String store) {
        List<Stream> list = new ArrayList<>();
        for (JsonNode id : root.path("home").path(store)) {
            Stream s = stream(id.asText());
            if (s != null) {
                list.add(s);
            }
        }
        return list;
    }

    static ObjectNode titleOf(String en, String ar) {
        return NF.objectNode().put("en", en).put("ar", ar);
    }

    static <T> List<T> page(List<T> list, int offset, int size) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = size <= 0 ? list.size() : Math.min(list.size(), from + size);
        return list.subList(from, to);
    }
}
