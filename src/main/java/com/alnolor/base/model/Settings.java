/*
 * Persists app flags, timestamps, purchase and event markers, the saved country and a generated
 * device id in one private SharedPreferences file named "settings_app". A generic get/put pair
 * picks the typed accessor from the runtime class of the value, and every named getter and setter
 * wraps them with a fixed key or a fixed prefix plus a caller string. The preferences handle is
 * static, so getInstance and any directly built Settings read and write the same store. Each
 * construction records the install date if none is saved yet, so BaseApplication must exist before
 * the first one.
 */
package com.alnolor.base.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.BaseApplication;

import app.text.StringUtils;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.UUID;

public class Settings {
    private final String KEY_TIME_LAST_POPUP_SPLASH = "pref_key_time_last_popup_splash";
    private final String KEY_TIME_START_APP = "pref_key_time_start_app";
    private final String KEY_DATE_INSTALL = "pref_key_date_install";
    private final String KEY_TIME_SHOW_UPDATE = "pref_key_time_show_update";
    private final String KEY_ADS_TIME_SHOW_POPUP = "pref_key_ads_time_show_popup";
    private final String KEY_PURCHASE_SKU_ = "pref_key_purchase_sku_";
    private final String KEY_FIRST_SHOW_POLICY = "pref_key_first_show_policy";
    private final String KEY_EVENT_ = "pref_key_event_";
    private final String KEY_COUNTRY_IP_INFO = "pref_key_country_ip_info";
    private final String KEY_DEVICE_ID_AUTO_GEN = "pref_key_device_id_auto_gen";
    private final String KEY_TIME_LOAD_ADMOB = "pref_key_time_load_admob";

    /**
     * Static, so it is opened once on the first construction and then shared by every instance.
     */
    private static SharedPreferences sharedPreferences;
    private static Settings instance;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public Settings() {
        if (sharedPreferences == null) {
            sharedPreferences = BaseApplication.getInstance().getSharedPreferences("settings_app", Context.MODE_PRIVATE);
        }
        // Runs on each construction but writes only while no install date is stored, so the first
        // Settings built fixes the date.
        setDateInstall();
    }

    public void checkFirstShowPolicy() {
        put(KEY_FIRST_SHOW_POLICY, false);
    }

    /**
     * Returns 1 when ads may show for the saved country and 0 otherwise; an "all" or "ALL" entry
     * in the config list allows every country without reading the stored country.
     */
    public int checkKey() {
        if (BaseConfig.getInstance().getConfig_ads().getShow_ads_country().contains("all") || BaseConfig.getInstance().getConfig_ads().getShow_ads_country().contains("ALL"))
            return 1;
        try {
            String c = Settings.getInstance().countryIpInfo();
            if (!TextUtils.isEmpty(c)) {
                for (String s : BaseConfig.getInstance().getConfig_ads().getShow_ads_country()) {
                    // Entries are lowercased but the stored country is compared as saved: with
                    // list ["VN", "us"], a saved "us" or "vn" returns 1, while a saved "US"
                    // matches nothing.
                    if (s.toLowerCase().equals(c))
                        return 1;
                }
            }
        } catch (Exception e) {}
        // Also reached when the config lookup throws, so any failure counts as not allowed.
        return 0;
    }

    public void clear() {
        // Removes every key, including the device id and install date; later calls to deviceId and
        // getDateInstall write fresh values.
        sharedPreferences.edit().clear().apply();
    }

    public void countryIpInfo(String countryIpInfo) {
        put(KEY_COUNTRY_IP_INFO, countryIpInfo);
    }

    public String deviceId() {
        // The id is a random UUID made on first use and kept until clear or remove deletes it, so
        // it stays the same across launches.
        String deviceId = get(KEY_DEVICE_ID_AUTO_GEN, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            put(KEY_DEVICE_ID_AUTO_GEN, deviceId);
        }
        // Reading back works at once because apply updates the in-memory copy before the disk
        // write finishes.
        return get(KEY_DEVICE_ID_AUTO_GEN, "");
    }

    public boolean eventPushed(String event){
        // Spaces become underscores, so the event "app open" is stored under
        // "pref_key_event_app_open"; setEventPushed builds the same key.
        return get(KEY_EVENT_ + event.replaceAll(" ", "_"), false);
    }

    /**
     * The branch is chosen by the exact runtime class of defaultValue, so callers must pass the
     * boxed type that was stored: (long)0 reads a long, while a plain 0 would read an int.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        try {
            if (defaultValue.getClass() == String.class) {
                return (T) sharedPreferences.getString(key, (String) defaultValue);
            } else if (defaultValue.getClass() == Boolean.class) {
                return (T) Boolean.valueOf(sharedPreferences.getBoolean(key, (Boolean) defaultValue));
            } else if (defaultValue.getClass() == Float.class) {
                return (T) Float.valueOf(sharedPreferences.getFloat(key, (Float) defaultValue));
            } else if (defaultValue.getClass() == Integer.class) {
                return (T) Integer.valueOf(sharedPreferences.getInt(key, (Integer) defaultValue));
            } else if (defaultValue.getClass() == Long.class) {
                return (T) Long.valueOf(sharedPreferences.getLong(key, (Long) defaultValue));
            } else {
                // other types are stored as JSON
                Object value = new Gson().fromJson(sharedPreferences.getString(key, ""), defaultValue.getClass());
                // A missing key yields "" and Gson returns null for it, so the default comes back
                // instead.
                return value == null ? defaultValue : (T) value;
            }
        } catch (Exception ignored) {
            // Reached when the stored value has a different type than the default (the typed
            // getter throws ClassCastException), or when defaultValue is null, in which case null
            // is returned.
            return defaultValue;
        }
    }

    public String getDateInstall(){
        // Fills the date lazily when it is missing, for example after clear.
        if(get(KEY_DATE_INSTALL, "").equals("")){
            setDateInstall();
        }
        return get(KEY_DATE_INSTALL, "");
    }

    public long getTimeShowPopup() {
        return get(KEY_ADS_TIME_SHOW_POPUP, (long)0);
    }

    public long getTimeShowUpdate(){
        return get(KEY_TIME_SHOW_UPDATE, (long)0);
    }

    public long getTimeStartApp(){
        return get(KEY_TIME_START_APP, (long)0);
    }

    public boolean isFirstShowPolicy() {
        return get(KEY_FIRST_SHOW_POLICY, true);
    }

    public boolean isPurChase(String sku){
        return get(KEY_PURCHASE_SKU_ + sku, false);
    }

    public boolean loadAdmob() {
        // 0L when nothing was recorded, so after install or clear the difference is the whole
        // epoch time and the check returns true.
        long time = get(KEY_TIME_LOAD_ADMOB, 0L);
        // more than one hour since the last load
        return System.currentTimeMillis() - time > 3600000L;
    }

    /**
     * Chooses the editor method by instanceof in a fixed order; failures are swallowed, so a
     * failed write leaves the old value.
     */
    public <T> void put(String key, T value) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else {
                // Any other type, null included, is stored as Gson JSON text; get reads such
                // values back only when given a default of the same class.
                editor.putString(key, new Gson().toJson(value));
            }
            // apply writes to disk in the background, but a following get already sees the new
            // value.
            editor.apply();
        } catch (Exception ignored) {}
    }

    public void remove(String key) {
        sharedPreferences.edit().remove(key).apply();
    }

    public void setDateInstall(){
        if(!get(KEY_DATE_INSTALL, "").equals(""))
            return;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0 for January, hence month + 1 below; March gives 2, and 3 is
        // passed to formatTwoDigits.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // The date is kept as a year-month-day string, and its empty-string check drives both
        // setDateInstall and getDateInstall.
        put(KEY_DATE_INSTALL, year+"-"+StringUtils.formatTwoDigits(month + 1)+"-"+StringUtils.formatTwoDigits(day));
    }

    public void setEventPushed(String event){
        put(KEY_EVENT_ + event.replaceAll(" ", "_"), true);
    }

    public void setPurchase(String sku, boolean is) {
        put(KEY_PURCHASE_SKU_ + sku, is);
    }

    public void setTimeShowPopup(long time) {
        put(KEY_ADS_TIME_SHOW_POPUP, time);
    }

    public void setTimeShowUpdate(long timeShowUpdate) {
        put(KEY_TIME_SHOW_UPDATE, timeShowUpdate);
    }

    public void setTimeStartApp(long time) {
        put(KEY_TIME_START_APP, time);
    }

    public void startApp() {
        setTimeStartApp(System.currentTimeMillis());
        // A new session resets the popup time to 0, so getTimeShowPopup reports 0 until
        // setTimeShowPopup runs again.
        setTimeShowPopup(0);
    }

    public long timeLastPopupSplash() {
        return get(KEY_TIME_LAST_POPUP_SPLASH, (long)0);
    }

    public void timeLoadAdmob() {
        // Stamps the current time that loadAdmob measures the one-hour gap against.
        put(KEY_TIME_LOAD_ADMOB, System.currentTimeMillis());
    }

    public String countryIpInfo() {
        return get(KEY_COUNTRY_IP_INFO, "");
    }

    public void timeLastPopupSplash(long timeLastPopupSplash) {
        put(KEY_TIME_LAST_POPUP_SPLASH, timeLastPopupSplash);
    }
}
