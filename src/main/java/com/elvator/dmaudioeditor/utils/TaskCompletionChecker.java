/*
 * Polls the server every 10 seconds on the main looper for completed tasks, but only while the
 * heartbeat flag is set. When a check returns code 200 with a payload, it speaks the payload's
 * message, plays the bundled completion clip through the player manager, and posts a
 * TaskCompletionEvent on RxBus. The loop ends itself when the payload reports no unfinished tasks.
 * startHeartbeat and stopHeartbeat switch the flag and the Handler callback together, and the flag
 * keeps the loop from being scheduled twice.
 */
package com.elvator.dmaudioeditor.utils;

import android.os.Handler;
import android.os.Looper;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.bean.SunoTips;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.TaskCompletionEvent;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;

import rx.Subscriber;

/**
 * @ClassName TaskCompletionChecker
 * @Description 任务完成检查心跳管理器
 */
public class TaskCompletionChecker {
    private static final String TAG = "TaskCompletionChecker";
    private boolean isHeartbeatEnabled = false;

    // 心跳间隔：10秒
    private static final long HEARTBEAT_INTERVAL = 10000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself after each check while the flag is set. The check returns without waiting
     * for the request, so the 10 s interval counts from when a request is sent, not from its
     * response.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (isHeartbeatEnabled) {
                checkCompletedTasks();
                // 继续下一次心跳检查
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        }
    };

    public static TaskCompletionChecker getInstance(){
        return TaskCompletionCheckerInstance.instance;
    }
    private static class TaskCompletionCheckerInstance {
        private static final TaskCompletionChecker instance = new TaskCompletionChecker();
    }
    private TaskCompletionChecker(){

    }

    public void checkCompletedTasks() {
        // When no logged-in user id is present (id ≤ 0) the request is skipped, but the heartbeat
        // keeps ticking.
        if(AEApplication.getInstance().getUser_2().getId() <=0 ){
            return;
        }
        AIMusicHttpMethods.getInstance().checkCompletedTasks(new Subscriber<DataResponse<SunoTips>>() {
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
            @Override
            public void onNext(DataResponse<SunoTips> sunoTipsDataResponse) {
                // A null response, a non-200 code or a null payload is ignored, and polling
                // continues.
                if(sunoTipsDataResponse != null && sunoTipsDataResponse.getCode() == 200){
                    SunoTips sunoTips = sunoTipsDataResponse.getObject();
                    if(sunoTips != null){
                        Fusion.syncForceTTS(sunoTips.getMessage());
                        // The player's debounce means several completions within 300 ms produce
                        // one sound.
                        SparkAudioPlayerManager.getInstance().playAssetAudioWithDebounce("complate.mp3","complate.mp3");
                        RxBus.getInstance().post(new TaskCompletionEvent());
                        // When hasNotDone is false, polling stops after this notification.
                        // stopHeartbeat also removes the next queued tick.
                        if(!sunoTips.isHasNotDone()){
                            stopHeartbeat();
                        }
                    }
                }
            }
        });
    }

    public void startHeartbeat(){
        // 启动心跳检查
        if (!isHeartbeatEnabled) {
            isHeartbeatEnabled = true;
            // The first check runs on the next main-loop turn rather than after a full interval.
            handler.post(heartbeatRunnable);
        }
    }
    public void stopHeartbeat(){
        // 停止心跳检查
        if (isHeartbeatEnabled){
            // Clearing the flag also stops a tick that has already left the queue from scheduling
            // another.
            isHeartbeatEnabled = false;
            handler.removeCallbacks(heartbeatRunnable);
        }
    }
    public boolean isHeartbeatEnabled(){
        return isHeartbeatEnabled;
    }
}
