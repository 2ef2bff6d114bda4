// Stand-in for the speak service of the screen-reader app com.elvator.phoneapp, a host program that
// is not part of this project. It implements the ISpeakService binder by printing to System.out what
// it is asked to speak, and answers IsEvalVersion() with true (evaluation version) always. Commands
// started with startService (ExtraCommand, speakNowWithExplanation, ...) are printed as well.
package com.elvator.phoneapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public class SpeakServiceForApp extends Service {
    private int mNextUtteranceId = 1;

    private synchronized int say(String how, String text, ISpeakCallback callback) {
        int id = mNextUtteranceId++;
        System.out.println("[speak " + how + "] " + text);
        if (callback != null) {
            try {
                // Each utterance is reported finished at once, inside the call and before its id
                // is returned. Callers that wait for onFinished therefore move on without any
                // speaking time passing.
                callback.onFinished(id, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    private final ISpeakService.Stub mBinder = new ISpeakService.Stub() {
        @Override
        public int speak(int ttsType, String text, int queueMode, ISpeakCallback callback) {
            return say("tts" + ttsType + " q" + queueMode, text, callback);
        }

        @Override
        public int scenceSpeak(int scene, String text, int queueMode, ISpeakCallback callback) {
            return say("scene" + scene + " q" + queueMode, text, callback);
        }

        @Override
        public int speakIndependentBd(String prefix, String text, int queueMode, ISpeakCallback callback) {
            return say("bd " + prefix, text, callback);
        }

        @Override
        public int speakIndependentVv(String prefix, String text, int queueMode, ISpeakCallback callback) {
            return say("vv " + prefix, text, callback);
        }

        @Override
        public int speakIndependent(String character, String prefix, String text, int queueMode, ISpeakCallback callback) {
            return say("independent " + character + " " + prefix, text, callback);
        }

        @Override
        public int speakSingleVoice(String text, int queueMode, ISpeakCallback callback) {
            return say("single", text, callback);
        }

        @Override
        public int speakWithThirdTts(String tts, String text, int queueMode, ISpeakCallback callback) {
            return say("third " + tts, text, callback);
        }

        @Override
        public void stopIndependent(int type, int ttsType) {
            System.out.println("[speak stop] " + type + " " + ttsType);
        }

        @Override
        public void speakSample(int type, String text) {
            say("sample" + type, text, null);
        }

        @Override
        public boolean stopNotificationSpeak(int gesture) {
            return false;
        }

        @Override
        public boolean IsEvalVersion() {
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            StringBuilder sb = new StringBuilder();
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
            System.out.println("[speak command]" + sb);
        }
        return START_NOT_STICKY;
    }
}
