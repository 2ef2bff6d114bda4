/*
 * Lists the official speakers fetched page by page from the server, optionally filtered by a
 * keyword, and lets the user pick up to three of them as reference audio. Picks are held in a
 * private copy of the caller's list. Each row's status text says whether that row's speaker is in
 * the copy. Toggling a row updates the copy, the row's status and the counter on the confirm entry
 * together. Confirming hands a fresh copy of the picks to the callback and then goes back, so
 * picks reach the caller only through confirm.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.dmaudioeditor.bean.SeedAudioSpeaker;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class OfficialSpeakerSelectFragment extends CommonPageListFragment {
    /**
     * Working set of picks; findSelected treats only entries flagged official as matches, so other
     * entries can stay in the list without showing as picked here.
     */
    private final List<UploadedAudioData> selected;
    private final ReferenceAudioSelectFragment.SelectionCallback callback;
    private String keyword;

    public OfficialSpeakerSelectFragment(CommonListActivity activity,
                                         List<UploadedAudioData> selected,
                                         ReferenceAudioSelectFragment.SelectionCallback callback) {
        super(activity);
        // Copied so that toggles made on this screen do not change the caller's list; the caller
        // gets the result only through the callback.
        this.selected = new ArrayList<UploadedAudioData>(selected);
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> items) {
        // The same counter text is rebuilt in toggleSelection after each toggle, so the two must
        // stay in step.
        items.add(new CmdListItem(R.string.confirm, "确定", "已选择" + selected.size() + "条，最多3条"));
        items.add(new CmdListItem(R.string.ai_music_search, "搜索", Fusion.isEmpty(keyword) ? "按名称、标签或描述搜索" : keyword));
        items.add(new CmdListItem(R.string.refresh, "刷新"));
        super.fillListView(items);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        if (cmdItem.cmdStrId == R.string.confirm) {
            if (callback != null) {
                // Another copy, so the list the callback receives does not change if this instance
                // is touched again later.
                callback.onSelected(new ArrayList<UploadedAudioData>(selected));
            }
            back();
        } else if (cmdItem.cmdStrId == R.string.ai_music_search) {
            InputDialog.openInput(this, "请输入官方音色关键字", keyword, InputType.TYPE_CLASS_TEXT,
                    new SearchValidator(), input -> {
                        // A null input stays null and anything else is trimmed; the search then
                        // restarts from page 1 instead of the page being shown.
                        keyword = input == null ? null : input.trim();
                        syncItems(1);
                    });
        } else if (cmdItem.cmdStrId == R.string.refresh) {
            refresh();
        } else {
            super.onCmdItemClicked(cmdItem);
        }
    }

    @Override
    protected void syncItems(int page) {
        AIMusicHttpMethods.getInstance().listSeedAudioSpeakers(new BaseSubscriber<QueryResponse<SeedAudioSpeaker>>(
                getBaseActivity(), "正在获取官方音色", isRetry -> {
            // Only an explicit TRUE retries; false or null leaves the list as it is. The retry
            // reads the keyword field again at call time, so it uses whatever keyword is current
            // by then.
            if (Boolean.TRUE.equals(isRetry)) {
                syncItems(page);
            }
        }) {
            @Override
            protected void onSuccessful(QueryResponse<SeedAudioSpeaker> response) {
                List<BaseListItem> list = new ArrayList<BaseListItem>();
                for (SeedAudioSpeaker speaker : response.getItems()) {
                    // The converted object is stored as the row entity, which lets onItemClicked
                    // cast it back and findSelected compare its speaker.
                    UploadedAudioData audio = speaker.toAudioReference();
                    list.add(new BaseListItem(audio.getItem(), audio.getDescription(),
                            findSelected(audio) == null ? "未选择" : "已选择", audio));
                }
                setItems(list, response.getPage());
            }

            @Override
            protected void onContentNull() {
                // An empty result is shown as an empty page built from the requested page and 20,
                // with hasNext false so no further page is asked for; the spoken message depends
                // on whether a keyword was set.
                Pagination pagination = new Pagination(page, 20);
                pagination.setHasNext(false);
                setItems(new ArrayList<BaseListItem>(), pagination);
                Fusion.syncForceTTS(Fusion.isEmpty(keyword) ? "暂无官方音色" : "没有搜索到官方音色");
            }
        }, page, keyword);
    }

    @Override
    protected void onItemClicked(BaseListItem baseListItem) {
        UploadedAudioData audio = (UploadedAudioData) baseListItem.getEntity();
        // The action label is fixed when the menu opens, and it reflects whether the speaker was
        // picked at that moment.
        String action = findSelected(audio) == null ? "选择" : "取消选择";
        mActivity.enter(new StringCommonFragment(mActivity, item -> {
            // The choice is dispatched on the label text, so any label other than the preview one
            // closes the menu and toggles. Closing first means the toggle's refresh and spoken
            // status happen back on this list.
            if ("试听".equals(((BaseListItem) item).getItem())) {
                playAudio(audio);
            } else {
                mActivity.back();
                toggleSelection(baseListItem, audio);
            }
        }, new String[]{"试听", action}, audio.getItem() + " · 音色操作"));
    }

    private void playAudio(UploadedAudioData audio) {
        // Without a URL the user only hears a message and no player is opened.
        if (Fusion.isEmpty(audio.getUrl())) {
            Fusion.syncForceTTS("该音色没有可用的试听链接");
            return;
        }
        PlayUiActivity.intentActivity(mActivity, audio.getItem(), audio.getUrl(), 1);
    }

    private void toggleSelection(BaseListItem baseListItem, UploadedAudioData audio) {
        UploadedAudioData existing = findSelected(audio);
        // The stored instance found by speaker is removed, not the row's object; rows are rebuilt
        // on every page load, so the two are usually different objects.
        if (existing != null) {
            selected.remove(existing);
            baseListItem.setDescription2("未选择");
        } else {
            // The cap applies only when adding, so removing is always allowed; with three picked,
            // choosing a fourth speaker only speaks the limit and changes nothing.
            if (selected.size() >= 3) {
                Fusion.syncForceTTS("最多选择3条参考音频");
                return;
            }
            selected.add(audio);
            baseListItem.setDescription2("已选择");
        }
        // Patches the confirm entry's text inside the list model, so no fetch is needed to show
        // the new count.
        Fusion.changeListItemDesc(getListModel(), R.string.confirm, "已选择" + selected.size() + "条，最多3条");
        refreshModel();
        Fusion.syncForceTTS(baseListItem.getDescription2());
    }

    /**
     * Matches on equal speaker strings against official entries only. A candidate with a null
     * speaker never matches. The stored instance is returned so that removal hits the right
     * object.
     */
    private UploadedAudioData findSelected(UploadedAudioData audio) {
        for (UploadedAudioData item : selected) {
            if (item.isOfficial() && audio.getSpeaker() != null && audio.getSpeaker().equals(item.getSpeaker())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String getPromptText() {
        return "官方音色库";
    }

    private static class SearchValidator implements Validator {
        @Override
        public String isValid(String content) {
            // Null or empty input is accepted so the search can be cleared to list everything;
            // only input over 100 characters is rejected.
            return content != null && content.length() > 100 ? "最多输入100个字符" : null;
        }

        @Override
        public String getLimitString() {
            return "最多输入100个字符，可留空查看全部";
        }

        @Override
        public boolean isMultiLine() {
            return false;
        }

        @Override
        public int getMaxLength() {
            return 100;
        }
    }
}
