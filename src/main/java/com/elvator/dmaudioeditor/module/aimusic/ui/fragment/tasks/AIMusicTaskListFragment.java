/*
 * Shows a paged, voice-announced list of AI music tasks and opens a detail page for each finished
 * task. The list comes from AIMusicHttpMethods.queryTaskList, filtered by type, musicTask,
 * keyword, source and mediaType. onItemClicked reads the task status first. For usable tasks it
 * parses the entity's raw JSON into TaskItem entries and hands them to AIMusicTaskItemFragment.
 * Bus events keep the list in step with deletions and completions made elsewhere. Searching does
 * not filter in place: it pushes a new instance carrying the keyword.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.tasks;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.CommonPageListFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.bean.SonoAiCallback;
import com.elvator.dmaudioeditor.bean.TaskItem;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.SeparationTaskStatus;
import com.elvator.dmaudioeditor.request.AIMusicHttpMethods;
import com.elvator.dmaudioeditor.request.BaseSubscriber;
import com.elvator.dmaudioeditor.request.QueryResponse;
import com.elvator.dmaudioeditor.rx.events.SelectEvent;
import com.elvator.dmaudioeditor.rx.events.TaskCompletionEvent;
import com.elvator.dmaudioeditor.rx.events.TaskDeleteEvent;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AIMusicTaskListFragment extends CommonPageListFragment {
    /**
     * Task type used as a query filter, in prompt text and when building detail pages; it stays
     * null when a musicTask-only constructor is used.
     */
    private RecognizerType type;
    /**
     * When true the list is used to pick a task, so failed or empty tasks are announced instead of
     * opened.
     */
    private final boolean select;
    /**
     * A non-empty keyword marks this instance as a search-result page: it hides the search
     * command, closes on SelectEvent and changes the empty-result message.
     */
    private String keyword;
    private boolean musicTask;
    /**
     * Passed unchanged to the task query; the select-only constructors derive it through
     * resolveSource.
     */
    private final Integer source;
    /**
     * Passed to the query; a value of 1 also overrides the prompt text.
     */
    private Integer mediaType;

    public AIMusicTaskListFragment(CommonListActivity activity, RecognizerType type, boolean forSelect,
                                   boolean operate) {
        super(activity);
        this.type = type;
        this.select = forSelect;
        // resolveSource is given null here, so the source is 0 in select mode and null otherwise.
        this.source = resolveSource(forSelect, null);
    }

    public AIMusicTaskListFragment(CommonListActivity activity, RecognizerType type, boolean forSelect,
                                   String keyword, boolean theLastDay) {
        super(activity);
        this.type = type;
        this.select = forSelect;
        this.keyword = keyword;
        this.musicTask = theLastDay;
        this.source = resolveSource(forSelect, null);
    }

    public AIMusicTaskListFragment(CommonListActivity activity, RecognizerType type, boolean forSelect,
                                   String keyword, boolean theLastDay, int source) {
        super(activity);
        this.type = type;
        this.select = forSelect;
        this.keyword = keyword;
        this.musicTask = theLastDay;
        this.source = source;
    }

    public AIMusicTaskListFragment(CommonListActivity activity, RecognizerType type, boolean forSelect,
                                   String keyword, boolean theLastDay, Integer source) {
        super(activity);
        this.type = type;
        this.select = forSelect;
        this.keyword = keyword;
        this.musicTask = theLastDay;
        this.source = source;
    }

    public AIMusicTaskListFragment(CommonListActivity activity, RecognizerType type, boolean forSelect,
                                   String keyword, boolean theLastDay, Integer source, Integer mediaType) {
        this(activity, type, forSelect, keyword, theLastDay, source);
        this.mediaType = mediaType;
    }

    public AIMusicTaskListFragment(CommonListActivity activity, boolean musicTask, boolean forSelect) {
        super(activity);
        this.musicTask = musicTask;
        this.select = forSelect;
        this.source = resolveSource(forSelect, null);
    }

    public AIMusicTaskListFragment(CommonListActivity activity, boolean musicTask, boolean forSelect, int source) {
        super(activity);
        this.musicTask = musicTask;
        this.select = forSelect;
        this.source = source;
    }

    /**
     * Returns an explicit source as-is; otherwise select mode gets 0 and browse mode gets null.
     */
    private static Integer resolveSource(boolean forSelect, Integer source) {
        if (source != null) {
            return source;
        }
        return forSelect ? 0 : null;
    }

    @Override
    public void initUIConfig() {
        super.initUIConfig();
        // Subscribes to the three event types handled in rxBusEvent.
        addObservable(TaskDeleteEvent.class);
        addObservable(TaskCompletionEvent.class);
        addObservable(SelectEvent.class);
    }

    @Override
    public void rxBusEvent(Object o) {
        if (o instanceof TaskDeleteEvent) {
            TaskDeleteEvent e = (TaskDeleteEvent) o;
            // A refresh-style delete reloads from the server; otherwise the deleted entry is
            // removed locally without a request.
            if (e.isRefresh()) {
                // Only events whose type is 0 apply to this list.
                if (e.getType() == 0) {
                    refresh();
                }
            } else {
                if (e.getType() == 0 && !Fusion.isEmpty(items)) {
                    // Matches on the entity id, so every list entry whose SonoAiCallback id equals
                    // the event's task id is dropped.
                    items.removeIf(item -> {
                        SonoAiCallback entity = (SonoAiCallback) item.getEntity();
                        return Objects.equals(entity.getId(), e.getTaskId());
                    });
                    refreshListView();
                    // When the last task is gone, the page closes and announces that there are no
                    // tasks.
                    if (Fusion.isEmpty(items)) {
                        back();
                        Fusion.syncForceTTS("暂无任务");
                    }
                }
            }
        } else if (o instanceof TaskCompletionEvent) {
            // Only reloads while this page is showing, so hidden pages lower in the stack do not
            // fetch.
            if (isCurrentPage()) {
                reloadCurrentPage();
            }
        } else if (o instanceof SelectEvent) {
            // A search-result page closes itself once a selection is made.
            if (!Fusion.isEmpty(keyword)) {
                back();
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> model) {
        // The search command is offered only on the unfiltered list, because a search result page
        // already carries its keyword.
        if (Fusion.isEmpty(keyword)) {
            model.add(new CmdListItem(R.string.search, mActivity.getString(R.string.search)));
        }
        // The refresh command is always present, and both commands are added before delegating to
        // the superclass.
        model.add(new CmdListItem(R.string.refresh, mActivity.getString(R.string.refresh)));
        super.fillListView(model);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.search: {
                // Single-line input limited to 50 characters; the validator rejects empty text and
                // anything longer than 50 with a spoken message.
                InputDialog.openInput(this, "请输入任务名称关键字", "", 1, new Validator() {
                    @Override
                    public String isValid(String text) {
                        if (Fusion.isEmpty(text)) {
                            return "输入内容不可为空!";
                        }
                        if (text.length() > 50) {
                            return "最多可输入50个字符";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return "输入内容不可为空，最多可输入50个字符";
                    }

                    @Override
                    public int getMaxLength() {
                        return 50;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }, name -> mActivity.enter(new AIMusicTaskListFragment(mActivity, type, select, name,
                        musicTask, source, mediaType)));
                break;
            }
            case R.string.refresh: {
                refresh();
                break;
            }
            default:
                super.onCmdItemClicked(item);
                break;
        }
    }

    @Override
    protected void syncItems(int page) {
        // The label built from getPromptTextStr is shown while the request runs; if the retry
        // callback receives true, the same page is requested again.
        AIMusicHttpMethods.getInstance().queryTaskList(new BaseSubscriber<QueryResponse<SonoAiCallback>>(getBaseActivity(),
                "正在获取" + getPromptTextStr(),
                b -> {
                    if (b) {
                        syncItems(page);
                    }
                }) {
            @Override
            protected void onSuccessful(QueryResponse<SonoAiCallback> data) {
                // Drops results that arrive after the user has left this page.
                if(!isCurrentPage()){
                    return;
                }
                // Each server record becomes a list row showing its item text and two
                // descriptions, and the SonoAiCallback is kept as the entity so click and delete
                // handling can cast it back.
                List<BaseListItem> itemList = data.getItems().stream()
                        .map(sonoAiCallback -> new BaseListItem(sonoAiCallback.getItem(),
                                sonoAiCallback.getDescription(), sonoAiCallback.getDescription2(),
                                sonoAiCallback))
                        .collect(Collectors.toList());
                setItems(itemList, data.getPage());
                // needRefresh is consumed here, so "refresh succeeded" is spoken once per
                // requested refresh.
                if(needRefresh) {
                    needRefresh = false;
                    Fusion.syncTTS("刷新成功");
                }
            }

            @Override
            protected void onContentNull() {
                if(!isCurrentPage()){
                    return;
                }
                // An empty result closes the page and reports either that the search found nothing
                // or that there are no tasks.
                back();
                if(!Fusion.isEmpty(keyword)) {
                    Fusion.syncForceTTS("没有搜索到结果");
                }else {
                    Fusion.syncForceTTS("暂无任务");
                }
            }
        },type, page, musicTask, keyword,source,mediaType);
    }

    private AIMusicTaskItemFragment openTaskItemFragment(SonoAiCallback entity, List<TaskItem> taskItems,
                                                         Date beginTime, boolean search,
                                                         SeparationTaskStatus taskStatus){
        // Passes this::refresh so the detail page can trigger a reload of this list.
        AIMusicTaskItemFragment fragment =  new AIMusicTaskItemFragment(mActivity, type, entity.getName(),
                entity.getId(), taskItems, entity.getTaskId(), select, beginTime, search, taskStatus,
                entity.getType(), entity.getRequestBody(),this::refresh);
        // Only failed SEED_AUDIO_GENERATE tasks get a failure reason on the detail page.
        if(taskStatus == SeparationTaskStatus.failed && entity.getType() == RecognizerType.SEED_AUDIO_GENERATE){
            fragment.setFailureReason(entity.getDisplayErrorMessage());
        }
        return fragment;
    }

    /**
     * Status decides the outcome before any parsing: unknown or in-progress states only speak,
     * some failed or not-found states open an item-less detail page, and only tasks with raw data
     * are parsed.
     */
    @Override
    protected void onItemClicked(BaseListItem item) {
        SonoAiCallback entity = (SonoAiCallback) item.getEntity();
        SeparationTaskStatus status = entity.getStatus();
        if (status == null) {
            Fusion.syncForceTTS("任务状态未知");
            return;
        }
        Date beginTime = entity.getReceiveTime();
        // These five states mean the result is not ready, so the status description is spoken and
        // nothing opens.
        if (status == SeparationTaskStatus.waiting || status == SeparationTaskStatus.processing
                || status == SeparationTaskStatus.distributing || status == SeparationTaskStatus.databackupfail
                || status == SeparationTaskStatus.databackup) {
            Fusion.syncForceTTS("任务" + status.getDescription() + "，请稍后查看");
            return;
        }
        boolean search = !Fusion.isEmpty(keyword);
        String data = entity.getRawData();
        RecognizerType entityType = entity.getType();
        // For a failed generation, the detail page opens outside select mode, but the error
        // message is spoken in both modes.
        if(status == SeparationTaskStatus.failed && entityType == RecognizerType.SEED_AUDIO_GENERATE){
            if (!select) {
                mActivity.enter(openTaskItemFragment(entity, null, beginTime, search, status));
            }
            Fusion.syncForceTTS("AI有声生成失败：" + entity.getDisplayErrorMessage());
            return;
        }
        // A not_found task opens an empty detail page when browsing and does nothing in select
        // mode.
        if(status == SeparationTaskStatus.not_found){
            if (!select) {
                mActivity.enter(openTaskItemFragment(entity, null, beginTime, search, status));
            }
            return;
        }
        if (Fusion.isEmpty(data)) {
            // Without raw data, only a failed task opened while browsing gets a detail page; every
            // other case announces that the task is still being generated.
            if(select || status != SeparationTaskStatus.failed) {//选择模式 失败状态不打开页面
                Fusion.syncForceTTS("任务正在生成，请稍后");
            }else {
                mActivity.enter(openTaskItemFragment(entity, null, beginTime, search, status));
            }
            return;
        }
        try {
            // Expects raw JSON of the form data.response; a missing node or malformed text throws
            // and ends up in the catch block below.
            JSONObject jsonObject = JSON.parseObject(entity.getRawData()).getJSONObject("data").getJSONObject("response");
            List<TaskItem> taskItems = new ArrayList<>();
            switch (entity.getType()) {
                case SONO_AI_VOCAL_REMOVAL:
                // Separation tasks produce one audio item (kind 0) per non-empty stem URL, in the
                // fixed order below. For example, a response with only instrumentalUrl and
                // vocalUrl yields two items: the accompaniment first, then the vocals.
                case SONO_AI_VOCAL_INSTRUMENTAL: {
                    //伴奏 人声
                    String accompaniment = jsonObject.getString("instrumentalUrl");
                    if (!Fusion.isEmpty(accompaniment)) {
                        taskItems.add(new TaskItem("纯伴奏", 0, accompaniment));
                    }
                    String vocah = jsonObject.getString("vocalUrl");
                    if (!Fusion.isEmpty(vocah)) {
                        taskItems.add(new TaskItem("纯人声", 0, vocah));
                    }
                    String backingVocalsUrl = jsonObject.getString("backingVocalsUrl");
                    if (!Fusion.isEmpty(backingVocalsUrl)) {
                        taskItems.add(new TaskItem("和声", 0, backingVocalsUrl));
                    }
                    String drumsUrl = jsonObject.getString("drumsUrl");
                    if (!Fusion.isEmpty(drumsUrl)) {
                        taskItems.add(new TaskItem("鼓声", 0, drumsUrl));
                    }
                    String bassUrl = jsonObject.getString("bassUrl");
                    if (!Fusion.isEmpty(bassUrl)) {
                        taskItems.add(new TaskItem("贝斯", 0, bassUrl));
                    }
                    String guitarUrl = jsonObject.getString("guitarUrl");
                    if (!Fusion.isEmpty(guitarUrl)) {
                        taskItems.add(new TaskItem("吉他", 0, guitarUrl));
                    }
                    String keyboardUrl = jsonObject.getString("keyboardUrl");
                    if (!Fusion.isEmpty(keyboardUrl)) {
                        taskItems.add(new TaskItem("键盘", 0, keyboardUrl));
                    }
                    String percussionUrl = jsonObject.getString("percussionUrl");
                    if (!Fusion.isEmpty(percussionUrl)) {
                        taskItems.add(new TaskItem("打击乐", 0, percussionUrl));
                    }
                    String stringsUrl = jsonObject.getString("stringsUrl");
                    if (!Fusion.isEmpty(stringsUrl)) {
                        taskItems.add(new TaskItem("弦乐", 0, stringsUrl));
                    }
                    String synthUrl = jsonObject.getString("synthUrl");
                    if (!Fusion.isEmpty(synthUrl)) {
                        taskItems.add(new TaskItem("合成器", 0, synthUrl));
                    }
                    String fxUrl = jsonObject.getString("fxUrl");
                    if (!Fusion.isEmpty(fxUrl)) {
                        taskItems.add(new TaskItem("音效", 0, fxUrl));
                    }
                    String brassUrl = jsonObject.getString("brassUrl");
                    if (!Fusion.isEmpty(brassUrl)) {
                        taskItems.add(new TaskItem("铜管乐", 0, brassUrl));
                    }
                    String woodwindsUrl = jsonObject.getString("woodwindsUrl");
                    if (!Fusion.isEmpty(woodwindsUrl)) {
                        taskItems.add(new TaskItem("木管乐", 0, woodwindsUrl));
                    }
                    break;
                }
                case SONO_AI_MP4: {
                    // A music video task yields at most one item, of kind 3, holding videoUrl.
                    String mp4Url = jsonObject.getString("videoUrl");
                    if (!Fusion.isEmpty(mp4Url)) {
                        taskItems.add(new TaskItem("视频", 3, mp4Url));
                    }
                    break;
                }
                case SONO_AI_LYRICS: {
                    //歌词
                    JSONArray lyricsDataArray = jsonObject.getJSONArray("data");
                    List<JSONObject> lyricsDataList = lyricsDataArray.toJavaList(JSONObject.class);
                    for (JSONObject lyricsData : lyricsDataList) {
                        String content = lyricsData.getString("text");
                        String name = lyricsData.getString("title");
                        // Entries with no title, no text, or text equal to "[Instrumental]" are
                        // skipped.
                        if (!Fusion.isEmpty(name) && !Fusion.isEmpty(content) && !"[Instrumental]".equals(content)) {
                            taskItems.add(new TaskItem(name, 1, content));
                        }
                    }
                    break;
                }
                default: {
                    // Every sunoData entry is added without checking its URL. Items are numbered
                    // from 1, so two entries get ids "1" and "2" and titles 第1首 and 第2首, unless
                    // the type is SEED_AUDIO_GENERATE, which labels each one 有声.
                    JSONArray sonoData = jsonObject.getJSONArray("sunoData");
                    List<JSONObject> sonoDataList = sonoData.toJavaList(JSONObject.class);
                    int count = 1;
                    for (JSONObject sono : sonoDataList) {
                        String name = sono.getString("title");
                        String url = sono.getString("streamAudioUrl");
                        String title = entity.getType() == RecognizerType.SEED_AUDIO_GENERATE ? "有声": "第" + count + "首";
                        // The raw entry object is passed along with the item for use on the detail
                        // page.
                        taskItems.add(new TaskItem(String.valueOf(count), title, 0, url, name, sono));
                        count++;
                    }
                }
            }
            entity.getTaskId();
            mActivity.enter(openTaskItemFragment(entity, taskItems, beginTime, search, status));
        } catch (Exception e) {
            // When parsing fails, browsing still opens the detail page without items, while select
            // mode only announces that no result was found.
            if (!select) {
                mActivity.enter(openTaskItemFragment(entity, null, beginTime, search, status));
            } else {
                Fusion.syncForceTTS("没有获取到生成的资源");
            }
        }
    }


    public String getPromptTextStr() {
        // mediaType 1 takes priority over any type, then a type description is used when not in
        // musicTask mode, and otherwise the generic selection label.
        if (mediaType != null && mediaType == 1) {
            return "AI有声任务";
        }
        if (musicTask != true && type != null) {
            return type.getDescription() + "任务";
        } else {
            return "任务选择";
        }
    }


    @Override
    public String getPromptText() {
        // Spoken page name: the same text as the loading label plus a page suffix.
        return getPromptTextStr() + "界面";
    }
}
