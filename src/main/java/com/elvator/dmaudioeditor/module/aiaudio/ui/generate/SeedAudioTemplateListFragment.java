/*
 * Shows the server's reference templates and returns the one the user picks through a callback.
 * Loading starts in the constructor; until the response arrives, fillListView adds no rows, and on
 * success the list is copied and the view rebuilt. Choosing a template opens a command menu that
 * offers a preview only when the template has a URL. Picking calls the callback and backs out
 * twice, while an empty response speaks a notice and leaves the page.
 */
package com.elvator.dmaudioeditor.module.aiaudio.ui.generate;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeedAudioTemplate;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

public class SeedAudioTemplateListFragment extends BaseFragment {
    private final TemplateCallback callback;
    /**
     * Null until the first response arrives; fillListView treats null as no rows.
     */
    private List<SeedAudioTemplate> templates;

    public interface TemplateCallback {
        void onSelected(SeedAudioTemplate template);
    }

    public SeedAudioTemplateListFragment(CommonListActivity activity, TemplateCallback callback) {
        super(activity);
        this.callback = callback;
        // The request starts before the fragment is shown, so the refreshListView call in
        // onSuccessful is what puts the loaded rows on screen.
        loadTemplates();
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        if (templates == null) {
            return;
        }
        for (SeedAudioTemplate template : templates) {
            listItems.add(new BaseListItem(template.getTitle(), template.getDescription(), template));
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        SeedAudioTemplate template = (SeedAudioTemplate) ((BaseListItem) listItem).getEntity();
        // With an empty URL the menu holds only the select command, so preview cannot be reached
        // for such a template.
        String[] cmds = Fusion.isEmpty(template.getUrl()) ? new String[]{"\u9009\u62E9"}
                : new String[]{"\u8BD5\u542C", "\u9009\u62E9"};
        mActivity.enter(new StringCommonFragment(mActivity, item -> {
            if ("\u8BD5\u542C".equals(((BaseListItem) item).getItem())) {
                PlayUiActivity.intentActivity(mActivity, template.getTitle(), template.getUrl(), 1);
            } else {
                if (callback != null) {
                    callback.onSelected(template);
                }
                // The first back closes the command menu entered below, and the second leaves this
                // template list.
                back();
                back();
            }
        }, cmds, "\u6A21\u677F\u64CD\u4F5C"));
    }

    private void loadTemplates() {
        AIMusicHttpMethods.getInstance().getAudioTemplates(
                new BaseSubscriber<DataResponse<List<SeedAudioTemplate>>>(getBaseActivity(), "\u6B63\u5728\u83B7\u53D6\u53C2\u8003\u6A21\u677F") {
                    @Override
                    protected void onSuccessful(DataResponse<List<SeedAudioTemplate>> response) {
                        // The response list is copied into a new ArrayList before the view is
                        // rebuilt.
                        templates = new ArrayList<>(response.getObject());
                        refreshListView();
                    }

                    @Override
                    protected void onContentNull() {
                        Fusion.syncForceTTS("\u6682\u65E0\u53C2\u8003\u6A21\u677F");
                        // With no templates there is nothing to pick, so the page is left right
                        // after the notice.
                        back();
                    }
                });
    }

    @Override
    public String getPromptText() {
        return "\u53C2\u8003\u6A21\u677F\u9009\u62E9";
    }
}
