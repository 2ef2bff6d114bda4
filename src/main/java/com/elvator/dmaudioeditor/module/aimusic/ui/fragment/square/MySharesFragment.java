/*
 * Pages shared songs into a list. With a null userId they come from the user's own shares through
 * getMyShares; otherwise they come from that user's shares through getUserShares. The loading
 * message, empty message and prompt all switch on userId. A SonoAiSongInfoEvent reporting a song
 * as no longer shared removes it, and an empty list closes the page and speaks a message.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.detail.SonoAiSongInfoDetailFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.rx.events.SonoAiSongInfoEvent;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class MySharesFragment extends CommonPageListFragment {

    /**
     * Null means the current user's own shares. Any other value requests that user's shares.
     */
    private final Integer userId;

    /**
     * Passed to whichever request runs. With a null userId, a value of 1 picks the AI audio shares
     * title.
     */
    private final Integer mediaType;

    public MySharesFragment(CommonListActivity mActivity) {
        // Own shares with mediaType 0.
        this(mActivity, null, 0);
    }

    public MySharesFragment(CommonListActivity mActivity, Integer userId) {
        // Another user's shares with mediaType null.
        this(mActivity, userId, null);
    }

    public MySharesFragment(CommonListActivity mActivity, Integer userId, Integer mediaType) {
        super(mActivity);
        this.userId = userId;
        this.mediaType = mediaType;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();

        addObservable(SonoAiSongInfoEvent.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void rxBusEvent(Object rxBusEvent) {
        super.rxBusEvent(rxBusEvent);

        if (rxBusEvent instanceof SonoAiSongInfoEvent) {
            SonoAiSongInfoEvent event = (SonoAiSongInfoEvent) rxBusEvent;
            AtomicBoolean ab = new AtomicBoolean(false);

            items.removeIf(item -> {
                // Removes the matching id whenever the event reports it as unshared, for own and
                // other users' lists alike.
                if (Objects.equals(((SonoAiSongInfo) item.getEntity()).getId(), event.getId()) && !event.isShare()) {
                    ab.set(true);
                    return true;
                }

                return false;
            });

            // An empty list after the event closes the page and speaks the own-shares empty text,
            // even when viewing another user.
            if (items.isEmpty()) {
                back();
                Fusion.syncForceTTS("暂无发布");
            } else {
                if (ab.get()) {
                    refreshListView();
                }
            }
        }
    }

    @Override
    protected void syncItems(int page) {
        // For example, a non-null userId gives "正在获取他的作品" while loading and "该用户暂无发布作品" when
        // empty.
        String msg = this.userId == null ? "正在获取我的发布" : "正在获取他的作品";
        String emptyText = this.userId == null ? "暂无发布" : "该用户暂无发布作品";

        if (this.userId == null) {
            // When the subscriber's callback passes true, the same page is requested again in the
            // same branch.
            AIMusicHttpMethods.getInstance().getMyShares(new BaseSubscriber<QueryResponse<SonoAiSongInfo>>(getBaseActivity(), msg, b -> {
                if (b) {
                    syncItems(page);
                }
            }) {
                @Override
                protected void onSuccessful(QueryResponse<SonoAiSongInfo> entity) {
                    // Each song is kept as its item's entity for the click and event casts.
                    List<ListItem> list = entity.getItems().stream().map(item -> new BaseListItem(item.getItem(), item.getDescription(), item.getDescription2(), item)).collect(Collectors.toList());
                    setItems(list, entity.getPage());
                    loadImagesAsync(list);
                }

                @Override
                protected void onContentNull() {
                    back();
                    Fusion.syncForceTTS(emptyText);
                }
            }, page, mediaType);
        } else {
            // This request takes userId before page and mediaType, unlike getMyShares, which takes
            // only page and mediaType.
            AIMusicHttpMethods.getInstance().getUserShares(new BaseSubscriber<QueryResponse<SonoAiSongInfo>>(getBaseActivity(), msg, b -> {
                if (b) {
                    syncItems(page);
                }
            }) {
                @Override
                protected void onSuccessful(QueryResponse<SonoAiSongInfo> entity) {
                    List<ListItem> list = entity.getItems().stream().map(item -> new BaseListItem(item.getItem(), item.getDescription(), item.getDescription2(), item)).collect(Collectors.toList());
                    setItems(list, entity.getPage());
                    loadImagesAsync(list);
                }

                @Override
                protected void onContentNull() {
                    back();
                    Fusion.syncForceTTS(emptyText);
                }
            }, this.userId, page, mediaType);
        }
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        SonoAiSongInfo entity = (SonoAiSongInfo) item.getEntity();
        mActivity.enter(new SonoAiSongInfoDetailFragment(mActivity, entity, true));
    }

    @Override
    public String getPromptText() {
        // With another user's userId the title is always "他的作品", whatever the mediaType.
        if (this.userId == null) {
            if (Objects.equals(this.mediaType, 1)) {
                return "我的AI有声发布";
            } else {
                return mActivity.getString(R.string.ai_music_my_shares);
            }
        } else {
            return "他的作品";
        }
    }
}
