/*
 * Keeps app settings in a preferences DataStore named "AppConfig", reached through one shared
 * instance. initialize must run with a Context before any getter or setter, because every read and
 * write goes through the dataStore field it assigns. Writes are handed to the store
 * asynchronously. getValue blocks until the store emits its first value, while getFlowable returns
 * a stream of the key's value.
 */
package com.elvator.dmaudioeditor.utils;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava2.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava2.RxDataStore;

import io.reactivex.Flowable;
import io.reactivex.Single;

public class AppConfig {
    public static final Preferences.Key<String> PROJECT_PATH = PreferencesKeys.stringKey("project_path");

    /**
     * Stored as an int; getRecordIgnoreDecibel falls back to 30 when nothing has been saved.
     */
    public static final Preferences.Key<Integer> RECORD_IGNORE_DECIBEL = PreferencesKeys.intKey("record_ignore_decibel");
    public static final Preferences.Key<String> EXPORT_ARTIST = PreferencesKeys.stringKey("export_artist");

    /**
     * The holder class is initialized, and the instance built, on the first call, so the JVM
     * creates exactly one instance.
     */
    public static AppConfig getInstance() {
        return AppConfigInstance.instance;
    }

    private RxDataStore<Preferences> dataStore;

    /**
     * Without this call dataStore stays null, and setValue, getValue and getFlowable throw
     * NullPointerException.
     */
    public void initialize(Context context) {
        dataStore = (new RxPreferenceDataStoreBuilder(context, "AppConfig")).build();
    }

    private AppConfig() {
    }

    private static class AppConfigInstance {
        private static final AppConfig instance = new AppConfig();
    }

    public void setProjectPath(String path) {
        setValue(PROJECT_PATH, path);
    }

    public String getProjectPath() {
        return getValue(PROJECT_PATH, "");
    }

    public void setRecordIgnoreDecibel(int ignoreDecibel) {
        setValue(RECORD_IGNORE_DECIBEL, ignoreDecibel);
    }

    public int getRecordIgnoreDecibel() {
        return getValue(RECORD_IGNORE_DECIBEL, 30);
    }

    /**
     * Copies the current preferences into a mutable copy, sets the key, and returns that copy as
     * the new stored state. The result of updateDataAsync is not kept, so the caller cannot learn
     * when, or whether, the write finished.
     */
    public <R> void setValue(Preferences.Key<R> key, R value) {
        dataStore.updateDataAsync(preferences -> {
            MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            mutablePreferences.set(key, value);
            return Single.just((Preferences) mutablePreferences);
        });
    }

    /**
     * blockingFirst holds the calling thread until the store emits; an absent key maps to
     * defaultValue, so getRecordIgnoreDecibel on a fresh install returns 30.
     */
    public <R> R getValue(Preferences.Key<R> key, R defaultValue) {
        return dataStore.data().map(preferences -> {
            R value = preferences.get(key);
            return value != null ? value : defaultValue;
        }).blockingFirst();
    }

    /**
     * Uses the same fallback as getValue but does not block; it emits a value for each preferences
     * emission from the store.
     */
    public <R> Flowable<R> getFlowable(Preferences.Key<R> key, R defaultValue) {
        return dataStore.data().map(preferences -> {
            R value = preferences.get(key);
            return value != null ? value : defaultValue;
        });
    }

    public void setExportArtist(String exportArtist) {
        setValue(EXPORT_ARTIST, exportArtist);
    }

    public String getExportArtist() {
        return getValue(EXPORT_ARTIST, "");
    }
}
