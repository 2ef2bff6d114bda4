/*
 * Builds the AI audio hub menu and sends each entry to its screen. Construction starts a billing
 * price query. On success the price list is stored on the application object and the list is
 * rebuilt. fillListView reads the seed audio generation price from that store, so the generate
 * item's subtitle shows the fetched price. Clicks are matched by the item's string resource id,
 * and each one enters a new fragment on the hosting activity.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.SonoAiPrice;
import com.elvator.dmaudioeditor.bean.SonoAiPriceResp;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.dmaudioeditor.module.aiaudio.ui.chat.BroadcastDramaChatHistoryFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.chat.BroadcastDramaSceneFavoriteListFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.generate.GenerateAudioFragment;
import com.elvator.dmaudioeditor.module.aiaudio.ui.storyboard.BroadcastDramaProjectListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.UploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MyCollectionsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MySharesFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.module.manager.fragment.ProjectManagerListFragment;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class AIAudioMainFragment extends BaseFragment {

    public AIAudioMainFragment(CommonListActivity activity) {
        super(activity);

        // Issued once per instance. Until the response arrives, the generate item's subtitle shows
        // whatever price the application store already holds.
        syncPrice();
    }

    private void syncPrice() {
        // When the subscriber's callback reports true, the same query is sent again with a fresh
        // subscriber, so repeated true results keep retrying with no counter.
        AIMusicHttpMethods.getInstance().queryBillingPrice(new BaseSubscriber<DataResponse<SonoAiPriceResp>>(mActivity, null, b -> {
            if (b) {
                syncPrice();
            }
        }) {

            @Override
            protected void onSuccessful(DataResponse<SonoAiPriceResp> t) {
                // A response with no object leaves the stored prices and the list as they are.
                if (t.getObject() == null) {
                    return;
                }
                List<SonoAiPrice> sonoAiPriceList = t.getObject().getPrices();
                AEApplication.getInstance().setSonoAiPriceList(sonoAiPriceList);

                // Rebuilding the list makes fillListView read the new price. For example, a stored
                // price of 5 turns the subtitle into 每次消耗5点币….
                refreshListView();
            }

            // An empty response does nothing, so the list keeps its current price text.
            @Override
            protected void onContentNull() {}
        });
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new CmdListItem(R.string.ai_audio_task_list, "任务列表"));

        // The price lookup uses the same recognizer type that the task list entry is opened with.
        int aiAudioPrice = AEApplication.getInstance().getAiMusicPriceByType(RecognizerType.SEED_AUDIO_GENERATE);
        listModel.add(new CmdListItem(R.string.ai_audio_generate, "生成有声作品", "每次消耗" + aiAudioPrice + "点币，创建AI有声生成任务"));
        listModel.add(new CmdListItem(R.string.ai_audio_chat_generate, "聊天生成", "通过 AI 对话生成AI有声场景提示词"));
        listModel.add(new CmdListItem(R.string.ai_audio_my_audio, "我的AI有声", "已下载的AI有声作品"));
        listModel.add(new CmdListItem(R.string.ai_audio_my_collections, "我的收藏", "已收藏的AI有声作品"));
        listModel.add(new CmdListItem(R.string.ai_audio_scene_favorites, "我的场景收藏", "聊天生成中收藏的AI有声场景提示词"));
        listModel.add(new CmdListItem(R.string.ai_audio_my_shares, "我的发布", "已发布的AI有声作品"));
        listModel.add(new CmdListItem(R.string.ai_audio_references, "我的音色库", "AI有声专用的个人音色"));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        // When ToolUtil.isEvalVersion() is true, every click returns here and none of the screens
        // below open.
        if (ToolUtil.isEvalVersion()) {
            return;
        }

        // Cases key on the cmdStrId given to each CmdListItem in fillListView. An id with no
        // matching case does nothing.
        switch (cmdListItem.cmdStrId) {
            case R.string.ai_audio_generate: {
                mActivity.enter(new GenerateAudioFragment(mActivity));
                break;
            }
            case R.string.ai_audio_task_list: {
                mActivity.enter(new AIMusicTaskListFragment(mActivity, RecognizerType.SEED_AUDIO_GENERATE, false, null, false, null, 1));
                break;
            }
            case R.string.ai_audio_chat_generate: {
                mActivity.enter(new BroadcastDramaChatHistoryFragment(mActivity));
                break;
            }
            case R.string.ai_audio_my_audio: {
                mActivity.enter(new ProjectManagerListFragment(mActivity, ProjectExportType.AI_AUDIO));
                break;
            }
            case R.string.ai_audio_my_collections: {
                mActivity.enter(new MyCollectionsFragment(mActivity, 1));
                break;
            }
            case R.string.ai_audio_scene_favorites: {
                mActivity.enter(new BroadcastDramaSceneFavoriteListFragment(mActivity));
                break;
            }
            case R.string.ai_audio_references: {
                mActivity.enter(new UploadedAudioListFragment(mActivity, null, UploadedAudioType.VOICE_LIBRARY));
                break;
            }
            case R.string.ai_audio_my_shares: {
                mActivity.enter(new MySharesFragment(mActivity, null, 1));
                break;
            }
            case R.string.ai_audio_storyboard_workspace: {
                mActivity.enter(new BroadcastDramaProjectListFragment(mActivity));
                break;
            }
        }
    }

    @Override
    public String getPromptText() {
        return "AI有声";
    }
}
