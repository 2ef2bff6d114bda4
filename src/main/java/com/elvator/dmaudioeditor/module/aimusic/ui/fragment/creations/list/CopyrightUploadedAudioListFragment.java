package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list;

import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.Pagination;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.bean.UserUploadedAudio;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.CopyrightCoverProcessFragment;
import com.elvator.dmaudioeditor.module.aimusic.utils.UploadedAudioItemHelper;
import com.elvator.dmaudioeditor.module.project.ui.activity.FileSelectorActivity;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.rx.events.FileSelectEvents;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyrightUploadedAudioListFragment extends CommonPageListFragment {

  /**
   * Null means browse mode; a non-null value makes the list a picker that returns one chosen
   * upload to its caller.
   */
  private final UploadedAudioSelectCallback selectCallback;

  public CopyrightUploadedAudioListFragment(CommonListActivity activity,
      UploadedAudioSelectCallback selectCallback) {
    super(activity);
    this.selectCallback = selectCallback;
  }

  @Override
  public void initUIConfig() {
    super.initUIConfig();
    // Subscribing after the base setup lets rxBusEvent receive the file chosen in
    // FileSelectorActivity.
    addObservable(FileSelectEvents.class);
  }

  @Override
  public void rxBusEvent(Object event) {
    if (event instanceof FileSelectEvents) {
      FileSelectEvents fileSelectEvent = (FileSelectEvents) event;
      final String filePath = fileSelectEvent.getFilePath();
      // An empty path, a missing file or a directory is dropped silently: nothing opens and no
      // message is given.
      if (TextUtils.isEmpty(filePath)) {
        return;
      }
      final File file = new File(filePath);
      if (!file.exists() || file.isDirectory()) {
        return;
      }
      // The completion callback reloads from page 1 so the new upload can appear in the list.
      mActivity.enter(new CopyrightCoverProcessFragment(mActivity, filePath, file.getName(), () -> syncItems(1)));
    }
  }

  @Override
  public void fillListView(List<ListItem> items) {
    items.add(new CmdListItem(R.string.help_guide, "说明", mActivity.getString(R.string.ai_music_copyright_upload_process_tip)));
    items.add(new CmdListItem(R.string.ai_music_audio_source_upload,
        mActivity.getString(R.string.ai_music_audio_source_upload),
        mActivity.getString(R.string.ai_music_audio_source_upload_copyright_description)));
    items.add(new CmdListItem(R.string.refresh, mActivity.getString(R.string.refresh)));
    // The base class runs last so the paged rows follow the three command rows.
    super.fillListView(items);
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    switch (item.cmdStrId) {
      case R.string.ai_music_audio_source_upload:
        // The selected file arrives later through FileSelectEvents, not as a return value here.
        FileSelectorActivity.intentActivity(mActivity, 0);
        break;
      case R.string.refresh:
        refresh();
        break;
      default:
        // Other commands, including the help row, are left to the base class.
        super.onCmdItemClicked(item);
    }
  }

  @Override
  protected void syncItems(int page) {
    AIMusicHttpMethods.getInstance()
        .listUploadedAudio(
            new BaseSubscriber<QueryResponse<UserUploadedAudio>>(getBaseActivity(), "正在获取参考作品的上传音频列表", b -> {
              // Boolean.TRUE.equals keeps a null flag from triggering a retry; a true flag
              // requests the same page again.
              if (Boolean.TRUE.equals(b)) {
                syncItems(page);
              }
            }) {
              // The page number is copied into the subscriber because onContentNull has no
              // response to read it from.
              private final int requestPage = page;

              @Override
              protected void onSuccessful(QueryResponse<UserUploadedAudio> response) {
                final List<UserUploadedAudio> itemsList = response.getItems();
                final List items = new ArrayList<>();
                // A null item list or a null entry is skipped, so a page can end up with fewer
                // rows than the server sent, or none.
                if (itemsList != null) {
                  for (UserUploadedAudio userUploadedAudio : itemsList) {
                    if (userUploadedAudio == null) {
                      continue;
                    }
                    final UploadedAudioData data = userUploadedAudio.toUploadedAudioData();
                    items.add(new BaseListItem(data.getItem(), data.getDescription(), data));
                  }
                }
                // The page information comes from the response, not from requestPage.
                setItems(items, response.getPage());
                // When needRefresh is set, the confirmation is spoken once and the flag cleared,
                // so later page loads stay silent.
                if (needRefresh) {
                  needRefresh = false;
                  Fusion.syncTTS("刷新成功");
                }
              }

              @Override
              protected void onContentNull() {
                // An empty result still sets an empty page for the requested number with hasNext
                // false, so paging stops, and then announces that there are no uploads.
                final Pagination pagination = new Pagination(requestPage, 20);
                pagination.setHasNext(false);
                setItems(new ArrayList<>(), pagination);
                // The flag is cleared here too, so no success message is spoken on a later load.
                needRefresh = false;
                Fusion.syncTTS("暂无参考作品的上传音频");
              }
            }, UploadedAudioType.COPYRIGHT, page);
  }

  @Override
  protected void onItemClicked(BaseListItem listItem) {
    final Object object = listItem.getEntity();
    // Rows with any other kind of entity are ignored.
    if (!(object instanceof UploadedAudioData)) {
      return;
    }
    final UploadedAudioData data = (UploadedAudioData) object;
    if (selectCallback == null) {
      // In browse mode the action menu's callback removes the given item and refreshes the list.
      UploadedAudioItemHelper.openActionMenu(this, mActivity, listItem, item -> removeAndRefresh(item));
    } else {
      selectCallback.onUploadedAudioSelected(data);
      // In picker mode the callback gets the data before this screen is left.
      back();
    }
  }

  @Override
  public String getPromptText() {
    return mActivity.getString(R.string.ai_music_upload_zone_copyright);
  }

  /**
   * Implemented by callers that open this list as a picker; it is called once per tap, with the
   * tapped row's data.
   */
  public interface UploadedAudioSelectCallback {

    void onUploadedAudioSelected(UploadedAudioData data);
  }
}
