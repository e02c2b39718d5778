/*
 * Wraps one SharedPreferences store and a single Editor that is created with it and reused by
 * every write. getInstance lazily builds a process-wide instance over the default preferences of
 * the context from Redemption.getInstance(), while the public constructor opens a named file
 * instead. Setters called with commit true write through apply() at once. With false they only
 * stage the change on the shared editor, and it stays there until apply(), removeKey or a later
 * committing setter flushes every staged change together. Objects are stored as JSON strings
 * through Jackson.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.Redemption;

import java.io.IOException;

public class SamPreferencesManager {

    private static SamPreferencesManager instance = null;
    private android.content.SharedPreferences sharedPreferences;
    private android.content.SharedPreferences.Editor editor;

    private SamPreferencesManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
    }

    public SamPreferencesManager(Context context , String preFile) {
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = context.getSharedPreferences(preFile, 0);
        editor = sharedPreferences.edit();
    }

    public static synchronized SamPreferencesManager getInstance()
    {
        // Built from whatever Redemption.getInstance() returns on the first call and reused
        // afterwards; synchronized so concurrent first calls create only one instance.
        if(instance == null)
            instance = new SamPreferencesManager(Redemption.getInstance());

        return instance;
    }


    public boolean isKeyExist(String key){
        return sharedPreferences.contains(key);
    }

    public void apply(){
        editor.apply();
    }

    public boolean getBooleanValueForKey(String key)
    {
        return sharedPreferences.getBoolean(key, false);
    }

    public boolean getBooleanValueForKey(String key, boolean defaultValue)
    {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * A missing key reads as an empty string; any read or parse failure is swallowed and null is
     * returned, so null means either absent or unreadable.
     */
    public Object getObjectValueForKey(String key, Class valType)
    {
        ObjectMapper mapper = new ObjectMapper();

        String pref = sharedPreferences.getString(key, "");


        Object value = null;
        try {
            value = mapper.readValue(pref, valType);
        } catch (IOException e) {}

        return value;
    }

    public void setBooleanValueForKey(String key, boolean value)
    {
        setBooleanValueForKey(key, value, true);
    }

    public void setBooleanValueForKey(String key, boolean value, boolean commit)
    {
        if(commit)
        {
            editor.putBoolean(key, value).apply();
        }
        else {
            editor.putBoolean(key, value);
        }
    }

    public String getStringValue(String key, String defaultValue)
    {
        return sharedPreferences.getString(key, defaultValue);
    }

    public long getLongValue(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public void setStringValueForKey(String key, String value)
    {
        setStringValueForKey(key, value, true);
    }
    public void setStringValueForKey(String key, String value, boolean commit)
    {
        if(commit)
        {
            editor.putString(key, value).apply();
        }
        else
        {
            editor.putString(key, value);
        }
    }

    public int getIntValue(String key, int defaultValue)
    {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void setIntValueForKey(String key, int value)
    {
        setIntValueForKey(key, value,true);
    }

    public void setIntValueForKey(String key, int value, boolean commit)
    {
        if(commit)
        {
            editor.putInt(key, value).apply();
        }
        else
        {
            editor.putInt(key, value);
        }
    }

    public void setLongForKey(String key, long value)
    {
        setLongForKey(key, value, true);
    }

    public void setLongForKey(String key, long value, boolean commit)
    {
        if(commit)
        {
            editor.putLong(key, value).apply();
        }
        else
        {
            editor.putLong(key, value);
        }
    }

    public void setObjectForKey(String key, Object value)
    {
        ObjectMapper mapper = new ObjectMapper();

        try {
            String pref = mapper.writeValueAsString(value);
            // Objects are applied at once; if Jackson cannot serialize the value, nothing is
            // stored and the stack trace is printed.
            editor.putString(key, pref).apply();

        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void removeKey(String key)
    {
        removeKey(key, true);
    }

    public void removeKey(String key, boolean commit)
    {
        if(commit){
            // Unlike the setters, removal uses commit(), which writes synchronously on the calling
            // thread and also persists any changes staged earlier with commit false.
            editor.remove(key).commit();
        }else{
            editor.remove(key);
        }
    }

    /**
     * Reads through this store see only applied or committed changes, not edits still staged on
     * the editor.
     */
    public android.content.SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }
}
