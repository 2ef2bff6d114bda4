/*
 * Builds the per-item action menu for uploaded-audio lists. openActionMenu shows play and delete
 * choices. The selection handler closes the menu, then either opens the player or asks for
 * confirmation and sends an asynchronous delete request. Only a successful deletion calls back
 * into the caller's DeleteCallback, so the caller can drop the row. Unlike the blocking store
 * classes, this delete path never waits on the calling thread.
 */
package com.elvator.dmaudioeditor.module.aimusic.utils;

import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public final class UploadedAudioItemHelper {

    private UploadedAudioItemHelper() {
    }

    public static void openActionMenu(BaseFragment fragment,
                                      CommonListActivity activity,
                                      BaseListItem item,
                                      DeleteCallback deleteCallback) {
        // Null arguments and entities that are not UploadedAudioData end the call silently, with
        // no menu shown.
        if (fragment == null || activity == null || item == null) {
            return;
        }
        Object entity = item.getEntity();
        if (!(entity instanceof UploadedAudioData)) {
            return;
        }
        UploadedAudioData data = (UploadedAudioData) entity;

        List<BaseListItem> list = new ArrayList<>();
        // Each menu row carries its action key as its entity, and the click handler reads that key
        // back.
        list.add(new BaseListItem(activity.getString(R.string.ai_music_persona_play_audio), null, "play"));
        list.add(new BaseListItem(activity.getString(R.string.audio_delete), null, "delete"));

        activity.enter(new BaseListCommonFragment(activity, o -> {
            String action = (String) ((BaseListItem) o).getEntity();
            // The menu is popped before acting, so the player or the confirm dialog opens on top
            // of the list rather than the menu.
            activity.back();
            if ("play".equals(action)) {
                playAudio(activity, data);
            } else if ("delete".equals(action)) {
                // The original list item is passed on, not the unwrapped data, so the callback
                // receives the exact row that was opened.
                confirmDelete(fragment, item, deleteCallback);
            }
        }, list, "请选择操作"));
    }

    /**
     * An empty URL is announced and nothing opens. Otherwise the item and URL are handed to
     * PlayUiActivity.
     */
    private static void playAudio(CommonListActivity activity, UploadedAudioData data) {
        if (Fusion.isEmpty(data.getUrl())) {
            Fusion.syncForceTTS("该音频暂无播放链接");
            return;
        }
        PlayUiActivity.intentActivity(
                activity,
                data.getItem(),
                data.getUrl(),
                1
        );
    }

    private static void confirmDelete(BaseFragment fragment,
                                      BaseListItem item,
                                      DeleteCallback deleteCallback) {
        Object entity = item.getEntity();
        if (!(entity instanceof UploadedAudioData)) {
            return;
        }
        UploadedAudioData data = (UploadedAudioData) entity;
        // Without a positive record id no dialog is shown, since the server delete is keyed by
        // that id.
        if (data.getId() <= 0) {
            Fusion.syncForceTTS("缺少记录ID，无法删除");
            return;
        }
        // Nothing is sent unless the user confirms.
        ConfirmDialog.open(fragment, "确定删除该上传的音频吗？", confirm -> {
            if (!confirm) {
                return;
            }
            AIMusicHttpMethods.getInstance().deleteUploadedAudio(new BaseSubscriber<ApiResponse>(fragment.getBaseActivity(), "正在删除...") {
                @Override
                protected void onSuccessful(ApiResponse apiResponse) {
                    Fusion.syncTTS("删除成功");
                    if (deleteCallback != null) {
                        // The callback is optional and runs only after the server reports success.
                        deleteCallback.onDeleted(item);
                    }
                }

                @Override
                protected void onFailure(ApiResponse apiResponse) {
                    // On failure, the server's result text is spoken, or a generic message when
                    // the response is null.
                    Fusion.syncForceTTS(apiResponse == null ? "删除失败" : apiResponse.getResult());
                }
            }, data.getId());
        });
    }

    /**
     * Implemented by list screens to remove or refresh the deleted row.
     */
    public interface DeleteCallback {
        void onDeleted(BaseListItem item);
    }
}
