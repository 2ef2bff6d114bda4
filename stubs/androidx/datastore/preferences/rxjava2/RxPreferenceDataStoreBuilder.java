/*
 * Stand-in for androidx.datastore:datastore-preferences-rxjava2 (no version of it is served): builds an RxDataStore of
 * Preferences kept in <files>/datastore/<name>.preferences.json, one entry per key with its value's type.
 * Only the members that AppConfig calls.
 */
package androidx.datastore.preferences.rxjava2;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.rxjava2.RxDataStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RxPreferenceDataStoreBuilder {
    private final File file;

    public RxPreferenceDataStoreBuilder(Context context, String name) {
        // The library keeps this data as protocol buffers in datastore/<name>.preferences_pb. This
        // stub's JSON file has another name, so neither sees the other's data.
        file = new File(new File(context.getFilesDir(), "datastore"), name + ".preferences.json");
    }

    public RxDataStore<Preferences> build() {
        // The file is read here, once, at build time; the library reads it on first use of data().
        return new RxDataStore<>(read(), this::write);
    }

    private Preferences read() {
        MutablePreferences preferences = PreferencesFactory.createMutable(); // not frozen: read() fills it
        if (!file.exists()) return preferences;
        try {
            JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (String name : json.keySet()) {
                JSONObject entry = json.getJSONObject(name);
                Object value;
                switch (entry.getString("type")) {
                    case "Integer": value = entry.getInteger("value"); break;
                    case "Long": value = entry.getLong("value"); break;
                    case "Boolean": value = entry.getBoolean("value"); break;
                    case "Float": value = entry.getFloat("value"); break;
                    case "Double": value = entry.getDouble("value"); break;
                    case "Set": value = new HashSet<>(entry.getJSONArray("value").toJavaList(String.class)); break;
                    default: value = entry.getString("value");
                }
                preferences.set(new Preferences.Key<>(name), value);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return preferences;
    }

    private void write(Preferences preferences) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<Preferences.Key<?>, Object> e : preferences.asMap().entrySet()) {
            Object value = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("type", value instanceof Set ? "Set" : value.getClass().getSimpleName());
            entry.put("value", value instanceof Set ? new JSONArray(new java.util.ArrayList<Object>((Set<?>) value)) : value);
            json.put(e.getKey().getName(), entry);
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
