/*
 * Lists every XfAiPerson value as a selectable item and marks the one passed in as current. The
 * clicked person goes back through the refresh handler. Preview audio is stopped both on selection
 * and on back, so playback does not outlive the screen.
 */
package com.elvator.dmaudioeditor.module.tool.ui.fragment.tools;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SparkPersonItem;
import com.elvator.dmaudioeditor.enums.XfAiPerson;
import com.elvator.dmaudioeditor.utils.SparkAudioPlayerManager;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ProjectOnlineAiStyleFragment extends BaseFragment {

    private final List<XfAiPerson> persons;

    private final XfAiPerson current;

    public ProjectOnlineAiStyleFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler, XfAiPerson current) {
        super(activity, handler);
        this.current = current;
        // Takes all enum values in declaration order, which is the order shown on screen.
        persons = Arrays.stream(XfAiPerson.values()).collect(Collectors.toList());
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        persons.forEach(person -> {
            // Comparing by identity is enough because enum constants are singletons; a null
            // current marks no item.
            String des = person.getTag() + (current != null && current == person ? "，已选中" : "");
            listItems.add(new SparkPersonItem(person.getDescription(), des, person));
        });
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        super.onDataItemClicked(item);
        // Assumes each data item is a BaseListItem wrapping an XfAiPerson, as fillListView builds
        // them.
        XfAiPerson person = (XfAiPerson) ((BaseListItem) item).getEntity();
        SparkAudioPlayerManager.getInstance().stopAudio();
        handler.onRefreshRequest(person);
    }

    @Override
    public boolean onBackPressed() {
        SparkAudioPlayerManager.getInstance().stopAudio();
        return super.onBackPressed();
    }

    @Override
    public String getPromptText() {
        return "超拟人AI配音人选择界面";
    }
}
