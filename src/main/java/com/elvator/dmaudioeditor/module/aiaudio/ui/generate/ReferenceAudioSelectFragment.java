/*
 * Lets the user pick reference audio from their uploaded voice library, loaded page by page from
 * the server, and hands the chosen set back through a callback when the confirm row is pressed.
 * The fragment works on its own copy of the incoming selection, so the caller's list is untouched
 * until confirm, which passes yet another copy. Each page builds rows whose third text marks
 * whether the entry is in the working selection. Tapping a row opens a two-command menu to preview
 * or toggle it. Adding checks the link, duration, size and count, then the confirm row's count
 * text is rewritten and the new state is spoken.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.bean.UserUploadedAudio;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class ReferenceAudioSelectFragment extends CommonPageListFragment {
    /**
     * Working selection. findSelected matches entries by id and skips official ones, so membership
     * depends on ids, not on object identity.
     */
    private final List<UploadedAudioData> selected;
    private final SelectionCallback callback;

    public interface SelectionCallback {
        void onSelected(List<UploadedAudioData> selections);
    }

    public ReferenceAudioSelectFragment(CommonListActivity activity, List<UploadedAudioData> selected,
                                        SelectionCallback callback) {
        super(activity);
        // Copying the argument means additions and removals here never reach the caller's list.
        this.selected = new ArrayList<>(selected);
        this.callback = callback;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // The confirm row's description is built from the current count; toggleSelection rewrites
        // this same text through Fusion.changeListItemDesc, so both places must build it the same
        // way.
        listItems.add(new CmdListItem(R.string.confirm, "\u786e\u5b9a",
                "\u5df2\u9009\u62e9" + selected.size() + "\u6761\uFF0C\u6700\u591A3\u6761"));
        listItems.add(new CmdListItem(R.string.refresh, "\u5237\u65B0"));
        // The two command rows are put into the list before the superclass is given it.
        super.fillListView(listItems);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        if (cmdListItem.cmdStrId == R.string.confirm) {
            if (callback != null) {
                // The callback gets a separate copy of the working list.
                callback.onSelected(new ArrayList<>(selected));
            }
            // back runs even when there is no callback, so confirm always leaves the page.
            back();
        } else if (cmdListItem.cmdStrId == R.string.refresh) {
            refresh();
        }
    }

    @Override
    protected void syncItems(int page) {
        // Requests one page of VOICE_LIBRARY uploads. The lambda receives a Boolean and issues the
        // same page request again only when it is TRUE.
        AIMusicHttpMethods.getInstance().listUploadedAudio(
                new BaseSubscriber<QueryResponse<UserUploadedAudio>>(getBaseActivity(), "\u6B63\u5728\u83B7\u53D6\u53C2\u8003\u97F3\u9891",
                        b -> {
                            if (Boolean.TRUE.equals(b)) {
                                syncItems(page);
                            }
                        }) {
                    @Override
                    protected void onSuccessful(QueryResponse<UserUploadedAudio> response) {
                        List<ListItem> items = new ArrayList<>();
                        // Each row's selected or unselected text is computed from the working
                        // selection when the page loads, so a refresh after toggling keeps the
                        // marks in step.
                        for (UserUploadedAudio audio : response.getItems()) {
                            UploadedAudioData data = audio.toUploadedAudioData();
                            items.add(new BaseListItem(data.getItem(), data.getDescription(),
                                    isSelected(data) ? "\u5DF2\u9009\u62E9" : "\u672A\u9009\u62E9", data));
                        }
                        setItems(items, response.getPage());
                    }

                    @Override
                    protected void onContentNull() {
                        // An empty result still calls setItems, with page size 20 and hasNext
                        // false, so the list is cleared and no further page is requested before
                        // the spoken notice.
                        Pagination pagination = new Pagination(page, 20);
                        pagination.setHasNext(false);
                        setItems(new ArrayList<>(), pagination);
                        Fusion.syncForceTTS("\u6211\u7684\u97F3\u8272\u5E93\u6682\u65E0\u97F3\u8272");
                    }
                }, UploadedAudioType.VOICE_LIBRARY, page);
    }

    @Override
    protected void onItemClicked(BaseListItem listItem) {
        UploadedAudioData data = (UploadedAudioData) listItem.getEntity();
        // The second command's label depends on whether the entry is already selected, decided
        // once when the menu opens.
        String action = findSelected(data) == null ? "\u9009\u62E9" : "\u53D6\u6D88\u9009\u62E9";
        mActivity.enter(new StringCommonFragment(mActivity, item -> {
            // Menu items are matched by label text; any item other than the preview label counts
            // as the toggle, which first closes the menu with mActivity.back and then toggles.
            if ("\u8BD5\u542C".equals(((BaseListItem) item).getItem())) {
                playAudio(data);
            } else {
                mActivity.back();
                toggleSelection(listItem, data);
            }
        }, new String[]{"\u8BD5\u542C", action}, data.getItem() + " \u00B7 \u97F3\u8272\u64CD\u4F5C"));
    }

    private void playAudio(UploadedAudioData data) {
        // Without a URL nothing is played; the user only hears a spoken message.
        if (Fusion.isEmpty(data.getUrl())) {
            Fusion.syncForceTTS("\u8BE5\u97F3\u9891\u6CA1\u6709\u53EF\u7528\u7684\u8BD5\u542C\u94FE\u63A5");
            return;
        }
        PlayUiActivity.intentActivity(mActivity, data.getItem(), data.getUrl(), 1);
    }

    private void toggleSelection(BaseListItem listItem, UploadedAudioData data) {
        UploadedAudioData existing = findSelected(data);
        // Removal has no checks, so an entry that would now fail the limits can still be
        // unselected.
        if (existing != null) {
            selected.remove(existing);
            listItem.setDescription2("\u672A\u9009\u62E9");
        } else {
            if (Fusion.isEmpty(data.getUrl())) {
                Fusion.syncForceTTS("\u8BE5\u97F3\u9891\u6CA1\u6709\u53EF\u7528\u7684\u7F51\u7EDC\u94FE\u63A5");
                return;
            }
            // Only values above 30 are refused; a duration of exactly 30 still passes.
            if (data.getDuration() > 30) {
                Fusion.syncForceTTS("\u53C2\u8003\u97F3\u9891\u5355\u6761\u65F6\u957F\u4E0D\u80FD\u8D85\u8FC730\u79D2");
                return;
            }
            // The limit is 10 * 1024 * 1024 = 10485760, so a size of 10485760 passes and 10485761
            // is refused; the L suffixes keep the product in long arithmetic.
            if (data.getSize() > 10L * 1024L * 1024L) {
                Fusion.syncForceTTS("\u53C2\u8003\u97F3\u9891\u5355\u6761\u5927\u5C0F\u4E0D\u80FD\u8D85\u8FC710\u5146");
                return;
            }
            // The count check runs last, so with three already selected, an entry without a URL
            // reports the URL message instead of the limit.
            if (selected.size() >= 3) {
                Fusion.syncForceTTS("\u6700\u591A\u9009\u62E93\u6761\u53C2\u8003\u97F3\u9891");
                return;
            }
            selected.add(data);
            listItem.setDescription2("\u5DF2\u9009\u62E9");
        }
        // The confirm row gets the new count and refreshModel redraws; the tapped row's own status
        // was already set above.
        Fusion.changeListItemDesc(getListModel(), R.string.confirm,
                "\u5DF2\u9009\u62E9" + selected.size() + "\u6761\uFF0C\u6700\u591A3\u6761");
        refreshModel();
        // Speaks whichever status text was just set on the tapped row.
        Fusion.syncForceTTS(listItem.getDescription2());
    }

    private boolean isSelected(UploadedAudioData data) {
        return findSelected(data) != null;
    }

    private UploadedAudioData findSelected(UploadedAudioData data) {
        for (UploadedAudioData item : selected) {
            // Entries whose isOfficial is true never match, even when their id equals the given
            // one.
            if (!item.isOfficial() && item.getId() == data.getId()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String getPromptText() {
        return "\u9009\u62E9\u53C2\u8003\u97F3\u9891";
    }
}
