/*
 * Holds the current voice prefixes in static fields for global access and opens the standalone
 * voice settings screen.
 */
package com.elvator.support.tts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.elvator.support.Fusion;

import java.util.List;

public class InVoiceHelper {
    /**
     * Empty until reloadPrefix copies values from a preference; the field is public, so any code
     * can also overwrite it.
     */
    public static String Prefix = "";

    public static String getPrefix() {
        return Prefix;
    }

    public static String CNPrefix = "";

    public static String getCNPrefix() {
        return CNPrefix;
    }

    public static String ENPrefix = "";

    public static String getENPrefix() {
        return ENPrefix;
    }

    /**
     * Calls reloadPrefix on the preference before reading the three values, so the static copies
     * follow its latest reloaded state.
     */
    public static void reloadPrefix(InVoicePreference inVoicePreference) {
        inVoicePreference.reloadPrefix();
        Prefix = inVoicePreference.getPrefix();
        CNPrefix = inVoicePreference.getCNPrefix();
        ENPrefix = inVoicePreference.getENPrefix();
    }


    public static void enterInVoiceSetting(final Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(context, InVoiceSettingActivity.class);
        // The activity must be declared in the manifest; if no activity resolves, the user hears a
        // spoken reminder instead of the start call failing.
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.size() > 0) {
            context.startActivity(intent);
        } else {
            Fusion.syncTTS("请在Manifest中声明独立语音设置界面的activity!");
        }
    }

}
