/*
 * Shows a list of voice settings passed in by the caller and reports the one picked back through a
 * RefreshRequestHandler before closing. Each item speaks the setting's own speaking string, and
 * the prompt text is whatever the caller supplied.
 */
package com.elvator.support.tts;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class InVoiceEnumSelectFragment extends CommonListFragment {
    private final IVoiceSetting[] settingItems;
    private final String prompt;

    public InVoiceEnumSelectFragment(CommonListActivity mActivity, IVoiceSetting[] items, String prompt,
                                     CommonListFragment.RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.settingItems = items;
        this.prompt = prompt;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        for (final IVoiceSetting vs : settingItems) {
            CommandListItem clItem = new CommandListItem(vs.getName(), new CommandListItem.OnClickedEvent() {
                @Override
                public void onClicked(CommandListItem item) {
                    // Without a handler a click does nothing, not even going back; with one, the
                    // handler receives the setting before the fragment is left.
                    if (handler != null) {
                        handler.onRefreshRequest(vs);
                        mActivity.back();
                    }
                }
            }) {
                @Override
                protected String getSpeakString() {
                    // Reads the setting's speaking string aloud instead of its plain name.
                    return vs.getSpeakingString();
                }
            };
            listItems.add(clItem);
        }
    }

    @Override
    public String getPromptText() {
        return prompt;
    }
}
