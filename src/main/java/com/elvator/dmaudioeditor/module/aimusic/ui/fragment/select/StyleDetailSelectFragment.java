/*
 * Shows every style of one style type as a toggle list and hands the picked names back through the
 * refresh handler. The constructor copies the incoming selection into its own mutable list.
 * fillListView marks each style as selected or not from that list, and onDataItemClicked flips one
 * name in it and speaks the new state. A right fling passes the whole list to the handler unless
 * it holds more than ten names, and the handler decides how the caller's state changes.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.select;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.enums.Style;
import com.elvator.dmaudioeditor.enums.StyleType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StyleDetailSelectFragment extends BaseFragment {
    private final StyleType type;
    private final List<Style> styleItems;
    /**
     * Names chosen on this page. Clicks toggle them in place, and the whole list is passed to the
     * handler on a right fling.
     */
    private final List<String> currentSelected;
    
    public StyleDetailSelectFragment(CommonListActivity parent, 
                                   CommonListFragment.RefreshRequestHandler handler,
                                   StyleType type,
                                   List<String> currentSelected) {
        super(parent, handler);
        this.type = type;
        this.styleItems = Style.getStylesByType(type);
        // Create a mutable copy to avoid UnsupportedOperationException
        this.currentSelected = currentSelected != null ? new ArrayList<>(currentSelected) : new ArrayList<>();
    }
    
    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new CmdListItem(R.string.help_guide, "风格多选说明", "可多选，右滑确定"));
        // A set copy gives fast lookups while the rows are built; it is rebuilt on every fill, so
        // it follows the latest toggles.
        final Set<String> selectedSet = new HashSet<>(currentSelected);
        for (Style style : styleItems) {
            String selStr = selectedSet.contains(style.getName()) ? "已选择" : "未选择";
            items.add(new BaseListItem(style.getName(), selStr, null, style));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        BaseListItem baseListItem = (BaseListItem) item;
        Object entity = baseListItem.getEntity();
        if (!(entity instanceof Style)) return;
        
        String styleName = ((Style) entity).getName();
        // A style without a name cannot be tracked in the name list, so the click is ignored.
        if (styleName == null) return;
        
        final boolean isSelected;
        if (currentSelected.contains(styleName)) {
            currentSelected.remove(styleName);
            isSelected = false;
        } else {
            currentSelected.add(styleName);
            isSelected = true;
        }
        final String statusText = isSelected ? "已选择" : "未选择";
        // The row object is updated directly so that its shown status matches the list before the
        // model refresh.
        baseListItem.setDescription(statusText);
        Fusion.syncForceTTS(statusText);
        refreshModel();
    }

    @Override
    public void onRightFling() {
        super.onRightFling();

        // Exactly ten names are accepted; eleven or more are refused with a spoken message and the
        // handler is not called.
        if (currentSelected.size() > 10) {
            Fusion.syncForceTTS("最多只能选择10个");
            return;
        }
        
        // The handler receives this fragment's own list, not a copy.
        handler.onRefreshRequest(currentSelected);
    }

    @Override
    public String getPromptText() {
        return type.getName() + "风格多选界面";
    }
}
