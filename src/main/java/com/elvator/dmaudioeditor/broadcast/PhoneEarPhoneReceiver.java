/*
 * Tracks wired headset plugging: registerReceiver creates a receiver and registers it for the
 * headset-plug broadcast, and onReceive stores the state on the application object and posts a
 * PhoneEarHeadSetEvent on RxBus. The caller keeps the returned receiver and passes it to
 * unregisterReceiver, which ignores null.
 */
package com.elvator.dmaudioeditor.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.PhoneEarHeadSetEvent;

public class PhoneEarPhoneReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // The literal equals Intent.ACTION_HEADSET_PLUG; a broadcast with no action would throw
        // here.
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            // State 0 means unplugged and 1 plugged; a missing extra gives -1, and it or any other
            // value changes neither the flag nor the event.
            int intExtra = intent.getIntExtra("state", -1);
            switch (intExtra) {
                case 0:
                    AEApplication.getInstance().setHeadsetOn(false);
                    RxBus.getInstance().post(PhoneEarHeadSetEvent.class, new PhoneEarHeadSetEvent(0));
                    break;
                case 1:
                    AEApplication.getInstance().setHeadsetOn(true);
                    RxBus.getInstance().post(PhoneEarHeadSetEvent.class, new PhoneEarHeadSetEvent(1));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each call registers a new receiver, so every returned one needs its own unregister.
     */
    public static PhoneEarPhoneReceiver registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);    //监听耳机插拔
        PhoneEarPhoneReceiver phoneEarPhoneReceiver = new PhoneEarPhoneReceiver();
        context.registerReceiver(phoneEarPhoneReceiver, intentFilter);
        return phoneEarPhoneReceiver;
    }

    public static void unregisterReceiver(Context context, PhoneEarPhoneReceiver phoneEarPhoneReceiver) {
        if (null != phoneEarPhoneReceiver) {
            context.unregisterReceiver(phoneEarPhoneReceiver);
        }
    }
}
