/*
 * Builds the top-level AI music menu and sends taps on it to the screen for each operation.
 * Construction starts an asynchronous price query. On success the prices are stored on the
 * application object and the list is refreshed, so fillListView can show a per-use cost under each
 * operation row. There are two kinds of row: CmdListItem entries identified by a string resource
 * id, handled in onCmdItemClicked, and BaseListItem entries carrying a RecognizerType, handled in
 * onDataItemClicked. Both handlers push a new fragment onto the hosting CommonListActivity through
 * enter.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiPrice;
import com.elvator.dmaudioeditor.bean.SonoAiPriceResp;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.MyUploadedAudioMainFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.AddInstrumentalFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.AddVocalsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.FullTrackSeparationFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.ReplaceSegmentFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.RewriteCopyrightFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.RewriteFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.UploadExtendFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.edit.VocalSeparationFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateLyricsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMp4Fragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateMusicFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.generate.GenerateSoundEffectFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.GeneratePersonaFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.persona.SonoAiPersonaListFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MusicSquareFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MyCollectionsFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.square.MySharesFragment;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks.AIMusicTaskMainFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

public class AIMusicMainFragment extends BaseFragment {

  /**
   * Prices are requested as soon as the fragment is created, so the first list build can run
   * before any price has arrived; cost lines show up only after the response triggers a refresh.
   */
  public AIMusicMainFragment(CommonListActivity activity) {
    super(activity);
    syncPrice();
  }

  private void syncPrice() {
    AIMusicHttpMethods.getInstance()
        .queryBillingPrice(new BaseSubscriber<DataResponse<SonoAiPriceResp>>(mActivity, null, b -> {
          // The subscriber's callback flag decides a retry: when it is true, the whole query is
          // issued again through a fresh subscriber.
          if (b) {
            syncPrice();
          }
        }) {
          @Override
          protected void onSuccessful(DataResponse<SonoAiPriceResp> listDataResponse) {
            // The price list is kept on the application singleton rather than in this fragment, so
            // later lookups through AEApplication.getAiMusicPriceByType can use it.
            final List<SonoAiPrice> prices = listDataResponse.getObject().getPrices();
            AEApplication.getInstance().setSonoAiPriceList(prices);
            // Rebuilding the rows here is what turns the stored prices into visible cost
            // subtitles.
            refreshListView();
          }

          // An empty price response leaves the stored prices and the current rows untouched.
          @Override
          protected void onContentNull() {
          }
        });
  }

  @Override
  public void fillListView(List<ListItem> items) {
    // The task list command is always the first row, ahead of every operation row.
    items.add(new CmdListItem(R.string.ai_music_task_list, mActivity.getString(R.string.ai_music_task_list)));
    // One row is added per RecognizerType in the enum's declaration order, minus the six types
    // skipped below, so a new enum constant adds a menu row unless it is excluded here.
    for (RecognizerType type : RecognizerType.values()) {
      // These types have no entry of their own in this menu
      if (type == RecognizerType.SMART_TTS
          || type == RecognizerType.SONO_AI_MAKE_PROMPT
          || type == RecognizerType.SONO_AI_COPYRIGHT_UPLOAD_AUDIO
          || type == RecognizerType.SONO_AI_UPLOAD_AUDIO
          || type == RecognizerType.SEED_AUDIO_GENERATE
          || type == RecognizerType.DEEPSEEK_V3) {
        continue;
      }
      final int price = AEApplication.getInstance().getAiMusicPriceByType(type);
      // Only a positive price gets a subtitle: a price of 5 yields a subtitle with 5 between the
      // fixed prefix and suffix, while 0 or a negative value gives the row a null subtitle.
      if (price > 0) {
        // The RecognizerType is stored as the row's entity, which onDataItemClicked casts back to
        // pick the screen.
        items.add(new BaseListItem(type.getDescription(),
            "每次消耗" + price + "点币", type));
      } else {
        items.add(new BaseListItem(type.getDescription(), null, type));
      }
    }
    // The remaining command rows follow the operation rows in this fixed order; the first argument
    // of each is the id matched in onCmdItemClicked.
    items.add(new CmdListItem(R.string.ai_music_my_persona, mActivity.getString(R.string.ai_music_my_persona)));
    items.add(new CmdListItem(R.string.ai_music_music_square, mActivity.getString(R.string.ai_music_music_square)));
    items.add(new CmdListItem(R.string.ai_music_my_music, mActivity.getString(R.string.ai_music_my_music)));
    items.add(new CmdListItem(R.string.ai_music_my_collections,
        mActivity.getString(R.string.ai_music_my_collections)));
    items.add(new CmdListItem(R.string.ai_music_my_shares,
        mActivity.getString(R.string.ai_music_my_shares)));
    items.add(new CmdListItem(R.string.ai_music_my_upload_file,
        mActivity.getString(R.string.ai_music_my_upload_file)));
  }

  @Override
  public void onDataItemClicked(ListItem item) {
    // In the evaluation build every operation row does nothing on tap; command rows are not
    // affected by this check.
    if (ToolUtil.isEvalVersion()) {
      return;
    }
    // The double cast relies on fillListView, where every BaseListItem added carries a
    // RecognizerType entity.
    final RecognizerType recognizerType = (RecognizerType) ((BaseListItem) item).getEntity();
    // A listed type that matches no case falls through silently, so its row appears but opens
    // nothing.
    switch (recognizerType) {
      case SONO_AI_GENERATE:
        // Both generate entries open GenerateMusicFragment; only the boolean argument differs,
        // false here and true for the instrumental entry.
        mActivity.enter(new GenerateMusicFragment(mActivity, false));
        break;
      case SONO_AI_GENERATE_INSTRUMENTAL:
        mActivity.enter(new GenerateMusicFragment(mActivity, true));
        break;
      case SONO_AI_UPLOAD_COVER:
        mActivity.enter(new RewriteFragment(mActivity));
        break;
      case SONO_AI_COPYRIGHT_UPLOAD_COVER:
        mActivity.enter(new RewriteCopyrightFragment(mActivity));
        break;
      case SONO_AI_GENERATE_SOUND:
        mActivity.enter(new GenerateSoundEffectFragment(mActivity));
        break;
      case SONO_AI_ADD_INSTRUMENTAL:
        mActivity.enter(new AddInstrumentalFragment(mActivity));
        break;
      case SONO_AI_ADD_VOCALS:
        mActivity.enter(new AddVocalsFragment(mActivity));
        break;
      case SONO_AI_REPLACE_SECTION:
        mActivity.enter(new ReplaceSegmentFragment(mActivity));
        break;
      case SONO_AI_LYRICS:
        // The lyrics entry opens GenerateLyricsFragment with false; nothing in this menu opens it
        // with true.
        mActivity.enter(new GenerateLyricsFragment(mActivity, false));
        break;
      case SONO_AI_VOCAL_REMOVAL:
        mActivity.enter(new VocalSeparationFragment(mActivity));
        break;
      case SONO_AI_VOCAL_INSTRUMENTAL:
        mActivity.enter(new FullTrackSeparationFragment(mActivity));
        break;
      case SONO_AI_MP4:
        mActivity.enter(new GenerateMp4Fragment(mActivity));
        break;
      case SONO_AI_UPLOAD_EXTEND:
        mActivity.enter(new UploadExtendFragment(mActivity));
        break;
      case SONO_AI_GENERATE_PERSONA:
        mActivity.enter(new GeneratePersonaFragment(mActivity));
        break;
    }
  }

  @Override
  public void onCmdItemClicked(CmdListItem item) {
    // Case labels are string resource ids, the same constants passed as the first CmdListItem
    // argument in fillListView; an id with no case does nothing.
    switch (item.cmdStrId) {
      case R.string.ai_music_music_square:
        // Music square and my music share MusicSquareFragment and differ only in the boolean
        // argument: false for the square, true for the user's own music.
        mActivity.enter(new MusicSquareFragment(mActivity, false));
        break;
      case R.string.ai_music_my_music:
        mActivity.enter(new MusicSquareFragment(mActivity, true));
        break;
      case R.string.ai_music_my_collections:
        mActivity.enter(new MyCollectionsFragment(mActivity));
        break;
      case R.string.ai_music_my_persona:
        mActivity.enter(new SonoAiPersonaListFragment(mActivity));
        break;
      case R.string.ai_music_task_list:
        mActivity.enter(new AIMusicTaskMainFragment(mActivity));
        break;
      case R.string.ai_music_my_shares:
        mActivity.enter(new MySharesFragment(mActivity));
        break;
      case R.string.ai_music_my_upload_file:
        mActivity.enter(new MyUploadedAudioMainFragment(mActivity));
        break;
    }
  }

  @Override
  public String getPromptText() {
    return mActivity.getString(R.string.ai_music_title);
  }
}
