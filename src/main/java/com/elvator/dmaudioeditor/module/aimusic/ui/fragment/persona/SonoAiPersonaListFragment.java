/*
 * Lists the user's personas page by page from the server, with a refresh command above them.
 * Clicking a persona opens a small action menu. If a selection callback was given, the menu offers
 * select and play; otherwise it offers play and delete. Play opens a local file or a web URL in
 * the player, and delete asks for confirmation, calls the server and then removes the row.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseListCommonFragment;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiPersona;
import com.elvator.dmaudioeditor.module.project.ui.activity.PlayUiActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.push.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SonoAiPersonaListFragment extends CommonPageListFragment {

    /**
     * Null puts the list in browse mode with play and delete; non-null puts it in select mode.
     */
    private final PersonaSelectCallback personaSelectCallback;

    public SonoAiPersonaListFragment(CommonListActivity activity) {
        super(activity);
        this.personaSelectCallback = null;
    }

    public SonoAiPersonaListFragment(CommonListActivity activity, PersonaSelectCallback callback) {
        super(activity);
        this.personaSelectCallback = callback;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Added before the superclass adds the paged rows, so refresh is always the first row.
        listModel.add(new CmdListItem(R.string.refresh, mActivity.getString(R.string.refresh)));
        super.fillListView(listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem model) {
        // Refresh is handled here; every other command goes to the superclass.
        if (model.cmdStrId == R.string.refresh) {
            refresh();
            return;
        }
        super.onCmdItemClicked(model);
    }

    @Override
    protected void syncItems(int page) {
        // Retry requests the same page again when the subscriber reports true.
        AIMusicHttpMethods.getInstance().personaList(new BaseSubscriber<QueryResponse<SonoAiPersona>>(getBaseActivity(), "正在获取音乐人列表", reportResult -> {
            if (reportResult) {
                syncItems(page);
            }
        }) {
            @Override
            protected void onSuccessful(QueryResponse<SonoAiPersona> result) {
                // Each row uses the persona's item as title and its description as summary, and
                // keeps the persona as entity for onItemClicked.
                List<ListItem> items = result.getItems().stream().map(persona -> {
                    return new BaseListItem(persona.getItem(), persona.getDescription(), persona);
                }).collect(Collectors.toList());
                setItems(items, result.getPage());
                // needRefresh is kept by the superclass; when set, success is spoken once and the
                // flag is cleared.
                if (needRefresh) {
                    needRefresh = false;
                    Fusion.syncTTS("刷新成功");
                }
            }

            @Override
            protected void onContentNull() {
                // An empty result leaves this screen instead of showing an empty list.
                back();
                Fusion.syncForceTTS("暂无音乐人");
            }
        }, page);
    }

    @Override
    protected void onItemClicked(BaseListItem item) {
        SonoAiPersona persona = (SonoAiPersona) item.getEntity();
        if (persona == null) {
            return;
        }
        List<ListItem> listItems = new ArrayList<>();
        boolean inSelectMode = personaSelectCallback != null;
        if (inSelectMode) {
            listItems.add(new BaseListItem(mActivity.getString(R.string.ai_music_select), null, "select"));
            listItems.add(new BaseListItem(mActivity.getString(R.string.ai_music_persona_play_audio), null, "play"));
        } else {
            listItems.add(new BaseListItem(mActivity.getString(R.string.ai_music_persona_play_audio), null, "play"));
            listItems.add(new BaseListItem(mActivity.getString(R.string.ai_music_persona_delete), null, "delete"));
        }
        // Menu rows carry the action as a string entity, which the handler below compares.
        mActivity.enter(new BaseListCommonFragment(mActivity, view -> {
            String type = (String) ((BaseListItem) view).getEntity();
            // Closes the menu first; for select a second back also leaves this list after the
            // callback has run.
            mActivity.back();
            if ("select".equals(type)) {
                if (personaSelectCallback != null) {
                    personaSelectCallback.onPersonaSelected(persona);
                }
                mActivity.back();
            } else if ("play".equals(type)) {
                playPersonaAudio(persona);
            } else if ("delete".equals(type)) {
                confirmDeletePersona(item, persona);
            }
        }, listItems, "请选择操作"));
    }

    private void playPersonaAudio(SonoAiPersona persona) {
        String localPath = persona.getAudioUrl();
        if (Fusion.isEmpty(localPath)) {
            Fusion.syncForceTTS("该音乐人没有参考音频");
            return;
        }
        // A file at that local path is tried first (mode 0), then an http or https URL (mode 1); a
        // path that fits neither is reported as missing.
        File file = new File(localPath);
        if (file.exists()) {
            PlayUiActivity.intentActivity(getBaseActivity(), persona.getItem(), localPath, 0);
        } else if (localPath.startsWith("http://") || localPath.startsWith("https://")) {
            PlayUiActivity.intentActivity(getBaseActivity(), persona.getItem(), localPath, 1);
        } else {
            Fusion.syncForceTTS("参考音频不存在");
        }
    }

    private void confirmDeletePersona(BaseListItem persona,SonoAiPersona data) {
        // Without an id no request can be made, so the user is told and nothing is deleted.
        if (data.getId() == null) {
            Fusion.syncForceTTS("缺少音乐人ID，无法删除");
            return;
        }
        ConfirmDialog.open(this, "确定删除该音乐人吗？", result -> {
            if (!result) {
                return;
            }
            AIMusicHttpMethods.getInstance().deletePersona(new BaseSubscriber<ApiResponse>(getBaseActivity(), "正在删除音乐人", reportResult -> {
                if (reportResult) {
                    // Retry calls this method again, which opens the confirm dialog once more
                    // instead of resending straight away.
                    confirmDeletePersona(persona,data);
                }
            }) {
                @Override
                protected void onSuccessful(ApiResponse result) {
                    Fusion.syncTTS("删除成功");
                    // Removes the row passed in from the list instead of reloading the page.
                    removeAndRefresh(persona);
                }
            }, data.getId());
        });
    }

    @Override
    public String getPromptText() {
        return mActivity.getString(R.string.ai_music_persona_list);
    }

    /**
     * Receives the persona picked in select mode; it is called before this list is closed.
     */
    public interface PersonaSelectCallback {
        void onPersonaSelected(SonoAiPersona persona);
    }
}
