// Stand-in for Firebase Remote Config (not served here): defaults, fetch of the published template
// (a JSON file, path from the system property "firebase.remoteconfig.template"), activate and reads,
// answered through real play-services-tasks Tasks.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {

    /**
     * getInstance works here without any Firebase setup, unlike Firebase, where it throws
     * IllegalStateException when the default FirebaseApp is not initialized.
     */
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    /**
     * When no settings are given, the interval is 0 here, so every fetch rereads the template;
     * Firebase's default minimum fetch interval is 12 hours.
     */
    private long minimumFetchIntervalInSeconds;
    private long lastFetchMillis;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        defaults = values;
        return Tasks.forResult(null);
    }

    /** Reads a defaults XML resource: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    public synchronized Task<Void> setDefaultsAsync(int xmlResId) {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app == null) {
                throw new IllegalStateException("no application");
            }
            Map<String, String> values = new HashMap<>();
            try (XmlResourceParser parser = app.getResources().getXml(xmlResId)) {
                String key = null;
                String value = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                        value = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            values.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                }
            }
            defaults = values;
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Void> fetch() {
        // Within the minimum fetch interval of the last successful fetch, the last fetched values stay.
        if (fetched != null && System.currentTimeMillis() - lastFetchMillis < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null);
        }
        // Fetching here reads a local JSON file, and the task is already complete on return;
        // Firebase fetches from its backend asynchronously and reports failures as
        // FirebaseRemoteConfigException rather than the I/O or JSON error passed on here.
        try {
            String path = System.getProperty("firebase.remoteconfig.template", "stubs/remote_config_template.json");
            JSONObject template = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = template.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, String.valueOf(template.get(key)));
            }
            fetched = values;
            lastFetchMillis = System.currentTimeMillis();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched.equals(active)) {
            return Tasks.forResult(false);
        }
        active = new HashMap<>(fetched);
        return Tasks.forResult(true);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetchTask = fetch();
        if (!fetchTask.isSuccessful()) {
            return Tasks.forException(fetchTask.getException());
        }
        return activate();
    }

    /**
     * Reset leaves the minimum fetch interval as it is here, while Firebase's reset also restores
     * its settings.
     */
    public synchronized Task<Void> reset() {
        defaults = new HashMap<>();
        fetched = null;
        active = new HashMap<>();
        lastFetchMillis = 0;
        return Tasks.forResult(null);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.getOrDefault(key, "");
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : active.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        return all;
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }
}
