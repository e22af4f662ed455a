/*
 * Holds the app's remote configuration: ad networks and keys, ad timing, promoted apps, update
 * info, list ad-slot layout and music-source images. getInstance parses it with Gson on first use,
 * preferring a previously downloaded copy in the app's files directory over the bundled asset,
 * then drops promoted apps that are already installed. loadNewConfig fetches fresh JSON on a
 * background thread, saves it to that same file and clears the cached instance, so the next
 * getInstance call rebuilds from the new copy. When asked, it also downloads the listed thumbnail
 * and background images into the files directory. Separately, it looks up the device's country
 * from an IP lookup service once and stores it in Settings.
 */
package com.alnolor.base.model;

import android.net.Uri;
import android.text.TextUtils;

import app.concurrent.TaskRunner;
import app.util.Logger;
import app.text.StringUtils;
import app.util.ScreenUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class BaseConfig {
    /**
     * Cached singleton built by getInstance; setting it back to null makes the next getInstance
     * call parse the saved file or the asset again.
     */
    private static BaseConfig instance;
    private int search_option = 1;
    private Update update = new Update();
    private ArrayList<String> list_host = new ArrayList<>();
    private BaseConfig.ConfigApps config_apps = new BaseConfig.ConfigApps();
    private key key = new key();
    private BaseConfig.config_ads config_ads = new BaseConfig.config_ads();
    private ads_network_new ads_network_new = new ads_network_new();
    /**
     * The JSON key is spelled "thumnail_config", and the getter keeps that spelling, so renaming
     * the field needs the annotation kept.
     */
    @SerializedName("thumnail_config")
    private thumbnail_config thumbnail_config = new thumbnail_config();
    private ArrayList<more_apps> list_popup_home_music = new ArrayList<>();
    private ArrayList<more_apps> more_apps_popup = new ArrayList<>();
    private ArrayList<ig_games> list_ig_games = new ArrayList<>();

    private data_music_source data_music_source = new data_music_source();

    public data_music_source getData_music_source() {
        return data_music_source;
    }

    /**
     * Downloads each thumbnail cover and each background image into the app's files directory, one
     * blocking request at a time on the calling thread, so it must not run on the main thread.
     * Failures of single images are swallowed so the rest still download.
     */
    private void downloadResource() {
        for (String url : data_music_source.getThumbnail_cover()) {
            // The file is named only by the URL's last path segment, so on a later run an image
            // already on disk is recognised by name and not fetched again.
            File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/thumbnail/" + Uri.parse(url).getLastPathSegment());
            if (file.exists()) {
                continue;
            }
            Logger.debug("download " + url);
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();
                Response response = ScreenUtils.getHttpClient().newCall(request).execute();
                // A failed response leaves no file behind, so the next run retries this URL.
                if (!response.isSuccessful()) {
                    response.close();
                    continue;
                }
                // The body is streamed straight into the target file rather than loaded into
                // memory first.
                BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
                bufferedSink.writeAll(response.body().source());
                bufferedSink.flush();
                bufferedSink.close();
            } catch (Exception e) {
                // Removes a partly written file so the exists check above does not treat a
                // truncated download as finished next time.
                file.delete();

            }
        }
        // Same steps as the loop above, but only each theme's big image URL is fetched, and files
        // go under source/bg.
        for (data_music_source.bg_themes bg_themes : data_music_source.getBg_themes()) {
            String url = bg_themes.getBig();
            File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/source/bg/" + Uri.parse(url).getLastPathSegment());
            if (file.exists()) {
                continue;
            }
            Logger.debug("download " + url);
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                Request request = builder.build();
                Response response = ScreenUtils.getHttpClient().newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    continue;
                }
                BufferedSink bufferedSink = Okio.buffer(Okio.sink(file));
                bufferedSink.writeAll(response.body().source());
                bufferedSink.flush();
                bufferedSink.close();
            } catch (Exception e) {
                file.delete();

            }
        }
    }

    /**
     * Lazily builds the shared instance on first call; later calls return the cached object until
     * loadNewConfig clears it.
     */
    public static BaseConfig getInstance() {
        if (instance == null) {
            File file = new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/txt/base.txt");
            // A copy saved by loadNewConfig takes priority, so the bundled asset is only a
            // fallback for a first run or before any successful fetch.
            if (file.exists()) {
                Logger.info("base file in sdcard");
                instance = (new Gson()).fromJson(StringUtils.readText(file), BaseConfig.class);
            } else {
                Logger.info("base file in assets");
                instance = (new Gson()).fromJson(StringUtils.readAsset(ScreenUtils.getAppContext(), "base.txt"), BaseConfig.class);
            }
            // Gson yields null for empty input, so an empty file or asset still gives a config
            // with default values instead of a null instance.
            if (instance == null) {
                instance = new BaseConfig();
            }
            // Installed-app filtering runs once per build of the instance; because loadNewConfig
            // clears the instance, every reload filters again against what is installed at that
            // moment.
            instance.initMoreApps();
        }
        return instance;
    }

    public ads_network_new getAds_network_new() {
        return this.ads_network_new;
    }

    public BaseConfig.config_ads getConfig_ads() {
        return this.config_ads;
    }

    public BaseConfig.ConfigApps getConfig_apps() {
        return this.config_apps;
    }

    public key getKey() {
        return this.key;
    }

    public ArrayList<String> getList_host() {
        return this.list_host;
    }

    public ArrayList<ig_games> getList_ig_games() {
        return this.list_ig_games;
    }

    /**
     * Replaces a null list, such as one set by an explicit JSON null, with an empty one so callers
     * can iterate without a check.
     */
    public ArrayList<more_apps> getList_popup_home_music() {
        if (this.list_popup_home_music == null) {
            this.list_popup_home_music = new ArrayList<>();
        }
        return this.list_popup_home_music;
    }

    public ArrayList<more_apps> getMore_apps() {
        return this.more_apps_popup;
    }

    public int getQc_r() {
        return 0;
    }

    public int getSearch_option() {
        return this.search_option;
    }

    public thumbnail_config getThumnail_config() {
        return thumbnail_config;
    }

    public Update getUpdate() {
        return this.update;
    }

    // Drops the promoted apps that are already installed on the device.
    public void initMoreApps() {
        // Each loop moves the index forward only when nothing was removed, because removal shifts
        // the next item into the current slot. Example: with [A installed, B installed, C], A is
        // removed at index 0, B then sits at 0 and is removed too, and C stays.
        int i;
        try {
            for (i = 0; i < this.more_apps_popup.size(); ) {
                if (StringUtils.isAppInstalled(ScreenUtils.getAppContext(), this.more_apps_popup.get(i).getPackagename()))
                    this.more_apps_popup.remove(i);
                else
                    i++;
            }
        } catch (Exception e) {
            Logger.warn("init more apps: " + e.getMessage());
        }
        // Each list has its own try block, so an exception while filtering the first list does not
        // stop the second from being filtered.
        try {
            for (i = 0; i < list_popup_home_music.size(); ) {
                if (StringUtils.isAppInstalled(ScreenUtils.getAppContext(), list_popup_home_music.get(i).getPackagename()))
                    list_popup_home_music.remove(i);
                else
                    i++;
            }
        } catch (Exception e) {
            Logger.warn("init list spash popup: " + e.getMessage());
        }
    }

    /**
     * Returns at once. The config fetch runs on a new thread and the country lookup on TaskRunner,
     * so the listener is called later on the worker thread, not on the caller's thread.
     * isDownloadResource decides whether images are downloaded after a successful fetch.
     */
    public void loadNewConfig(final BaseConfigListener baseConfigListener, boolean isDownloadResource) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The query carries the install date from Settings, the app version and the
                // package name; the other parameters are sent as the literal text "null".
                String url = "https://sdk.appcontrol.example/android/apps/control-new.php?code=57793&date_install=" + Settings.getInstance().getDateInstall()
                        + "&version=" + StringUtils.getAppVersion(ScreenUtils.getAppContext())
                        + "&deviceID=" + "null"
                        + "&country=" + "null"
                        + "&referrer=" + "null"
                        + "&ipInfo=" + "null"
                        + "&packageName=" + ScreenUtils.getAppContext().getPackageName();
                Logger.debug("url control: " + url);
                try {
                    Request.Builder builder = new Request.Builder();
                    builder.url(url);
                    Request request = builder.build();
                    Response response = ScreenUtils.getHttpClient().newCall(request).execute();
                    // onFailed is reached when the response is unsuccessful, when Gson yields null
                    // or when any exception is thrown; onSuccess and onFailed are never both
                    // called.
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        BaseConfig baseConfig = (new Gson()).fromJson(json, BaseConfig.class);
                        if (baseConfig != null) {
                            // The raw JSON is saved only after it parses to a non-null config, and
                            // it goes to the same path getInstance reads first.
                            StringUtils.writeText(new File(ScreenUtils.getAppContext().getFilesDir().getPath() + "/txt/base.txt"), json);
                            // The new config is not installed here; clearing the cache makes the
                            // next getInstance call read the file just written.
                            instance = null;
                            if (baseConfigListener != null) {
                                baseConfigListener.onSuccess();
                            }
                            // Images are downloaded after onSuccess, so the listener is not held
                            // up by the downloads, which keep running on this thread.
                            if (isDownloadResource) {
                                downloadResource();
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("error get base from api config", e);
                }
                if (baseConfigListener != null) {
                    baseConfigListener.onFailed();
                }
            }
        }.start();
        // The lookup is queued only while no country is stored yet, so once one has been saved
        // later calls skip the network request.
        if (TextUtils.isEmpty(Settings.getInstance().countryIpInfo())) {
            TaskRunner.INSTANCE.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked again inside the task because another queued lookup may have
                        // stored a country since this one was queued.
                        if (TextUtils.isEmpty(Settings.getInstance().countryIpInfo())) {
                            Request.Builder builder = new Request.Builder();
                            builder.url("https://ipinfo.io/json");
                            Request request = builder.build();
                            Response response = ScreenUtils.getHttpClient().newCall(request).execute();
                            if (response.isSuccessful()) {
                                String json = response.body().string();
                                JSONObject jsonObject = new JSONObject(json);
                                // Only the "country" field of the response is kept, lowercased; a
                                // response without it throws and is logged below.
                                Settings.getInstance()
                                        .countryIpInfo(jsonObject.getString("country").toLowerCase());
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("get country ip info", e);
                    }
                }
            });
        }
    }

    public void setSearch_option(int t) {
        this.search_option = t;
    }


    /**
     * Names which ad network serves each slot, with "admob" for any value the JSON does not
     * override; the thumbnail entry uses the JSON key "thumbai".
     */
    public class ads_network_new {
        private String banner = "admob";

        private String popup = "admob";
        @SerializedName("thumbai")
        private String thumbnail = "admob";

        public String getBanner() {
            return this.banner;
        }

        public String getPopup() {
            return this.popup;
        }

        public String getThumbnail() {
            return this.thumbnail;
        }

        public void setBanner(String str) {
            this.banner = str;
        }

        public void setPopup(String str) {
            this.popup = str;
        }

        public void setThumbnail(String str) {
            this.thumbnail = str;
        }
    }

    /**
     * Ad timing and limits, the AdMob on/off switches, and the country lists used to show or hide
     * ads, as read from the config JSON.
     */
    public class config_ads {
        private int time_start_show_popup = 15;
        private int offset_time_show_popup = 150;
        private int time_hidden_to_click_banner = 0;
        private int time_hidden_to_click_popup = 0;
        private int max_click_ads = 4;
        private int is_show_popup_splash = 1;
        private admob admob = new admob();
        private ArrayList<String> hide_ads_country = new ArrayList<>();
        private ArrayList<String> show_ads_country = new ArrayList<>();

        /**
         * Replaces a null admob section, such as one set by an explicit JSON null, so callers
         * always get an object to query.
         */
        public admob getAdmobConfig() {
            if (this.admob == null) this.admob = new admob();
            return this.admob;
        }

        public ArrayList<String> getHide_ads_country() {
            return this.hide_ads_country;
        }

        public int getIs_show_popup_splash() {
            return this.is_show_popup_splash;
        }

        public int getMax_click_ads() {
            return this.max_click_ads;
        }

        public int getOffset_time_show_popup() {
            return this.offset_time_show_popup;
        }

        public ArrayList<String> getShow_ads_country() {
            return this.show_ads_country;
        }

        public int getTime_hidden_to_click_banner() {
            return this.time_hidden_to_click_banner;
        }

        public int getTime_hidden_to_click_popup() {
            return this.time_hidden_to_click_popup;
        }

        public int getTime_start_show_popup() {
            return this.time_start_show_popup;
        }

        public void setIs_show_popup_splash(int i) {
            this.is_show_popup_splash = i;
        }

        public void setMax_click_ads(int i) {
            this.max_click_ads = i;
        }

        public void setOffset_time_show_popup(int i) {
            this.offset_time_show_popup = i;
        }

        public void setTime_start_show_popup(int i) {
            this.time_start_show_popup = i;
        }

        public class admob {
            private int show_banner = 1;

            private int show_popup = 0;

            /**
             * Only the exact value 1 enables the banner; 0, 2 or any other number reads as off,
             * and showPopup below follows the same rule.
             */
            public boolean showBanner() {
                return this.show_banner == 1;
            }

            public boolean showPopup() {
                return this.show_popup == 1;
            }

            public void setShow_banner(int i) {
                this.show_banner = i;
            }

            public void setShow_popup(int i) {
                this.show_popup = i;
            }
        }
    }

    public class ConfigApps {
        private int local_push_notify = 1;

        public int getLocal_push_notify() {
            return this.local_push_notify;
        }

        public void setLocal_push_notify(int i) {
            this.local_push_notify = i;
        }
    }

    public class Update {
        private int status = 0;
        private int offset_show = 0;
        private String title = "";
        private String description = "";
        private String url_store = "";
        private String type = "";
        private String version = "";
        private String packagename = "";

        public String getDescription() {
            return this.description;
        }

        public int getOffset_show() {
            return this.offset_show;
        }

        public String getPackagename() {
            return this.packagename;
        }

        public int getStatus() {
            return this.status;
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }

        public String getUrl_store() {
            return this.url_store;
        }

        public String getVersion() {
            return this.version;
        }

        public void setDescription(String str) {
            this.description = str;
        }

        public void setStatus(int i) {
            this.status = i;
        }

        public void setTitle(String str) {
            this.title = str;
        }

        public void setType(String str) {
            this.type = str;
        }

        public void setUrl_store(String str) {
            this.url_store = str;
        }

        public void setVersion(String str) {
            this.version = str;
        }
    }

    /**
     * Ad unit identifiers grouped by network. The AdMob getters depend on Settings.checkKey; the
     * Facebook and Huawei getters return their stored values as they are.
     */
    public class key {
        private admob admob = new admob();
        private facebook facebook = new facebook();
        private huawei huawei = new huawei();

        public admob getAdmob() {
            return this.admob;
        }

        public facebook getFacebook() {
            return this.facebook;
        }

        public huawei getHuawei() {
            return huawei;
        }

        public class admob {
            private String appid = "YOUR_ADMOB_APP_ID";
            private String banner = "YOUR_ADMOB_BANNER_ID";
            private String popup = "YOUR_ADMOB_POPUP_ID";
            @SerializedName("native")
            private String nativeId = "YOUR_ADMOB_NATIVE_ID";

            public String getBanner() {
                // When Settings.checkKey returns 0, every AdMob unit getter returns an empty
                // string instead of the stored id.
                if (Settings.getInstance().checkKey() == 0) return "";
                return this.banner;
            }

            public String getNativeId() {
                if (Settings.getInstance().checkKey() == 0) return "";
                return this.nativeId;
            }

            public String getPopup() {
                if (Settings.getInstance().checkKey() == 0) return "";
                return this.popup;
            }
        }

        public class facebook {
            private String banner = "YOUR_FACEBOOK_BANNER_ID";
            private String banner_native = "YOUR_FACEBOOK_BANNER_ID";
            private String popup = "YOUR_FACEBOOK_POPUP_ID";
            @SerializedName("thumbai")
            private String thumbnail = "YOUR_FACEBOOK_THUMBNAIL_ID";

            public String getBanner() {
                return this.banner;
            }

            public String getBanner_native() {
                return this.banner_native;
            }

            public String getPopup() {
                return this.popup;
            }

            public String getThumbnail() {
                return this.thumbnail;
            }
        }

        public class huawei {
            private String banner = "testw6vs28auh3";
            @SerializedName("native")
            private String nativeKey = "testy63txaom86";
            private String popup = "testb4znbuh3n2";

            public String getBanner() {
                return banner;
            }

            public String getNativeKey() {
                return nativeKey;
            }

            public String getPopup() {
                return popup;
            }
        }
    }

    /**
     * One promoted app entry. It is static and Serializable so it can be built and passed on
     * without a BaseConfig. The four-argument constructor leaves description, banner, thumbai and
     * popup as empty strings, type as "market" and button_name as null.
     */
    public static class more_apps implements Serializable {
        private String title = "";
        private String description = "";
        private String packagename = "";
        private String type = "market";
        private String icon = "";
        private String url_store = "";
        private String banner = "";
        private String thumbai = "";
        private String popup = "";
        private String button_name;

        public more_apps(String title, String packagename, String icon, String urlStore) {
            this.title = title;
            this.packagename = packagename;
            this.icon = icon;
            this.url_store = urlStore;
        }

        public more_apps(String title, String desc, String packagename, String type, String icon, String urlStore, String banner, String thumbai, String popup, String buttonname) {
            this.title = title;
            this.description = desc;
            this.packagename = packagename;
            this.type = type;
            this.icon = icon;
            this.url_store = urlStore;
            this.banner = banner;
            this.thumbai = thumbai;
            this.popup = popup;
            this.button_name = buttonname;
        }

        public String getBanner() {
            return this.banner;
        }

        public String getButton_name() {
            return this.button_name;
        }

        public String getDescription() {
            return this.description;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getPackagename() {
            return this.packagename;
        }

        // Falls back to the thumbnail when no popup image is set.
        public String getPopup() {
            String str = this.popup;
            return (str == null || str.equals("")) ? this.thumbai : this.popup;
        }

        public String getThumbai() {
            return this.thumbai;
        }

        public String getTitle() {
            return this.title;
        }

        public String getType() {
            return this.type;
        }

        public String getUrl_store() {
            return this.url_store;
        }

        public void setBanner(String str) {
            this.banner = str;
        }

        public void setDescription(String str) {
            this.description = str;
        }

        public void setIcon(String str) {
            this.icon = str;
        }

        public void setPackagename(String str) {
            this.packagename = str;
        }

        public void setPopup(String str) {
            this.popup = str;
        }

        public void setThumbai(String str) {
            this.thumbai = str;
        }

        public void setTitle(String str) {
            this.title = str;
        }

        public void setType(String str) {
            this.type = str;
        }

        public void setUrl_store(String str) {
            this.url_store = str;
        }
    }

    /**
     * One game entry read from list_ig_games. The fields without a modifier can be read directly
     * from inside this package.
     */
    public class ig_games implements Serializable {
        String title = "";

        String description = "";

        String icon = "";

        String url_web = "";

        String url_fb_app = "";

        String banner = "";

        private String button_name;

        String thumbai = "";

        private String title_label = "";

        public String getBanner() {
            return this.banner;
        }

        public String getButton_name() {
            return this.button_name;
        }

        public String getDescription() {
            return this.description;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getThumbai() {
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the banner
            // image.
            if (TextUtils.isEmpty(this.thumbai)) {
                return getBanner();
            }
            return this.thumbai;
        }

        public String getTitle() {
            return this.title;
        }

        public String getTitle_label() {
            return this.title_label;
        }

        public String getUrl_fb_app() {
            return this.url_fb_app;
        }

        public String getUrl_web() {
            return this.url_web;
        }
    }

    // Places ad items in a list: the first at start_show, then one after every offset_show items.
    public class thumbnail_config {
        @SerializedName("start_video_show_thumbai")
        private int start_show = 4;
        @SerializedName("offset_video_to_show_thumbai")
        private int offset_show = 6;
        @SerializedName("random_show_thumbai_hdv")
        private int random_show_local = 20;
        @SerializedName("random_show_popup_hdv")
        private int random_show_local_popup = 20;
        private int offset_show_popup_home_music = 20;

        public int getOffset_show() {
            // Values of 0 or below become 1, so the modulo in isAds always works on at least 2 and
            // the division in getSizeList never divides by zero.
            return Math.max(1, this.offset_show);
        }

        public int getOffset_show_popup_home_music() {
            return offset_show_popup_home_music;
        }

        public int getRandom_show_local() {
            return this.random_show_local;
        }

        public int getRandom_show_local_popup() {
            return this.random_show_local_popup;
        }

        // Maps a list position to the index of the item without the ad slots before it.
        public int getRealPosition(int i) {
            // Uses the defaults start_show 4 and offset_show 6, so ads sit at positions 4, 11 and
            // 18. Position 10 gives 10 - 1 - 5/7 = 9, and position 12 gives 12 - 1 - 7/7 = 10,
            // since two ad slots come before it. Positions below start_show are returned
            // unchanged.
            if (i >= getStart_show()) {
                return i - 1 - (i - (getStart_show() + 1)) / (getOffset_show() + 1);
            }
            return i;
        }

        // Size of a list of i items once the ad slots are added.
        public int getSizeList(int i) {
            // The start_show 0 case is handled on its own because the check below divides by
            // start_show; here a list of 0 items gives 0 + 1 + 0/offset = 1.
            if (getStart_show() == 0) return i + 1 + (i + 1 - (getStart_show() + 1)) / getOffset_show();
            else {
                // A list shorter than start_show has no ad slot, so its size is unchanged; with
                // start_show 4, a list of 3 items stays at 3.
                if (i / getStart_show() < 1) return i;
                // With the defaults, 10 items give 10 + 1 + (11 - 5)/6 = 12, and 17 items give 17
                // + 1 + 13/6 = 20, which counts ad slots at 4, 11 and 18.
                return i + 1 + (i + 1 - (getStart_show() + 1)) / getOffset_show();
            }
        }

        public int getStart_show() {
            return this.start_show;
        }

        public boolean isAds(int i) {
            // With start_show 4 and offset_show 6, position 11 gives (11 - 4) % 7 = 0, so it is an
            // ad slot, while position 10 gives 6 and is not. Positions before start_show never
            // count as ads.
            return i - getStart_show() >= 0 && (i - getStart_show()) % (getOffset_show() + 1) == 0;
        }

        public void setOffset_show(int i) {
            this.offset_show = i;
        }

        public void setRandom_show_local(int i) {
            this.random_show_local = i;
        }

        public void setRandom_show_local_popup(int i) {
            this.random_show_local_popup = i;
        }

        public void setStart_show(int i) {
            this.start_show = i;
        }
    }

    /**
     * Image lists read by downloadResource: thumbnail_cover holds plain image URLs, and each
     * bg_themes entry holds one big image URL.
     */
    public class data_music_source {
        private ArrayList<String> thumbnail_cover = new ArrayList<>();
        private ArrayList<bg_themes> bg_themes = new ArrayList<>();

        public ArrayList<bg_themes> getBg_themes() {
            return bg_themes;
        }

        public ArrayList<String> getThumbnail_cover() {
            return thumbnail_cover;
        }

        public class bg_themes {
            private String big = "";

            public String getBig() {
                return big;
            }
        }
    }
}
