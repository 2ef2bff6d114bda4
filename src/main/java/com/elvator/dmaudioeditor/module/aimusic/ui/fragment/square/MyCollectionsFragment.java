/*
 * Pages the user's collected songs through getMyCollections, filtered by mediaType. Each entry
 * opens a detail page. A SonoAiSongInfoEvent that reports a song as not collected removes it from
 * the list. An empty list, from the server or after removals, closes the page and speaks a
 * message.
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

public class MyCollectionsFragment extends CommonPageListFragment {

    /**
     * Sent with each request. A value of 1 switches the prompt to the AI audio collections title.
     */
    private final Integer mediaType;

    public MyCollectionsFragment(CommonListActivity mActivity) {
        // Defaults mediaType to 0.
        this(mActivity, 0);
    }

    public MyCollectionsFragment(CommonListActivity mActivity, Integer mediaType) {
        super(mActivity);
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
                // Removes the matching id whenever the event reports it as not collected, without
                // checking the entry's own state.
                if (Objects.equals(((SonoAiSongInfo) item.getEntity()).getId(), event.getId()) && !event.isCollection()) {
                    ab.set(true);
                    return true;
                }

                return false;
            });

            // Going back also covers the case where the last collected song was just removed.
            if (items.isEmpty()) {
                back();
                Fusion.syncForceTTS("暂无收藏");
            } else {
                if (ab.get()) {
                    refreshListView();
                }
            }
        }
    }

    @Override
    protected void syncItems(int page) {
        // When the subscriber's callback passes true, the same page is requested again.
        AIMusicHttpMethods.getInstance().getMyCollections(new BaseSubscriber<QueryResponse<SonoAiSongInfo>>(getBaseActivity(), "正在获取我的收藏", b -> {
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
                Fusion.syncForceTTS("暂无收藏");
            }
        }, page, mediaType);
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        SonoAiSongInfo entity = (SonoAiSongInfo) item.getEntity();
        mActivity.enter(new SonoAiSongInfoDetailFragment(mActivity, entity, true));
    }

    @Override
    public String getPromptText() {
        // Objects.equals makes a null mediaType fall through to the default title.
        if (Objects.equals(this.mediaType, 1)) {
            return "我的AI有声收藏";
        } else {
            return mActivity.getString(R.string.ai_music_my_collections);
        }
    }
}
