/*
 * Turns asynchronous AIMusicHttpMethods calls into blocking ones. Each method starts a request
 * with a subscriber built with a null argument. It then waits on a one-count latch for at most 30
 * seconds while the callbacks store the outcome in AtomicReferences. LAST_ERROR is one static
 * value shared by every call and thread, and nothing resets it on success. getLastError is only
 * meaningful right after a method returns false, and a concurrent failure can overwrite it. Each
 * public method ties up its calling thread for up to 30 seconds.
 */
package com.elvator.dmaudioeditor.module.aimusic.utils;

import android.util.Log;

import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.bean.UserUploadedAudio;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.push.ApiResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 上传音频远程同步封装，阻塞等待请求结果。
 */
public class UserUploadedAudioRemoteStore {

    private static final String TAG = "UserUploadedAudioRemote";
    /**
     * Starts as a generic save-failure message, so getLastError returns text even before any
     * failure.
     */
    private static final AtomicReference<String> LAST_ERROR = new AtomicReference<>("保存失败");

    public static String getLastError() {
        return LAST_ERROR.get();
    }

    public static boolean saveRecord(UploadedAudioType type,
                                     String title,
                                     String url,
                                     String taskId,
                                     String clipId,
                                     int duration,
                                     long size) {
        CountDownLatch latch = new CountDownLatch(1);
        // The flag stays false unless onSuccessful runs. Timeouts and failures therefore both read
        // as false.
        AtomicReference<Boolean> ok = new AtomicReference<>(false);

        AIMusicHttpMethods.getInstance().saveUploadedAudio(
                new BaseSubscriber<ApiResponse>(null) {
                    @Override
                    protected void onSuccessful(ApiResponse apiResponse) {
                        ok.set(true);
                        latch.countDown();
                    }

                    @Override
                    protected void onFailure(ApiResponse apiResponse) {
                        int code = apiResponse != null ? apiResponse.getCode() : 0;
                        // Response code 88857 gets a dedicated message. A null response has code 0
                        // and falls to the generic branch.
                        if (code == 88857) {
                            LAST_ERROR.set("点币余额不足");
                        } else {
                            LAST_ERROR.set(apiResponse == null ? "保存上传记录失败" : apiResponse.getResult());
                        }
                        Log.e(TAG, "保存上传音频失败: " + LAST_ERROR.get());
                        latch.countDown();
                    }
                },
                type,
                title,
                url,
                taskId,
                clipId,
                duration,
                size,
                true
        );

        try {
            // On timeout, ok is still false, so false is returned along with a timeout message. A
            // callback that arrives later can still overwrite LAST_ERROR.
            if (!latch.await(30, TimeUnit.SECONDS)) {
                LAST_ERROR.set("保存上传记录超时");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so code further up the caller's stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
            LAST_ERROR.set("保存上传记录失败");
            return false;
        }
        // Boolean.TRUE.equals tolerates a null value and treats it as false.
        return Boolean.TRUE.equals(ok.get());
    }

    /**
     * Never returns null. Failure, timeout and interruption all return the initial empty list, so
     * callers cannot tell them apart from a genuinely empty listing.
     */
    public static List<UploadedAudioData> loadAll(UploadedAudioType type) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<List<UploadedAudioData>> result = new AtomicReference<>(new ArrayList<>());

        AIMusicHttpMethods.getInstance().listUploadedAudio(
                new BaseSubscriber<QueryResponse<UserUploadedAudio>>(null) {
                    @Override
                    protected void onSuccessful(QueryResponse<UserUploadedAudio> queryResponse) {
                        List<UploadedAudioData> out = new ArrayList<>();
                        if (queryResponse != null && queryResponse.getItems() != null) {
                            for (UserUploadedAudio item : queryResponse.getItems()) {
                                // Null entries from the server are skipped rather than converted.
                                if (item == null) {
                                    continue;
                                }
                                out.add(item.toUploadedAudioData());
                            }
                        }
                        result.set(out);
                        latch.countDown();
                    }

                    @Override
                    protected void onFailure(QueryResponse<UserUploadedAudio> queryResponse) {
                        Log.e(TAG, "查询上传音频失败: " + (queryResponse == null ? "null" : queryResponse.getResult()));
                        latch.countDown();
                    }
                },
                type,
                1
        );

        try {
            // The await result is ignored: after a timeout, whatever result holds at that moment
            // is returned, normally the initial empty list.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return result.get();
    }

    /**
     * Ids of zero or below fail at once with a missing-id message, without a request.
     */
    public static boolean deleteRecord(int id) {
        if (id <= 0) {
            LAST_ERROR.set("缺少记录ID");
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> ok = new AtomicReference<>(false);

        AIMusicHttpMethods.getInstance().deleteUploadedAudio(
                new BaseSubscriber<ApiResponse>(null) {
                    @Override
                    protected void onSuccessful(ApiResponse apiResponse) {
                        ok.set(true);
                        latch.countDown();
                    }

                    @Override
                    protected void onFailure(ApiResponse apiResponse) {
                        LAST_ERROR.set(apiResponse == null ? "删除失败" : apiResponse.getResult());
                        Log.e(TAG, "删除上传音频失败: " + LAST_ERROR.get());
                        latch.countDown();
                    }
                },
                id
        );

        try {
            // On timeout, false is returned and LAST_ERROR keeps whatever value it held before,
            // because only the failure callback or an interruption sets it.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LAST_ERROR.set("删除失败");
            return false;
        }
        return Boolean.TRUE.equals(ok.get());
    }
}
