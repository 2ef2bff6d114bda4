/*
 * Pages AI songs from the music square, or from the user's own music when `me` is set, into a list
 * by calling getMusicSquare with the keyword, style, orderTag, content type, type, `me` and
 * mediaType held in the fields. When showSearchAndCategory is set, fillListView adds two command
 * rows. The search row opens a new search-mode instance. The category row writes the chosen
 * filters back into these fields and reloads from page 1. A SonoAiSongInfoEvent removes square
 * entries whose sharing was switched off. An empty result, or code 500, speaks a message and can
 * close the page.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.detail.SonoAiSongInfoDetailFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.filter.MusicSquareFilterFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.rx.events.SonoAiSongInfoEvent;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class MusicSquareFragment extends CommonPageListFragment {

    /**
     * True lists the user's own music. It also sets mediaType to 0, picks the loading and prompt
     * text, and turns off event-driven removal.
     */
    protected boolean me;

    /**
     * Sent as the search term. When it is non-empty, an empty result speaks the "no search
     * results" message instead of the "no music" one.
     */
    protected String keyword;

    protected String style;

    /**
     * Kept for the filter screen and the category label. Only orderTag, derived from it, goes to
     * the server.
     */
    protected String order;

    protected String orderTag;

    /**
     * Sent through MusicSquareFilterFragment.getContentType, not as stored.
     */
    protected String contentType;

    protected Integer type;

    /**
     * False only for search-result pages. When false, the command rows are hidden and an empty
     * result closes the page.
     */
    protected boolean showSearchAndCategory = true;

    /**
     * 0 when `me` is true and null otherwise. It is passed straight to the request.
     */
    protected Integer mediaType;

    /**
     * Plain square: `me` false, mediaType null, command rows shown.
     */
    public MusicSquareFragment(CommonListActivity mActivity) {
        super(mActivity);
        this.me = false;
    }

    /**
     * Search-result page created by the search command. The other filters start out null here, so
     * only the keyword and `me` carry over from the page that opened it.
     */
    public MusicSquareFragment(CommonListActivity mActivity, String keyword, boolean me) {
        super(mActivity);
        this.me = me;
        this.mediaType = me ? 0 : null;
        this.keyword = keyword;
        this.showSearchAndCategory = false;
    }

    public MusicSquareFragment(CommonListActivity mActivity, boolean me) {
        super(mActivity);
        this.me = me;
        this.mediaType = me ? 0 : null;
        this.showSearchAndCategory = true;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();

        // Subscribes to song events so rxBusEvent receives them.
        addObservable(SonoAiSongInfoEvent.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void rxBusEvent(Object rxBusEvent) {
        super.rxBusEvent(rxBusEvent);

        if (rxBusEvent instanceof SonoAiSongInfoEvent) {
            SonoAiSongInfoEvent event = (SonoAiSongInfoEvent) rxBusEvent;
            // The flag lives in an AtomicBoolean because the removeIf lambda cannot assign a
            // local. It lets the list refresh only when something was actually removed.
            AtomicBoolean ab = new AtomicBoolean(false);

            // items can be null before the first page has loaded.
            if (items != null) {
                items.removeIf(item -> {
                    SonoAiSongInfo entity = (SonoAiSongInfo) item.getEntity();

                    // In the square (not my music), an entry is dropped only when it is currently
                    // shared and the event says it no longer is. Ids are compared with
                    // Objects.equals, so two null ids also match.
                    if (!me && Objects.equals(entity.getId(), event.getId()) && !event.isShare() && entity.isShare()) {
                        ab.set(true);
                        return true;
                    }

                    return false;
                });
            }

            if (ab.get()) {
                refreshListView();
            }
        }
    }

    @Override
    protected void syncItems(int page) {
        String msg = me ? "正在获取我的音乐" : "正在获取音乐厅";

        // When the subscriber's callback passes true, the same page is requested again.
        AIMusicHttpMethods.getInstance().getMusicSquare(new BaseSubscriber<QueryResponse<SonoAiSongInfo>>(getBaseActivity(), msg, b -> {
            if (b) {
                syncItems(page);
            }
        }) {
            @Override
            protected void onSuccessful(QueryResponse<SonoAiSongInfo> entity) {
                // Each song becomes a BaseListItem that keeps the song as its entity, which click
                // and event handling cast back to SonoAiSongInfo.
                List<ListItem> list = entity.getItems().stream().map(item -> new BaseListItem(item.getItem(), item.getDescription(), item.getDescription2(), item)).collect(Collectors.toList());
                setItems(list, entity.getPage());
                loadImagesAsync(list);
            }

            @Override
            protected void onContentNull() {
                // Only the main square page stays open. For example, a search page
                // (showSearchAndCategory false) or my music (`me` true) goes back, while an empty
                // filtered square keeps its command rows so the filters can be changed.
                if (!showSearchAndCategory || me) {
                    back();
                }

                if (!Fusion.isEmpty(keyword)) {
                    Fusion.syncForceTTS("没有搜索到结果");
                } else {
                    Fusion.syncForceTTS("暂无音乐");
                }
            }

            @Override
            protected void onFailure(QueryResponse<SonoAiSongInfo> entity) {
                // code 500 is treated like an empty result
                if (entity.getCode() == 500) {
                    if (!showSearchAndCategory || me) {
                        back();
                    }

                    if (!Fusion.isEmpty(keyword)) {
                        Fusion.syncForceTTS("没有搜索到结果");
                    } else {
                        Fusion.syncForceTTS("暂无音乐");
                    }
                } else {
                    // Every other failure code gets the base subscriber's handling.
                    super.onFailure(entity);
                }
            }
        }, page, keyword, style, orderTag, MusicSquareFilterFragment.getContentType(contentType), type, me, mediaType);
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        SonoAiSongInfo music = (SonoAiSongInfo) item.getEntity();
        mActivity.enter(new SonoAiSongInfoDetailFragment(mActivity, music));
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The command rows go into listModel before super.fillListView runs.
        if (showSearchAndCategory) {
            listModel.add(new CmdListItem(R.string.ai_music_search, mActivity.getString(R.string.ai_music_search)));

            // The label joins content type, type, style and sort names with full-width commas. A
            // null or empty style shows as "全部", giving for example "<content>，<type>，全部，<sort>".
            String rightLabel = MusicSquareFilterFragment.getContentTypeName(mActivity, this.contentType) + "，"
                    + MusicSquareFilterFragment.getTypeName(this.type) + "，"
                    + (Fusion.isEmpty(this.style) ? "全部" : this.style) + "，"
                    + MusicSquareFilterFragment.getSortTypeName(mActivity, this.order);
            listModel.add(new CmdListItem(R.string.ai_music_category, mActivity.getString(R.string.ai_music_category), rightLabel));
        }

        super.fillListView(listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        int cmdStrId = item.cmdStrId;
        if (cmdStrId == R.string.ai_music_search) {
            // Prefills the dialog with the current keyword, or "" when it is null. The validator
            // rejects empty input and anything over 50 characters.
            InputDialog.openInput(this, "请输入歌曲关键字", this.keyword == null ? "" : this.keyword, 1, new Validator() {

                @Override
                public String isValid(String chars) {
                    if (Fusion.isEmpty(chars)) {
                        return "内容不可为空！";
                    }

                    if (chars.length() > 50) {
                        return "最多可输入50个字符！";
                    }

                    return null;
                }

                @Override
                public String getLimitString() {
                    return "输入内容不可为空，最多可输入50个字符";
                }

                @Override
                public int getMaxLength() {
                    return 50;
                }

                @Override
                public boolean isMultiLine() {
                    return false;
                }

            }, name -> {
                // Opens a new search-mode fragment instead of changing this one, so this page
                // keeps its own state when the user comes back.
                mActivity.enter(new MusicSquareFragment(mActivity, name, me));
            });
        } else if (cmdStrId == R.string.ai_music_category) {
            // The filter screen gets the current values, and its callback writes the chosen style,
            // order, content type and type back here.
            mActivity.enter(new MusicSquareFilterFragment(mActivity, this.style, this.order, this.contentType, this.type, (s, o, c, t) -> {
                this.style = s;
                this.order = o;
                this.contentType = c;
                this.type = t;
                this.orderTag = MusicSquareFilterFragment.getOrderTag(o);
                // Pagination and items are cleared so the reload from page 1 keeps none of the
                // previous filter's paging or entries.
                this.currentPagination = null;

                if (items != null) {
                    items.clear();
                }

                syncItems(1);
            }));
        } else {
            super.onCmdItemClicked(item);
        }
    }

    @Override
    public String getPromptText() {
        if (me) {
            return mActivity.getString(R.string.ai_music_my_music);
        } else {
            return mActivity.getString(R.string.ai_music_music_square);
        }
    }

}
