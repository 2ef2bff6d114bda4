package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.CopyrightUploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.UploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskListFragment;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * 音频来源选择
 */
public class AudioSourceSelectFragment extends BaseFragment {

    public interface AudioSourceSelectCallback {
        void onAudioSourceSelected(String audioUrl, String audioTitle);

        /**
         * 选择国内音乐
         * @param domesticSpecialMusicTaskId 国内音乐任务ID
         * @param domesticSpecialMusicTaskResultId 国内音乐任务结果ID
         * @param domesticSpecialMusicTitle 国内音乐标题
         */
        default void onDomesticAudioSelected(String domesticSpecialMusicTaskId, String domesticSpecialMusicTaskResultId, String domesticSpecialMusicTitle) {
            // By default the task id is passed as the URL argument, and the result id is dropped.
            onAudioSourceSelected(domesticSpecialMusicTaskId, domesticSpecialMusicTitle);
        }

        /**
         * 选择版权库音频（音频文件路径）
         */
        default void onCopyrightAudioSourceSelected(String audioFilePath, String audioTitle) {
            onAudioSourceSelected(audioFilePath, audioTitle);
        }
    }

    private final AudioSourceSelectCallback callback;
    private final boolean showCopyrightOption;

    public AudioSourceSelectFragment(CommonListActivity activity,
                                    AudioSourceSelectCallback callback) {
        this(activity, callback, false);
    }

    public AudioSourceSelectFragment(CommonListActivity activity,
                                    AudioSourceSelectCallback callback,
                                    boolean showCopyrightOption) {
        super(activity);
        this.callback = callback;
        this.showCopyrightOption = showCopyrightOption;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Without this subscription, a selection made in the task list would never reach
        // `rxBusEvent`.
        addObservable(SelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object event) {
        if (event instanceof SelectEvent) {
            if (callback != null) {
                SelectEvent selectEvent = (SelectEvent) event;
                if (showCopyrightOption && !Fusion.isEmpty(selectEvent.getTaskId()) && !Fusion.isEmpty(selectEvent.getId())) {
                    callback.onDomesticAudioSelected(selectEvent.getTaskId(), selectEvent.getId(), selectEvent.getTitle());
                } else {
                    callback.onAudioSourceSelected((String) selectEvent.getInfo(), selectEvent.getTitle());
                }
            }
            // These back calls run whether or not a callback is set.
            mActivity.back();
            mActivity.back();
            mActivity.back();
            back();
        }
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new CmdListItem(R.string.help_guide, "说明", showCopyrightOption ? "当前界面是为了获取参考作品的音频链接，您可以从任务中心中选择之前生成的参考作品的翻唱音乐，也可以上传本地音频到服务端处理" : "当前界面是为了获取一个音频的网络链接，您可以从任务中心中选择之前生成的音乐链接，也可以从本地上传一个音频然后获取音频链接"));
        listItems.add(new CmdListItem(R.string.ai_music_audio_source_task, mActivity.getString(R.string.ai_music_audio_source_task)));
        // The two upload-history rows exclude each other: which one appears depends on
        // `showCopyrightOption`.
        if (!showCopyrightOption) {
            listItems.add(new CmdListItem(R.string.ai_music_audio_source_history_upload, mActivity.getString(R.string.ai_music_audio_source_history_upload), "上传的音频将永久保存"));
        }
        if (showCopyrightOption) {
            listItems.add(new CmdListItem(R.string.ai_music_audio_source_copyright_history_upload, mActivity.getString(R.string.ai_music_audio_source_copyright_history_upload), mActivity.getString(R.string.ai_music_copyright_upload_permanent_tip)));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        super.onCmdItemClicked(item);
        switch (item.cmdStrId) {
            case R.string.ai_music_audio_source_history_upload:
                // Reports through the lambda rather than the bus, so only this fragment's own
                // `back()` runs afterwards.
                mActivity.enter(new UploadedAudioListFragment(mActivity, data -> {
                    if (callback != null) {
                        callback.onAudioSourceSelected(data.getUrl(), data.getTitle());
                    }
                    back();
                }));
                break;
            case R.string.ai_music_audio_source_copyright_history_upload:
                mActivity.enter(new CopyrightUploadedAudioListFragment(mActivity, data -> {
                    if (callback != null) {
                        // The clip id is passed as the task-result id.
                        callback.onDomesticAudioSelected(data.getTaskId(), data.getClipId(), data.getTitle());
                    }
                    back();
                }));
                break;
            case R.string.ai_music_audio_source_task:
                if (showCopyrightOption) {
                    mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true, 1));
                } else {
                    mActivity.enter(new AIMusicTaskListFragment(mActivity, true, true));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "选择音频来源";
    }
}
