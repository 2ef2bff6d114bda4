/*
 * Shows the publishing options for one AI song and carries them out. fillListView builds three
 * command rows keyed by string resource ids, and onCmdItemClicked dispatches on the same ids, so a
 * row's id and its switch case must match. The hall row switches between publish and withdraw
 * based on the song's share flag. The life companion row can only publish once, and the third row
 * only announces that the option is unsupported. Each action asks for confirmation and sends a
 * request; on success it updates the shared songInfo and the clicked row before redrawing the
 * list.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.detail;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

/**
 * AI 音乐详情 -- 发布
 */
public class ShareSongFragment extends BaseFragment {

    /**
     * Its share and life-companion flags decide both the row labels and which action a click runs,
     * and successful requests write back into it.
     */
    private final SonoAiSongInfo songInfo;

    public ShareSongFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, SonoAiSongInfo item) {
        super(activity, handler);
        songInfo = item;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // The row keeps the publish id as cmdStrId even when it is labelled as withdraw, so the
        // click handler checks isShare() rather than the label.
        String publishToHall = songInfo.isShare() ?
                mActivity.getString(R.string.ai_music_withdraw_from_hall) :
                mActivity.getString(R.string.ai_music_publish_to_hall);
        list.add(new CmdListItem(R.string.ai_music_publish_to_hall, publishToHall));

        String publishToDmlifeStr = mActivity.getString(R.string.ai_music_publish_to_dmlife);

        // Status text shown after the label; publishToDmlife replaces it with the published value
        // on success.
        String dmlifeStatus = songInfo.isInDmlife() ? "已发布" : "未发布";
        CmdListItem cmdListItem = new CmdListItem(R.string.ai_music_publish_to_dmlife, publishToDmlifeStr, dmlifeStatus);
        // The second description tells the user this publication cannot be undone, which matches
        // onCmdItemClicked: for this row it only announces the published state.
        cmdListItem.cmdDes2 = "不支持撤回";
        list.add(cmdListItem);

        String publishToDmmusic = mActivity.getString(R.string.ai_music_publish_to_dmmusic);
        String dmmusicStatus = mActivity.getString(R.string.ai_music_not_supported);
        list.add(new CmdListItem(R.string.ai_music_publish_to_dmmusic, publishToDmmusic, dmmusicStatus));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Ids not among the three cases match no branch and do nothing.
        switch (item.cmdStrId) {
            case R.string.ai_music_publish_to_hall:
                if (songInfo.isShare()) {
                    withdrawFromHall(item);
                } else {
                    publishToHall(item);
                }
                break;
            case R.string.ai_music_publish_to_dmlife:
                // Already published: a spoken notice is given instead of sending the request
                // again.
                if (songInfo.isInDmlife()) {
                    Fusion.syncForceTTS("该作品已发布到生活伴侣！");
                } else {
                    publishToDmlife(item);
                }
                break;
            case R.string.ai_music_publish_to_dmmusic:
                Fusion.syncForceTTS(mActivity.getString(R.string.ai_music_not_supported));
                break;
        }
    }

    /**
     * 发布歌曲到AI音乐厅
     */
    private void publishToHall(CmdListItem item) {
        ConfirmDialog.open(this, "您是否同意发布该作品到AI音乐厅，发布后，即同意所有人在AI音乐厅可以浏览、播放和下载该作品，同时授权星桥公司拥有该作品的使用权，你也可以在后续撤回此发布。是否同意现在发布？", confirmed -> {
            if (confirmed) {
                // The boolean passed last to shareSong selects publish (true); withdrawFromHall
                // sends false to the same method.
                AIMusicHttpMethods.getInstance().shareSong(new BaseSubscriber<ApiResponse>(mActivity, "正在发布") {
                    @Override
                    protected void onSuccessful(ApiResponse response) {
                        // The flag and the label change together so the next click takes the
                        // withdraw path; refreshModel redraws this list and the handler is then
                        // asked to refresh.
                        songInfo.setShare(true);
                        item.cmdStr = mActivity.getString(R.string.ai_music_withdraw_from_hall);
                        refreshModel();
                        handler.onRefreshRequest(null);
                        Fusion.syncForceTTS("已发布到AI音乐厅");
                    }

                    @Override
                    protected void onFailure(ApiResponse apiResponse) {
                        // super keeps the base subscriber's failure handling before the spoken
                        // message; songInfo and the row stay unchanged, so the user can retry.
                        super.onFailure(apiResponse);
                        Fusion.syncForceTTS("发布失败");
                    }
                }, songInfo.getId(), true);
            }
        });
    }

    /**
     * Mirrors publishToHall with false sent to shareSong; on success the flag is cleared and the
     * row label returns to publish.
     */
    private void withdrawFromHall(CmdListItem item) {
        ConfirmDialog.open(this, "您是否确认从AI音乐厅撤回此作品的发布，撤回后该作品将不在AI音乐厅继续展示，但您无法收回此作品已被用户下载后的使用权。是否现在撤回？", confirmed -> {
            if (confirmed) {
                AIMusicHttpMethods.getInstance().shareSong(new BaseSubscriber<ApiResponse>(mActivity, "正在撤回") {
                    @Override
                    protected void onSuccessful(ApiResponse response) {
                        songInfo.setShare(false);
                        item.cmdStr = mActivity.getString(R.string.ai_music_publish_to_hall);
                        refreshModel();
                        handler.onRefreshRequest(null);
                        Fusion.syncForceTTS("已从AI音乐厅撤回发布");
                    }

                    @Override
                    protected void onFailure(ApiResponse apiResponse) {
                        super.onFailure(apiResponse);
                        Fusion.syncForceTTS("撤回失败");
                    }
                }, songInfo.getId(), false);
            }
        });
    }

    /**
     * 发布歌曲到生活伴侣
     */
    private void publishToDmlife(CmdListItem item) {
        ConfirmDialog.open(this, "您是否同意发布该作品到星桥生活伴侣，发布后，即同意所有人在生活伴侣可以浏览、播放和下载该作品，同时授权星桥公司拥有该作品的使用权，请注意，此发布不可撤销。是否同意现在发布？", confirmed -> {
            if (confirmed) {
                AIMusicHttpMethods.getInstance().shareSong2DMLife(new BaseSubscriber<ApiResponse>(mActivity, "正在发布") {
                    @Override
                    protected void onSuccessful(ApiResponse response) {
                        // Only cmdDes changes here, and unlike the hall actions the refresh
                        // handler is not called.
                        songInfo.setInDmlife(true);
                        item.cmdDes = "已发布";
                        refreshModel();
                        Fusion.syncForceTTS("已发布到生活伴侣");
                    }

                    @Override
                    protected void onFailure(ApiResponse apiResponse) {
                        super.onFailure(apiResponse);
                        Fusion.syncForceTTS("发布失败");
                    }
                }, songInfo.getId());
            }
        });
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_share);
    }
}
