/*
 * Shows the details of one AI-generated song or audio piece as a list of command rows, and runs
 * the action behind each row. Every constructor starts loadSongInfo. That call fetches the record
 * by source id and song index, stores it in songInfo, works out ownership and media type, and
 * redraws the list. fillListView then builds rows from that shared state, and onCmdItemClicked
 * dispatches on each row's string id. Through isBroadcastDrama, the type field and the record's
 * media type decide whether labels speak of audio or songs; collection and share changes are
 * broadcast with RxBus, and select mode posts a SelectEvent.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.detail;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIImageDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.download.AIMusicDownloadFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMusicFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.lyrics.LyricsStructureFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MySharesFragment;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.RxBus;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.rx.events.SonoAiSongInfoEvent;
import com.elvator.dmaudioeditor.ui.activity.ImageViewerActivity;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.push.ApiResponse;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * One detail screen per record, hosted by a CommonListActivity; navigation goes through back() and
 * mActivity.enter.
 */
public class SonoAiSongInfoDetailFragment extends BaseFragment {
    
    /**
     * Sentinel entity for the "custom" row of the reward picker. It is negative, so it can never
     * clash with the fixed amounts 1 to 5 stored as entities of the other rows.
     */
    private static final int REWARD_ENTITY_CUSTOM = -1;

    /**
     * Replaced by the server copy when loadSongInfo succeeds. Until then it holds what the caller
     * passed, or stays null when the screen is built from ids alone, which is why fillListView
     * returns early on null.
     */
    private SonoAiSongInfo songInfo;
    /**
     * When true, un-collecting or un-sharing the song also navigates back out of this screen.
     */
    private boolean needBack = false;
    /**
     * Set by the caller, or forced to SEED_AUDIO_GENERATE for media type 1. It is also reused as
     * the download type, with a fallback chosen from the instrumental flag when it is null.
     */
    private RecognizerType type;
    /**
     * Only recomputed by checkIsMySong after a load; it decides whether the reward row or the
     * share row is shown.
     */
    private boolean isMySong = false;
    /**
     * Passed through unchanged into the SelectEvent.
     */
    private String taskId;
    /**
     * Select mode hides the normal action rows and adds a single select row.
     */
    private boolean select = false;

    public SonoAiSongInfoDetailFragment(CommonListActivity mActivity, SonoAiSongInfo songInfo) {
        this(mActivity, songInfo, false);
    }

    /**
     * The passed record is only a starting point: the constructor still reloads it from the server
     * by its source id and song index, so a stale or partial object gets replaced.
     */
    public SonoAiSongInfoDetailFragment(CommonListActivity mActivity, SonoAiSongInfo songInfo, boolean needBack) {
        super(mActivity);
        this.songInfo = songInfo;
        this.needBack = needBack;
        
        if (songInfo != null && songInfo.getMediaType() == 1) {
            this.type = RecognizerType.SEED_AUDIO_GENERATE;
        }
        
        loadSongInfo(songInfo.getSourceId(), songInfo.getSongIndex());
    }

    /**
     * Builds the screen from ids alone. songInfo stays null until the request returns, so
     * isBroadcastDrama relies on the given type for the loading message.
     */
    public SonoAiSongInfoDetailFragment(CommonListActivity mActivity, String taskId, Long sourceId, Integer songIndex, boolean select, RecognizerType type) {
        super(mActivity);
        this.type = type;
        loadSongInfo(sourceId, songIndex);
        this.taskId = taskId;
        this.select = select;
    }
    
    /**
     * Compares the signed-in user's id with the creator's id. If either one is missing, the flag
     * keeps its previous value, which is false by default.
     */
    private void checkIsMySong() {
        User user = AEApplication.getInstance().getUser_2();
        if (user != null && songInfo.getUser() != null) {
            this.isMySong = (user.getId() == songInfo.getUser().getId());
        }
    }

    /**
     * Fetches the record through a BaseSubscriber that shows a progress message. Its retry
     * callback re-calls this method with the same ids when the user asks to retry.
     */
    private void loadSongInfo(Long sourceId, Integer songIndex) {
        AIMusicHttpMethods.getInstance().querySongInfo(
                new BaseSubscriber<DataResponse<SonoAiSongInfo>>(mActivity, isBroadcastDrama() ? "正在获取有声信息" : "正在获取歌曲信息", retry -> {
                    if (retry) {
                        loadSongInfo(sourceId, songIndex);
                    }
                }) {
                    @Override
                    protected void onSuccessful(DataResponse<SonoAiSongInfo> response) {
                        songInfo = response.getObject();
                        
                        // The media type is checked again on the fresh record, so a record fetched
                        // by ids alone still switches the screen to audio wording.
                        if (songInfo != null && songInfo.getMediaType() == 1) {
                            type = RecognizerType.SEED_AUDIO_GENERATE;
                        }

                        // Ownership must be known before refreshListView, because fillListView
                        // chooses between the reward and share rows from isMySong.
                        checkIsMySong();
                        refreshListView();
                    }

                    @Override
                    protected void onContentNull() {
                        // An empty response is announced by speech and the screen is left, since
                        // there is nothing to show.
                        Fusion.syncTTS(isBroadcastDrama() ? "有声信息为空！" : "歌曲信息为空！");
                        back();
                    }

                    @Override
                    protected void onFailure(DataResponse<SonoAiSongInfo> sonoAiSongInfoDataResponse) {
                        super.onFailure(sonoAiSongInfoDataResponse);
                        back();
                    }
                }, sourceId, songIndex);
    }

    /**
     * Builds rows in display order, each keyed by a string resource id that onCmdItemClicked
     * switches on. In select mode only the name, play and select rows appear. Rows whose id has no
     * case in the switch, such as name, duration, tags, model and the two time rows, do nothing
     * when clicked.
     */
    @Override
    public void fillListView(List<ListItem> data) {
        if (songInfo == null) return;

        boolean isBroadcastDrama = isBroadcastDrama();

        data.add(new CmdListItem(R.string.ai_music_song_name_label, isBroadcastDrama ? "有声名称" : mActivity.getString(R.string.ai_music_song_name_label),
                Fusion.isEmpty(songInfo.getName()) ? (isBroadcastDrama ? "暂无有声名称" : "暂无歌曲名") : songInfo.getName()));

        data.add(new CmdListItem(R.string.ai_music_song_link_play, mActivity.getString(R.string.ai_music_song_link_play)));

        // Everything inside this block is skipped in select mode.
        if (!select) {
            data.add(new CmdListItem(R.string.ai_music_song_link_download, mActivity.getString(R.string.ai_music_song_link_download)));

            // Reward is offered only for other people's songs, while the share row below is
            // offered only for one's own.
            if (!isMySong) {
                data.add(new CmdListItem(R.string.ai_music_reward, "打赏", "小小心意，以兹鼓励"));
            }

            data.add(new CmdListItem(R.string.ai_music_collect, mActivity.getString(R.string.ai_music_collect),
                    songInfo.isCollection() ? "已收藏，点击取消收藏" : "未收藏，点击加入收藏"));

            if (isMySong) {
                data.add(new CmdListItem(R.string.ai_music_share, mActivity.getString(R.string.ai_music_share), songInfo.isShare() ? "已发布，点击管理发布" : "未发布，点击发布"));
            }

            // For audio items the image row is not added at all; only songs get it.
            String imageDes;
            if (isBroadcastDrama) {
                imageDes = "点击查看";
            } else {
                imageDes = Fusion.isEmpty(songInfo.getImage()) ? "暂无图片" : "点击查看";
                data.add(new CmdListItem(R.string.ai_music_song_image, mActivity.getString(R.string.ai_music_song_image), imageDes));
            }

            // Null or non-positive durations show a placeholder; positive values are formatted by
            // TimeUtil.formatTimeTask.
            String durationDes = (songInfo.getDuration() == null || songInfo.getDuration() <= 0) ? "暂无时长" : TimeUtil.formatTimeTask(songInfo.getDuration());
            data.add(new CmdListItem(R.string.ai_music_duration, mActivity.getString(R.string.ai_music_duration), durationDes));

            String tag;
            if (isBroadcastDrama) {
                tag = "有声";
            } else {
                tag = Fusion.isEmpty(songInfo.getTags()) ? "暂无标签" : songInfo.getTags();
            }
            
            // Non-custom songs show the fixed tag "灵感" whatever their stored tags are. For
            // example, a non-custom song tagged "pop" still shows "灵感".
            if (!isBroadcastDrama && !songInfo.isCustomMode()) {
                tag = "灵感";
            }

            data.add(new CmdListItem(R.string.ai_music_tags, mActivity.getString(R.string.ai_music_tags), tag));

            // Audio items call the text a prompt. For songs, the instrumental flag wins over any
            // stored lyrics.
            String lyricsDes;
            if (isBroadcastDrama) {
                lyricsDes = Fusion.isEmpty(songInfo.getLyc()) ? "暂无提示词" : "点击查看";
            } else {
                if (songInfo.isInstrumental()) {
                    lyricsDes = "纯音乐，无歌词";
                } else {
                    lyricsDes = Fusion.isEmpty(songInfo.getLyc()) ? "暂无歌词" : "点击查看";
                }
            }
            data.add(new CmdListItem(R.string.ai_music_lyrics_label, isBroadcastDrama ? "提示词" : mActivity.getString(R.string.ai_music_lyrics_label), lyricsDes));

            String model = Fusion.isEmpty(songInfo.getModel()) ? "暂无模型" : songInfo.getModel();
            data.add(new CmdListItem(R.string.ai_music_model_label, mActivity.getString(R.string.ai_music_model_label), model));

            // Falls back to "未知" when the user or nickname is missing. The hint offers either
            // one's own public works or all of the creator's works, depending on isMySong.
            String creator = songInfo.getUser() != null && !Fusion.isEmpty(songInfo.getUser().getNickname()) ? songInfo.getUser().getNickname() : "未知";
            data.add(new CmdListItem(R.string.ai_music_view_creator_works, mActivity.getString(R.string.ai_music_creator),
                    creator + "，点击查看" + (isMySong ? "我的公开" : "他的所有作品")));

            String createTime = songInfo.getCdate() != null ? TimeUtil.formatDate(songInfo.getCdate()) : "无";
            data.add(new CmdListItem(R.string.ai_music_create_time, mActivity.getString(R.string.ai_music_create_time), createTime));
            
            // The publish-time row reuses the create-time id, so it falls to the default case when
            // clicked. It appears only while the song is shared.
            if (songInfo.isShare()) {
                String shareTime = songInfo.getShareDate() != null ? TimeUtil.formatDate(songInfo.getShareDate()) : "无";
                data.add(new CmdListItem(R.string.ai_music_create_time, "发布时间", shareTime));
            }

            if (!isBroadcastDrama) {
                data.add(new CmdListItem(R.string.ai_music_regenerate, mActivity.getString(R.string.ai_music_regenerate)));
            }
        }

        // Select mode ends with this one row, which posts the selection.
        if (select) {
            data.add(new CmdListItem(R.string.ai_music_select, mActivity.getString(R.string.ai_music_select)));
        }
    }

    /**
     * Dispatches on the clicked row's string id. Most cases first check that the field they need
     * is present, and announce by speech instead of acting when it is empty.
     */
    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        switch (cmdListItem.cmdStrId) {
            case R.string.ai_music_song_link_play:
                if (Fusion.isEmpty(songInfo.getUrl())) {
                    Fusion.syncForceTTS(isBroadcastDrama() ? "有声链接为空" : "歌曲链接为空");
                    return;
                }
                // Playback starts before the count request, so it never waits on the server. The
                // count is only sent when a source id exists.
                PlayUiActivity.intentActivity(mActivity, songInfo.getName(), songInfo.getUrl(), 1);
                
                if (songInfo.getSourceId() != null) {
                    AIMusicHttpMethods.getInstance().incrementPlayCount(
                        new BaseSubscriber<ApiResponse>(mActivity) {
                            @Override
                            protected void onSuccessful(ApiResponse response) {
                                // The local count rises by one only after the server accepts the
                                // request. The row keyed by the play-count id is then updated with
                                // text such as "5次".
                                songInfo.setPlayCount(songInfo.getPlayCount() + 1);
                                updateItem(R.string.ai_music_play_count, songInfo.getPlayCount() + "次");
                            }
                            
                            // This body is empty and does not call super, so a failed count update
                            // is not reported to the user.
                            @Override
                            protected void onFailure(ApiResponse apiResponse) {
                            }
                        },
                        songInfo.getSourceId(), songInfo.getSongIndex()
                    );
                }
                break;

            case R.string.ai_music_song_link_download:
                if (Fusion.isEmpty(songInfo.getUrl())) {
                    Fusion.syncForceTTS(isBroadcastDrama() ? "有声链接为空" : "歌曲链接为空");
                    return;
                }

                // The screen's type is used if it is set; otherwise the instrumental flag chooses
                // between the two song types.
                RecognizerType downloadType = this.type;
                if (downloadType == null) {
                    if (songInfo.isInstrumental()) {
                        downloadType = RecognizerType.SONO_AI_GENERATE_INSTRUMENTAL;
                    } else {
                        downloadType = RecognizerType.SONO_AI_GENERATE;
                    }
                }

                // The file name appends the one-based index: a song named "Rain" with songIndex 0
                // becomes "Rain_1".
                mActivity.enter(new AIMusicDownloadFragment(mActivity,
                    songInfo.getUrl(),
                    songInfo.getName() + "_" + (songInfo.getSongIndex() + 1),
                    downloadType,
                    null,
                    songInfo.getSourceId(),
                    songInfo.getSongIndex()
                ));
                break;

            case R.string.ai_music_share:
                if (isMySong) {
                    // Sharing needs a source id; without one the action is refused by speech.
                    if (songInfo.getSourceId() == null) {
                        Fusion.syncForceTTS(isBroadcastDrama() ? "有声信息不完整，无法操作" : "歌曲信息不完整，无法操作");
                        return;
                    }
                    // When the share screen reports back for an un-shared song with needBack set,
                    // back() is called twice. The current share and collection flags are then
                    // broadcast so other lists can update.
                    mActivity.enter(new ShareSongFragment(mActivity, shared -> {
                        if (needBack && !songInfo.isShare()) {
                            back();
                            back();
                        }
                        RxBus.getInstance().post(new SonoAiSongInfoEvent(songInfo.getId(), songInfo.isShare(), songInfo.isCollection()));
                    }, songInfo));
                }
                break;
            case R.string.ai_music_song_image:
                if (Fusion.isEmpty(songInfo.getImage())) {
                    Fusion.syncForceTTS("歌曲图片为空");
                    return;
                }
                String[] imageOptions = new String[]{"查看", "下载"};
                // The picker's entity is read as an index into imageOptions, 0 for view and 1 for
                // download. The picker is closed before the viewer or download screen opens.
                mActivity.enter(new StringCommonFragment(mActivity, choice -> {
                    int selectItemEntity = (Integer) ((BaseListItem) choice).getEntity();
                    mActivity.back();
                    if (selectItemEntity == 0) {
                        ImageViewerActivity.start(mActivity, songInfo.getImage());
                    } else if (selectItemEntity == 1) {
                        // An unnamed song's image downloads as "歌曲图片"; otherwise the file is named
                        // after the song plus "_图片".
                        String filename = Fusion.isEmpty(songInfo.getName()) ? "歌曲图片" : songInfo.getName() + "_图片";
                        mActivity.enter(new AIImageDownloadFragment(mActivity, songInfo.getImage(), filename));
                    }
                }, imageOptions, "歌曲图片操作"));
                break;
            case R.string.ai_music_lyrics_label:
                // Audio prompts open in the plain text viewer, while song lyrics open in the
                // lyrics structure screen. Instrumental songs are refused before their lyrics are
                // checked.
                if (isBroadcastDrama()) {
                    if (Fusion.isEmpty(songInfo.getLyc())) {
                        Fusion.syncForceTTS("暂无提示词");
                        return;
                    }
                    ContentDetailEditor.start(mActivity, songInfo.getLyc(), "");
                } else {
                    if (songInfo.isInstrumental()) {
                        Fusion.syncForceTTS("暂无歌词");
                        return;
                    }
                    if (Fusion.isEmpty(songInfo.getLyc())) {
                        Fusion.syncForceTTS("暂无歌词");
                        return;
                    }
                    mActivity.enter(new LyricsStructureFragment(mActivity, songInfo.getName(), songInfo.getLyc()));
                }
                break;
            case R.string.ai_music_view_creator_works:
                // A missing user or a non-positive user id counts as incomplete creator data.
                if (songInfo.getUser() == null || songInfo.getUser().getId() <= 0) {
                    Fusion.syncForceTTS("创作者信息不完整");
                    return;
                }
                if (isBroadcastDrama()) {
                    // For one's own work the user id is passed as null, and audio items pass an
                    // extra argument of 1.
                    mActivity.enter(new MySharesFragment(mActivity, !isMySong ? songInfo.getUser().getId() : null, 1));
                } else {
                    mActivity.enter(new MySharesFragment(mActivity, !isMySong ? songInfo.getUser().getId() : null));
                }
                break;
            case R.string.ai_music_collect:
                // The request sends the toggled state, so a collected song sends false. On
                // success, the flag and this row's description change in place, and refreshModel
                // redraws without rebuilding the rows.
                boolean newCollectionStatus = !songInfo.isCollection();
                AIMusicHttpMethods.getInstance().collectSong(new BaseSubscriber<ApiResponse>(mActivity,
                        "正在" + (newCollectionStatus ? "收藏" : "取消收藏")) {
                    @Override
                    protected void onSuccessful(ApiResponse response) {
                        songInfo.setCollection(newCollectionStatus);
                        cmdListItem.cmdDes = newCollectionStatus ? "已收藏，点击取消收藏" : "未收藏，点击加入收藏";
                        refreshModel();
                        // With needBack set, un-collecting leaves the screen. The event is posted
                        // even then, so other lists still see the new flags.
                        if (needBack && !newCollectionStatus) {
                            back();
                        }
                        RxBus.getInstance().post(new SonoAiSongInfoEvent(songInfo.getId(), songInfo.isShare(), songInfo.isCollection()));
                        Fusion.syncForceTTS(newCollectionStatus ? "已收藏" : "已取消收藏");
                    }

                    @Override
                    protected void onFailure(ApiResponse stringDataResponse) {
                        super.onFailure(stringDataResponse);
                        Fusion.syncForceTTS("操作失败");
                    }
                }, songInfo.getSourceId(), songInfo.getSongIndex(), newCollectionStatus);
                break;
            case R.string.ai_music_regenerate:
                // Leaves this screen before opening the generator, so the generator takes its
                // place instead of stacking on top, and is seeded with this record.
                back();
                mActivity.enter(new GenerateMusicFragment(mActivity, songInfo));
                break;
            case R.string.ai_music_reward:
                // The reward row is never added for one's own songs, but the check is repeated
                // here as well.
                if (isMySong) {
                    Fusion.syncTTS("不支持自我打赏");
                    return;
                }
                showRewardDialog();
                break;
            case R.string.ai_music_select:
                String name = songInfo.getName();
                // Posts the chosen song together with the task id; this screen stays open
                // afterwards.
                RxBus.getInstance().post(new SelectEvent(songInfo.getMusicId(), taskId, name, songInfo.getUrl(), songInfo));
                break;
            default:
                break;
        }
    }
    
    /**
     * Offers fixed amounts 1 to 5 plus a custom row, where each row's entity is its amount or
     * REWARD_ENTITY_CUSTOM. Picking "3个点币" closes the list and calls doReward(3). Picking the
     * custom row closes the list and opens the number input, and any non-Integer entity just
     * closes the list.
     */
    private void showRewardDialog() {
        List<BaseListItem> rewardAmounts = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            rewardAmounts.add(new BaseListItem(i + "个点币", null, i));
        }
        rewardAmounts.add(new BaseListItem("自定义", "自行输入点币数量，仅限整数", REWARD_ENTITY_CUSTOM));
        
        mActivity.enter(new BaseListCommonFragment(mActivity, item -> {
            Object entity = ((BaseListItem) item).getEntity();
            if (entity instanceof Integer) {
                int selectedValue = (Integer) entity;
                if (selectedValue == REWARD_ENTITY_CUSTOM) {
                    mActivity.back();
                    showCustomRewardInput();
                } else {
                    mActivity.back();
                    doReward(selectedValue);
                }
            } else {
                mActivity.back();
            }
        }, rewardAmounts, "选择打赏的点币"));
    }
    
    /**
     * The validator accepts trimmed integers from 1 to 9999 and limits input to 4 characters on
     * one line. The result callback parses the text again, keeps 1 on a parse failure and clamps
     * into the same range, so doReward always receives 1 to 9999.
     */
    private void showCustomRewardInput() {
        InputDialog.openInput(
            this,
            "请输入打赏点币数量",
            "",
            2,
            new Validator() {
                @Override
                public String isValid(String text) {
                    if (Fusion.isEmpty(text)) {
                        return "请输入点币数量";
                    }
                    try {
                        int value = Integer.parseInt(text.trim());
                        if (value < 1) {
                            return "点币数量至少为1";
                        }
                        if (value > 9999) {
                            return "点币数量最多为9999";
                        }
                        return null;
                    } catch (NumberFormatException e) {
                        return "请输入有效整数";
                    }
                }
                
                @Override
                public String getLimitString() {
                    return "仅限输入1-9999的整数";
                }
                
                @Override
                public int getMaxLength() {
                    return 4;
                }
                
                @Override
                public boolean isMultiLine() {
                    return false;
                }
            },
            input -> {
                int value = 1;
                try {
                    value = Integer.parseInt(input == null ? "1" : input.trim());
                    if (value < 1) value = 1;
                    if (value > 9999) value = 9999;
                } catch (NumberFormatException e) {
                }
                
                doReward(value);
            }
        );
    }
    
    /**
     * Asks for confirmation first, and checks the source id only after the user confirms. On
     * success only the local reward count rises by the amount, for example 10 plus 3 gives 13; no
     * row is redrawn.
     */
    private void doReward(int amount) {
        ConfirmDialog.open(this, "确定要打赏" + amount + "个点币吗？", result -> {
            if (result) {
                if (songInfo.getSourceId() == null) {
                    Fusion.syncForceTTS(isBroadcastDrama() ? "有声信息不完整，无法操作" : "歌曲信息不完整，无法操作");
                    return;
                }
                AIMusicHttpMethods.getInstance().incrementRewardCount(
                    new BaseSubscriber<ApiResponse>(mActivity, "正在打赏") {
                        @Override
                        protected void onSuccessful(ApiResponse response) {
                            songInfo.setRewardCount(songInfo.getRewardCount() + amount);
                            Fusion.syncForceTTS("打赏成功");
                        }
                        
                        @Override
                        protected void onFailure(ApiResponse apiResponse) {
                            super.onFailure(apiResponse);
                            Fusion.syncForceTTS("打赏失败");
                        }
                    },
                    songInfo.getSourceId(), songInfo.getSongIndex(), amount
                );
            }
        });
    }

    /**
     * The title is chosen by isBroadcastDrama, so it can change once the record has loaded.
     */
    @Override
    public String getPromptText() {
        return isBroadcastDrama() ? "有声详情" : mActivity.getString(R.string.ai_music_song_detail);
    }

    /**
     * True when either the screen type or the record's media type marks audio. The null check lets
     * it work before the record has loaded, as with the loading message.
     */
    private boolean isBroadcastDrama() {
        return type == RecognizerType.SEED_AUDIO_GENERATE || (songInfo != null && songInfo.getMediaType() == 1);
    }
}
