/*
 * Keeps cookies across process restarts by mirroring a JDK in-memory CookieStore into one JSON
 * array held under a single shared-preferences key. The constructor calls load, which rebuilds the
 * in-memory store and two side maps from that array. Each of add, remove and removeAll changes the
 * store and the maps, then calls save, which rewrites the whole array from the store's current
 * cookies. The maps keep what is needed for saving that the store does not hand back: the uri a
 * cookie came with and its absolute expiry time. Every public method is synchronized on the
 * instance, so the store and the maps change together.
 */
package com.samsung.srjo.redemption.utilities.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.srjo.redemption.utilities.SamLogger;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A CookieStore kept in the app's shared preferences, so cookies set during one request (the
 * operator identification redirects) are still there for the next request and after a restart.
 * Lookups are answered by the JDK's in-memory store; every change is written back at once.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = "PersistentCookieStore";
    private static final String COOKIE_PREFS = "cookie_store";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences prefs;
    private final CookieStore store = new CookieManager().getCookieStore();
    /**
     * The uri each cookie was added under and the time its max age runs out (-1 for a session
     * cookie), by name, domain and path, which is what identifies a cookie.
     */
    private final Map<String, URI> uris = new HashMap<>();
    /**
     * Kept in epoch milliseconds, because HttpCookie carries only a relative max age and that has
     * to be recomputed after a restart.
     */
    private final Map<String, Long> expiries = new HashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Cookies with the same name, domain and path share one map entry, and a null domain or path
     * is joined in as the text null.
     */
    private static String key(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    /**
     * Cookies whose max age ran out while stored are dropped; the others get what is left of it.
     */
    private synchronized void load() {
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // An entry without expiresAt reads as -1, a session cookie, and is kept.
                long expiresAt = obj.optLong("expiresAt", -1);
                if (expiresAt != -1 && expiresAt <= now) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(obj.getString("name"), obj.optString("value", ""));
                cookie.setDomain(obj.optString("domain", null));
                cookie.setPath(obj.optString("path", null));
                cookie.setSecure(obj.optBoolean("secure"));
                cookie.setHttpOnly(obj.optBoolean("httpOnly"));
                cookie.setVersion(obj.optInt("version"));
                // Turns the absolute expiry back into seconds left. For example, an expiry 90,500
                // ms after now gives a max age of 90, because integer division drops the rest.
                cookie.setMaxAge(expiresAt == -1 ? -1 : (expiresAt - now) / 1000);
                // An entry saved without a uri is added back with a null uri.
                URI uri = obj.has("uri") ? new URI(obj.getString("uri")) : null;
                store.add(uri, cookie);
                uris.put(key(cookie), uri);
                expiries.put(key(cookie), expiresAt);
            }
        } catch (Exception e) {
            // A bad entry or unreadable JSON ends the loop, and the cookies loaded before it stay
            // in memory.
            SamLogger.error(TAG, "could not read the stored cookies", e);
        }
    }

    private synchronized void save() {
        try {
            JSONArray array = new JSONArray();
            // Only cookies the store returns here are written. A cookie with no map entry is saved
            // with no uri and an expiry of -1.
            for (HttpCookie cookie : store.getCookies()) {
                String key = key(cookie);
                JSONObject obj = new JSONObject();
                URI uri = uris.get(key);
                if (uri != null) {
                    obj.put("uri", uri.toString());
                }
                obj.put("name", cookie.getName());
                obj.put("value", cookie.getValue());
                obj.put("domain", cookie.getDomain());
                obj.put("path", cookie.getPath());
                obj.put("secure", cookie.getSecure());
                obj.put("httpOnly", cookie.isHttpOnly());
                obj.put("version", cookie.getVersion());
                Long expiresAt = expiries.get(key);
                obj.put("expiresAt", expiresAt == null ? -1 : expiresAt);
                array.put(obj);
            }
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit().putString(KEY_COOKIES, array.toString()).apply();
        } catch (Exception e) {
            SamLogger.error(TAG, "could not store the cookies", e);
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        String key = key(cookie);
        uris.put(key, uri);
        // Converts the max age in seconds to an absolute time. A max age of 3600 gives now +
        // 3,600,000 ms, and a negative one marks a session cookie as -1. A max age of 0 gives now,
        // which load then drops.
        expiries.put(key, cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // Reads go only to the in-memory store and never touch the preferences.
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        // The map entries are dropped and the preferences rewritten whether or not the store held
        // the cookie.
        uris.remove(key(cookie));
        expiries.remove(key(cookie));
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        uris.clear();
        expiries.clear();
        // Saving the emptied store writes an empty array.
        save();
        return removed;
    }
}
