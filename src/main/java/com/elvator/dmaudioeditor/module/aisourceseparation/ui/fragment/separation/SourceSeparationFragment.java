/*
 * Collects the inputs for a source separation job as rows of a command list: an uploaded audio, a
 * model, an optional model parameter and an output format. It then prices the job and submits it.
 * Each row opens a child picker whose callback writes one field and backs out, after which the
 * list is rebuilt from those fields. Starting requires audio with a URL, a model, a format and a
 * positive duration. A confirmation dialog shows the coin cost before startSeparation checks the
 * model's time limits and sends the create request.
 */
package com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.separation;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.base.StringCommonFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SeparationTask;
import com.elvator.dmaudioeditor.bean.SeparationType;
import com.elvator.dmaudioeditor.bean.UploadedAudioData;
import com.elvator.dmaudioeditor.module.aimusic.ui.fragment.creations.list.UploadedAudioListFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.models.SeparationModelListFragment;
import com.elvator.dmaudioeditor.module.aisourceseparation.ui.fragment.tasks.SourceSeparationTaskListFragment;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.utils.TaskCompletionChecker;
import com.elvator.dmaudioeditor.utils.TimeUtil;
import com.elvator.push.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;

import java.util.List;

/**
 * 音源分离Fragment
 * 
 */
public class SourceSeparationFragment extends BaseFragment {
	/**
	 * Separation category forwarded to the model picker so that it requests models of this type.
	 */
	private final int type;
	private UploadedAudioData audioData;
	private SeparationType selectedModel;
	private SeparationType.SeparationOutputFormat selectedOutputFormat;
	private SeparationType.SeparationOption separationOption;

	public SourceSeparationFragment(CommonListActivity ma, int type) {
		super(ma);
		this.type = type;
	}

	@Override
	public void initUIConfig() {
		super.initUIConfig();
		addObservable(SelectEvent.class);
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		// 1. 音频来源
		listItems.add(new CmdListItem(R.string.ai_source_separation_audio_source, 
				"选择音频", 
				audioData == null ? "未选择" : audioData.getDescription2()));

		// 2. 分离模型
		listItems.add(new CmdListItem(R.string.ai_source_separation_model_select, 
				"选择模型", 
				selectedModel == null ? "未选择" : selectedModel.getName(),
				selectedModel == null ? null : selectedModel.getDescription() + "，" + selectedModel.getDescription2()));

		// 3. 分离参数（仅当模型有可选参数时显示）
		if (selectedModel != null && !Fusion.isEmpty(selectedModel.getAddOpt2List())) {
			// The label text comes from the same string resource that identifies this row in
			// onCmdItemClicked.
			listItems.add(new CmdListItem(R.string.ai_source_separation_params, 
					mActivity.getString(R.string.ai_source_separation_params), 
					separationOption == null ? "未选择" : separationOption.getName()));
		}

		// 4. 输出格式
		listItems.add(new CmdListItem(R.string.ai_source_separation_output_format, 
				"输出格式", 
				selectedOutputFormat == null ? "未选择" : selectedOutputFormat.getName()));

		// 5. 开始分离
		listItems.add(new CmdListItem(R.string.ai_source_separation_start_separation, "开始分离"));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
			case R.string.ai_source_separation_audio_source:
				// 选择音频
				mActivity.enter(new UploadedAudioListFragment(mActivity, o -> audioData = o));
				break;
			case R.string.ai_source_separation_model_select:
				// 选择模型
				mActivity.enter(new SeparationModelListFragment(mActivity, o -> {
					// The picker runs in select mode, so this callback receives the clicked model.
					selectedModel = (SeparationType) o;
					// 重置格式和参数
					if (selectedModel != null) {
						List<SeparationType.SeparationOutputFormat> formats = selectedModel.getOutputFormatList();
						selectedOutputFormat = (formats != null && !formats.isEmpty()) ? formats.get(0) : null;
						List<SeparationType.SeparationOption> options = selectedModel.getAddOpt2List();
						separationOption = (options != null && !options.isEmpty()) ? options.get(0) : null;
					} else {
						selectedOutputFormat = null;
					}
					mActivity.back();
				}, true, type));
				break;
			case R.string.ai_source_separation_output_format:
				// 选择输出格式
				if (selectedModel == null) {
					Fusion.syncTTS("请先选择模型");
					return;
				}
				showOutputFormatSelection();
				break;
			case R.string.ai_source_separation_params:
				// 选择分离参数
				if (selectedModel == null) {
					Fusion.syncTTS("请先选择模型");
					return;
				}
				showExtraParamSelection();
				break;
			case R.string.ai_source_separation_start_separation:
				// 判空
				if (audioData == null || Fusion.isEmpty(audioData.getUrl())) {
					Fusion.syncTTS("请先选择音频链接");
					return;
				}
				if (selectedModel == null) {
					Fusion.syncTTS("请先选择模型");
					return;
				}
				if (selectedOutputFormat == null) {
					Fusion.syncTTS("请先选择输出格式");
					return;
				}
				// Duration also feeds the cost and the model limit checks, so a non-positive value
				// stops the flow here.
				int duration = audioData.getDuration();
				if (duration <= 0) {
					Fusion.syncForceTTS("无法获取音频时长，请检查音频文件");
					return;
				}

				// Cost is ten coins per minute of audio times the model's coin rate, rounded down:
				// 90 seconds at a rate of 2 gives floor(90*10*2/60.0) = 30.
				int requiredCoins = (int) Math.floor(duration * 10 * selectedModel.getCoin() / 60.0);
				// Short clips can round to zero, for example 3 seconds at rate 1 gives floor(0.5)
				// = 0, so a minimum charge of 10 applies.
				if (requiredCoins <= 0) {
					requiredCoins = 10;
				}

				// 确认分离
				ConfirmDialog.open(this, "即将为您按选中模型从该音乐音轨中" + selectedModel.getType().getTag() + "，时长约" + TimeUtil.formatTimeTask(duration) + "，"
						+ "需消耗" + requiredCoins + "个点币" + "，是否确定分离？", confirmed -> {
					if (confirmed) {
						startSeparation();
					}
				});
				break;
		}
	}

	/**
	 * 显示输出格式选择
	 */
	private void showOutputFormatSelection() {
		List<SeparationType.SeparationOutputFormat> formats = selectedModel.getOutputFormatList();
		if (formats == null || formats.isEmpty()) {
			Fusion.syncForceTTS("该模型没有可用的输出格式");
			return;
		}

		String[] formatNames = new String[formats.size()];
		for (int i = 0; i < formats.size(); i++) {
			formatNames[i] = formats.get(i).getName();
		}

		// -1 means no row is pre-selected when the current format has no value-equal match in the
		// list.
		int currentIndex = -1;
		if (selectedOutputFormat != null) {
			for (int i = 0; i < formats.size(); i++) {
				if (formats.get(i).getValue().equals(selectedOutputFormat.getValue())) {
					currentIndex = i;
					break;
				}
			}
		}

		mActivity.enter(new StringCommonFragment(
				mActivity,
				d -> {
					// The picker's entity is the row index, which maps back into the same formats
					// list used to build the names.
					int index = (int) ((BaseListItem) d).getEntity();
					selectedOutputFormat = formats.get(index);
					mActivity.back();
				},
				formatNames,
				"选择输出格式",
				currentIndex
		));
	}

	/**
	 * 显示分离参数选择
	 */
	private void showExtraParamSelection() {
		List<SeparationType.SeparationOption> options = selectedModel.getAddOpt2List();
		if (options == null || options.isEmpty()) {
			Fusion.syncForceTTS("该模型没有可用的分离参数");
			return;
		}

		String[] optionNames = new String[options.size()];
		for (int i = 0; i < options.size(); i++) {
			optionNames[i] = options.get(i).getName();
		}

		// Unlike the format picker, the default highlight is the first row even when no option
		// matches.
		int currentIndex = 0;
		if (separationOption != null) {
			for (int i = 0; i < options.size(); i++) {
				if (options.get(i).getValue().equals(separationOption.getValue())) {
					currentIndex = i;
					break;
				}
			}
		}

		mActivity.enter(new StringCommonFragment(
				mActivity,
				d -> {
					int index = (int) ((BaseListItem) d).getEntity();
					separationOption = options.get(index);
					mActivity.back();
				},
				optionNames,
				"选择分离参数",
				currentIndex
		));
	}

	/**
	 * 开始分离
	 */
	private void startSeparation() {
		// 验证模型时长限制
		if (selectedModel.getMinTime() > 0 && audioData.getDuration() < selectedModel.getMinTime()) {
			// Limits of zero or less are treated as absent, and these checks run only after the
			// user has confirmed the cost.
			Fusion.syncForceTTS("音频时长过短，最短需要" + selectedModel.getMinTime() + "秒");
			return;
		}
		if (selectedModel.getMaxTime() > 0 && audioData.getDuration() > selectedModel.getMaxTime()) {
			Fusion.syncForceTTS("音频时长过长，最长支持" + selectedModel.getMaxTime() + "秒");
			return;
		}

		BaseSubscriber<DataResponse<SeparationTask>> subscriber = new BaseSubscriber<DataResponse<SeparationTask>>(mActivity, "正在创建任务") {
			@Override
			protected void onSuccessful(DataResponse<SeparationTask> response) {
				// The form screen is closed before the follow-up dialog opens, so declining leaves
				// the user wherever back() lands.
				back();
				ConfirmDialog.open(mActivity, "音源任务已提交，是否去任务中心中查看进度？", i -> {
					if (i) {
						// The heartbeat is started only when the user chooses to view the task
						// list.
						TaskCompletionChecker.getInstance().startHeartbeat();
						mActivity.enter(new SourceSeparationTaskListFragment(mActivity, null));
					}
				});
			}
		};

		// Sends the format's post value but the option's plain value, and a missing option is sent
		// as null.
		AIMusicHttpMethods.getInstance().createSeparationTask(
				subscriber,
				audioData.getUrl(),
				audioData.getTitle(),
				selectedModel.getId(),
				selectedOutputFormat.getPostValue(),
				separationOption == null ? null : separationOption.getValue(),
				audioData.getDuration(),
				audioData.getSize()
		);
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.ai_source_separation_start);
	}
}
