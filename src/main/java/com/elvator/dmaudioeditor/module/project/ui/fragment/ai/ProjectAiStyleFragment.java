/*
 * Lists the engine's speakers for choosing a dubbing voice, with the default speaker moved to the
 * top and the current one marked as selected. A click passes the chosen speaker to the handler
 * given by the caller, and ProjectAiFragment uses getDefaultSpeaker to pick its starting speaker.
 */
package com.elvator.dmaudioeditor.module.project.ui.fragment.ai;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingEngine;
import com.huawei.hms.audioeditor.sdk.engine.dubbing.HAEAiDubbingSpeaker;

import java.util.List;

public class ProjectAiStyleFragment extends BaseFragment {

    private HAEAiDubbingSpeaker current;
    private final List<HAEAiDubbingSpeaker> speakers;

    public ProjectAiStyleFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, HAEAiDubbingSpeaker current, HAEAiDubbingEngine engine) {
        super(activity, handler);
        this.current = current;
        this.speakers = engine.getSpeakers();
        // The default is moved to the front: every entry with its description is removed, then it
        // is inserted at index 0, so [A, 知心女声, B] becomes [知心女声, A, B].
        HAEAiDubbingSpeaker defaultSpeaker = getDefaultSpeaker(speakers);
        if (Fusion.isEmpty(speakers) || defaultSpeaker == null) {
            return;
        }
        speakers.removeIf(speaker -> speaker.getSpeakerDesc().equals(defaultSpeaker.getSpeakerDesc()));
        speakers.add(0, defaultSpeaker);
    }

    /**
     * Returns the first speaker described as 知心女声, else the first speaker in the list, or null
     * when Fusion.isEmpty reports the list empty.
     */
    public static HAEAiDubbingSpeaker getDefaultSpeaker(List<HAEAiDubbingSpeaker> speakers) {
        if (Fusion.isEmpty(speakers)) {
            return null;
        }
        for (HAEAiDubbingSpeaker s : speakers) {
            if (s.getSpeakerDesc().equals("知心女声")) {
                return s;
            }
        }
        return speakers.get(0);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // Speakers are matched by description, so the current one is marked even when it is a
        // different object.
        speakers.forEach(s -> listItems.add(new BaseListItem(s.getSpeakerDesc(), current != null && current.getSpeakerDesc().equals(s.getSpeakerDesc()) ? "已选中" : null, s)));
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        super.onDataItemClicked(listItem);
        // The entity stored in each item is its speaker, which goes to the caller's handler.
        HAEAiDubbingSpeaker speaker = (HAEAiDubbingSpeaker) ((BaseListItem) listItem).getEntity();
        handler.onRefreshRequest(speaker);
    }

    @Override
    public String getPromptText() {
        return "AI风格选择界面";
    }
}
