/*
 * Declares, as a Retrofit service interface, the HTTP calls for AI music generation, song sharing
 * and play statistics, stem separation, billing, help documents, broadcast-drama projects and
 * user-uploaded audio. Each endpoint path is a string constant because the @GET and @POST
 * annotations accept only compile-time constants. Each method sends the session token: as a form
 * field on form-encoded calls, or as a query parameter on GET calls and on calls that carry a raw
 * @Body. Results come back as RxJava 1 Observables wrapping ApiResponse, DataResponse or
 * QueryResponse. No method holds state, and each one maps to exactly one request.
 */
package com.elvator.dmaudioeditor.request;

import com.elvator.dmaudioeditor.bean.BroadcastDramaChatConversation;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.dmaudioeditor.bean.BroadcastDramaSceneFavorite;
import com.elvator.dmaudioeditor.bean.HelpDoc;
import com.elvator.dmaudioeditor.bean.NameSearch;
import com.elvator.dmaudioeditor.bean.RecognizeDeductRecord;
import com.elvator.dmaudioeditor.bean.SeedAudioSpeaker;
import com.elvator.dmaudioeditor.bean.SeedAudioTemplate;
import com.elvator.dmaudioeditor.bean.SeparationTask;
import com.elvator.dmaudioeditor.bean.SeparationType;
import com.elvator.dmaudioeditor.bean.SonoAiCallback;
import com.elvator.dmaudioeditor.bean.SonoAiOptimizedPrompt;
import com.elvator.dmaudioeditor.bean.SonoAiPersona;
import com.elvator.dmaudioeditor.bean.SonoAiPrice;
import com.elvator.dmaudioeditor.bean.SonoAiPriceResp;
import com.elvator.dmaudioeditor.bean.SonoAiSongInfo;
import com.elvator.dmaudioeditor.bean.SonoAiStylePrompt;
import com.elvator.dmaudioeditor.bean.SunoTips;
import com.elvator.dmaudioeditor.bean.User;
import com.elvator.dmaudioeditor.bean.UserUploadedAudio;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.enums.UploadedAudioType;
import com.elvator.push.ApiResponse;
import com.elvator.push.DataResponse;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Retrofit builds the implementation of this interface at runtime. Through the RxJava call
 * adapter, each returned Observable is cold: the HTTP request starts only when something
 * subscribes, and a second subscription sends a second request. Fields declared here are
 * implicitly public static final, which is what allows the annotations below to reference them.
 */
public interface AIMusicRequestApi {

    /**
     * Paths have no leading slash, so Retrofit resolves them relative to the configured base URL.
     * If the base URL ends with a path segment and a slash, that segment is kept in front of these
     * paths instead of being replaced.
     */
    String CONSUME_COIN_URL = "sono_music/consume-coin";
    /**
     * The help endpoints and the separation and ocr groups end in .do, while the sono_music
     * endpoints do not. Each path must be copied exactly as the server expects it, because
     * Retrofit adds no suffix.
     */
    String QUERY_HELP_DOC_LIST_URL = "help/queryhelpdoclist.do";
    String QUERY_HELP_TYPE_LIST_URL = "help/queryhelptypelist.do";
    String SONO_MUSIC_MY_COLLECTIONS_URL = "sono_music/my-collections";
    String SONO_MUSIC_MY_SHARES_URL = "sono_music/my-shares";
    String SONO_MUSIC_USER_SHARES_URL = "sono_music/user-shares";
    String SONO_MUSIC_LYRICS_URL = "sono_music/lyrics";
    String SONO_MUSIC_GENERATE_URL = "sono_music/generate";
    String SONO_MUSIC_GENERATE_INSTRUMENTAL_URL = "sono_music/generate_instrumental";
    String SONO_MUSIC_GENERATE_PERSONA_URL = "sono_music/generate-persona";
    String SONO_MUSIC_OPTIMIZE_PROMPT_URL = "sono_music/optimize-prompt";
    String SONO_MUSIC_REPLACE_SECTION_URL = "sono_music/replace-section";
    String SONO_MUSIC_UPLOAD_COVER_URL = "sono_music/upload-cover";
    String SONO_MUSIC_UPLOAD_EXTEND_URL = "sono_music/upload-extend";
    String SONO_MUSIC_VOCAL_REMOVAL_URL = "sono_music/vocal-removal";
    String SONO_MUSIC_VOCAL_INSTRUMENTAL_URL = "sono_music/vocal-instrumental";
    String SONO_MUSIC_RE_SUBMIT_TASK_URL = "sono_music/resubmit";
    String SONO_MUSIC_COLLECT_SONG_URL = "sono_music/collect-song";
    String SONO_MUSIC_SHARE_SONG_URL = "sono_music/share-song";
    String SONO_MUSIC_CHECK_COMPLETED_TASKS_URL = "sono_music/check-completed-tasks";
    String SONO_MUSIC_INCREMENT_PLAY_COUNT_URL = "sono_music/increment-play-count";
    String SONO_MUSIC_INCREMENT_REWARD_COUNT_URL = "sono_music/increment-reward-count";
    String SONO_MUSIC_INCREMENT_DOWNLOAD_COUNT_URL = "sono_music/increment-download-count";
    String SONO_MUSIC_QUERY_INFO_URL = "sono_music/query-info";
    String SONO_MUSIC_PERSONA_LIST_URL = "sono_music/persona-list";
    String SONO_MUSIC_DELETE_PERSONA_URL = "sono_music/delete-persona";
    String SONO_MUSIC_DELETE_TASK_URL = "sono_music/delete-task";
    /**
     * This constant is used by generalMp4. It follows the same body-plus-query pattern as the
     * generation calls.
     */
    String SONO_MUSIC_GENERAL_MP4_URL = "sono_music/generate-mp4";
    String SONO_MUSIC_KEY_URL = "sono_music/key";
    String SONO_MUSIC_SHARE_2_DMLIFE_SONG_URL = "sono_music/share-song-2-dmlife";
    String SONO_MUSIC_TASK_LIST_URL = "sono_music/task-list";
    String SONO_MUSIC_MUSIC_SQUARE_URL = "sono_music/music-square";
    String SONO_MUSIC_GENERATE_STYLE_PROMPTS_URL = "sono_music/generate-style-prompts";
    String SEED_AUDIO_SPEAKER_URL = "sono_music/audio-speakers";
    String SEED_AUDIO_TEMPLATE_URL = "sono_music/audio-templates";
    String SEED_AUDIO_GENERATE_URL = "sono_music/generate-audio";

    /**
     * The separation group is called through form fields only. It never uses a JSON body.
     */
    String SEPARATION_CREATE_URL = "sono_music/separation/create2.do";
    String SEPARATION_LIST_URL = "sono_music/separation/list.do";
    String SEPARATION_MY_TASKS_URL = "sono_music/separation/myTasks.do";
    String SEPARATION_RE_SUBMIT_TASK_URL = "sono_music/separation/resubmit.do";

    /**
     * These paths back cnCreateAudioUpload, cnSubmitAudioUpload, cnSubmitMusic, cnSubmitUpsample
     * and cnFetchTask.
     */
    String SONO_CN_CREATE_AUDIO_UPLOAD_URL = "sono_music/cn/create-audio-upload";
    String SONO_CN_SUBMIT_AUDIO_UPLOAD_URL = "sono_music/cn/submit-audio-upload";
    String SONO_CN_CONFIRM_COPYRIGHT_UPLOAD_URL = "sono_music/cn/confirm-copyright-upload";
    String SONO_CN_SUBMIT_MUSIC_URL = "sono_music/cn/submit-music";
    String SONO_CN_SUBMIT_UPSAMPLE_URL = "sono_music/cn/submit-upsample";
    /**
     * The trailing slash is required. cnFetchTask concatenates this constant with {taskId}, so
     * without the slash the id would merge into the last segment, for example
     * sono_music/cn/fetchabc instead of sono_music/cn/fetch/abc.
     */
    String SONO_CN_FETCH_TASK_URL = "sono_music/cn/fetch/";


    String SONO_MUSIC_ADD_INSTRUMENTAL_URL = "sono_music/add-instrumental";
    String SONO_MUSIC_ADD_VOCALS_URL = "sono_music/add-vocals";
    String SONO_MUSIC_GENERATE_SOUNDS_URL = "sono_music/generate-sounds";

    /**
     * These billing paths back the four queryBilling methods. Those methods are all form-encoded
     * and take the token as a field.
     */
    String SONO_MUSIC_BILLING_PRICE_URL = "sono_music/billing-price";
    String SONO_MUSIC_BILLING_PRICE_BY_TYPE_URL = "sono_music/billing-price-by-type";
    String SONO_MUSIC_BILLING_RECORD_LIST_URL = "sono_music/billing-record-list";
    String SONO_MUSIC_BILLING_RULE_URL = "sono_music/billing-rule";

    String queryMyDmlifeBalance = "ocr/getMyBalance.do";
    String queryUserSimple = "ocr/queryUserSimple.do";
    String getRecognizerEngineSetting = "ocr/getRecognizerEngineSetting.do";

    @FormUrlEncoded
    @POST(QUERY_HELP_DOC_LIST_URL)
    Observable<QueryResponse<HelpDoc>> queryhelpdoclist(@Field("token") String token, @Field("parentId") Integer parentId, @Field("tag") String Tag, @Field("page") int page, @Field("keyword") String keyword);

    /**
     * Only the token is posted. The result is a flat list wrapped in a DataResponse rather than a
     * paged QueryResponse.
     */
    @FormUrlEncoded
    @POST(QUERY_HELP_TYPE_LIST_URL)
    Observable<DataResponse<List<NameSearch>>> queryhelptypelist(@Field("token") String token);

    /**
     * page and mediaType are boxed. When either is null the field is left out of the form body,
     * and the server-side default applies.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_MY_COLLECTIONS_URL)
    Observable<QueryResponse<SonoAiSongInfo>> getMyCollections(@Field("token") String token, @Field("page") Integer page, @Field("mediaType") Integer mediaType);

    @FormUrlEncoded
    @POST(SONO_MUSIC_MY_SHARES_URL)
    Observable<QueryResponse<SonoAiSongInfo>> getMyShares(@Field("token") String token, @Field("page") Integer page, @Field("mediaType") Integer mediaType);

    /**
     * This call is the same as getMyShares, with an extra userId field that selects whose shares
     * are listed. A null userId means no userId field is sent.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_USER_SHARES_URL)
    Observable<QueryResponse<SonoAiSongInfo>> getUserShares(@Field("token") String token, @Field("userId") Integer userId, @Field("page") Integer page, @Field("mediaType") Integer mediaType);

    /**
     * type is a RecognizerType enum. Retrofit turns it into a form value through its string
     * converter, which by default calls toString(). Any null argument among these boxed parameters
     * removes that field entirely, so a call with force null posts no force key at all.
     */
    @FormUrlEncoded
    @POST(CONSUME_COIN_URL)
    Observable<ApiResponse> consumeCoin(@Field("token") String token,
                                        @Field("force") Boolean force,
                                        @Field("type") RecognizerType type,
                                        @Field("channelType")Integer channelType,
                                        @Field("title") String title,
                                        @Field("unitValue") Integer unitValue);

    /**
     * A song is addressed by the pair callbackId and songIndex. collect is sent as the text true
     * or false, and a null collect is omitted rather than sent as false.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_COLLECT_SONG_URL)
    Observable<ApiResponse> collectSong(@Field("token") String token,
                                        @Field("callbackId") Long callbackId,
                                        @Field("songIndex") Integer songIndex,
                                        @Field("collect") Boolean collect);

    /**
     * Only the callbackId is needed to resubmit. The response is the bare ApiResponse with no
     * payload.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_RE_SUBMIT_TASK_URL)
    Observable<ApiResponse> reSubmit(@Field("token") String token,
                                     @Field("callbackId") Long callbackId);

    /**
     * share is sent as true or false. The same endpoint is used both to share and to unshare the
     * song with that id.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_SHARE_SONG_URL)
    Observable<ApiResponse> shareSong(@Field("token") String token,
                                      @Field("id") Long id,
                                      @Field("share") Boolean share);

    /**
     * Only the token is posted. The returned SunoTips object is the sole payload of the call.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_CHECK_COMPLETED_TASKS_URL)
    Observable<DataResponse<SunoTips>> checkCompletedTasks(@Field("token") String token);

    /**
     * The three counter calls below and querySongInfo all address a song by sourceId plus
     * songIndex. They use the sourceId key, where collectSong uses callbackId.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_INCREMENT_PLAY_COUNT_URL)
    Observable<ApiResponse> incrementPlayCount(@Field("token") String token,
                                               @Field("sourceId") Long sourceId,
                                               @Field("songIndex") Integer songIndex);

    /**
     * coin is sent alongside the same sourceId and songIndex pair. A null coin drops the field
     * rather than sending zero.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_INCREMENT_REWARD_COUNT_URL)
    Observable<ApiResponse> incrementRewardCount(@Field("token") String token,
                                                 @Field("sourceId") Long sourceId,
                                                 @Field("songIndex") Integer songIndex,
                                                 @Field("coin") Integer coin);

    /**
     * This call has the same field set as incrementPlayCount and only the path differs. Swapping
     * the path constant is enough to retarget it.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_INCREMENT_DOWNLOAD_COUNT_URL)
    Observable<ApiResponse> incrementDownloadCount(@Field("token") String token,
                                                   @Field("sourceId") Long sourceId,
                                                   @Field("songIndex") Integer songIndex);

    /**
     * This call returns the full SonoAiSongInfo for one song identified by sourceId and songIndex,
     * rather than a paged list.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_QUERY_INFO_URL)
    Observable<DataResponse<SonoAiSongInfo>> querySongInfo(@Field("token") String token,
                                                           @Field("sourceId") Long sourceId,
                                                           @Field("songIndex") Integer songIndex);

    /**
     * AI音乐歌词生成
     */
    @POST(SONO_MUSIC_LYRICS_URL)
    Observable<DataResponse<String>> lyrics(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐生成
     */
    @POST(SONO_MUSIC_GENERATE_URL)
    Observable<DataResponse<String>> generate(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐生成（纯音乐）
     */
    @POST(SONO_MUSIC_GENERATE_INSTRUMENTAL_URL)
    Observable<DataResponse<String>> generateInstrumental(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐生成（人声）
     */
    @POST(SONO_MUSIC_GENERATE_PERSONA_URL)
    Observable<ApiResponse> generatePersona(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐优化 prompt
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_OPTIMIZE_PROMPT_URL)
    Observable<DataResponse<SonoAiOptimizedPrompt>> optimizePrompt(@Field("token") String token, @Field("prompt") String prompt, @Field("type") String type);

    /**
     * AI音乐替换歌曲片段
     */
    @POST(SONO_MUSIC_REPLACE_SECTION_URL)
    Observable<DataResponse<String>> replaceSection(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐上传翻唱
     */
    @POST(SONO_MUSIC_UPLOAD_COVER_URL)
    Observable<DataResponse<String>> uploadCover(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐上传续写
     */
    @POST(SONO_MUSIC_UPLOAD_EXTEND_URL)
    Observable<DataResponse<String>> uploadExtend(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐人声分离
     */
    @POST(SONO_MUSIC_VOCAL_REMOVAL_URL)
    Observable<DataResponse<String>> vocalRemoval(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * AI音乐人声分离 音轨分离
     */
    @POST(SONO_MUSIC_VOCAL_INSTRUMENTAL_URL)
    Observable<DataResponse<String>> vocalInstrumental(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * 获取用户的所有AI音乐人声列表
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_PERSONA_LIST_URL)
    Observable<QueryResponse<SonoAiPersona>> personaList(@Field("token") String token, @Field("page") int page);

    /**
     * 删除指定人声
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_DELETE_PERSONA_URL)
    Observable<ApiResponse> deletePersona(@Field("token") String token, @Field("id") Long id);

    /**
     * 删除指定任务
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_DELETE_TASK_URL)
    Observable<ApiResponse> deleteTask(@Field("token") String token, @Field("id") Long id, @Field("type") int type);


    /**
     * 获取此token用户的任务列表
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_TASK_LIST_URL)
    Observable<QueryResponse<SonoAiCallback>> queryTaskList(@Field("token") String token, @Field("type") RecognizerType type,
                                                            @Field("page") int page, @Field("musicTask") boolean musicTask,
                                                            @Field("keyword") String keyword, @Field("source") Integer source,
                                                            @Field("mediaType") Integer mediaType);

    /**
     * 生成MP4
     */
    @POST(SONO_MUSIC_GENERAL_MP4_URL)
    Observable<DataResponse<String>> generalMp4(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * Retrofit substitutes taskId into the {taskId} placeholder and URL-encodes it. For example, a
     * taskId of a/b becomes the segment a%2Fb rather than two segments. The token travels as a
     * query parameter because GET requests have no form body.
     */
    @GET(SONO_CN_FETCH_TASK_URL + "{taskId}")
    Observable<DataResponse<String>> cnFetchTask(@Path("taskId") String taskId, @Query("token") String token);


    /**
     * 通过音源列表分页展示
     */
    @GET(SEED_AUDIO_SPEAKER_URL)
    Observable<QueryResponse<SeedAudioSpeaker>> getAudioSpeakers(@Query("token") String token, @Query("page") int page, @Query("keyword") String keyword);

    /**
     * 获取所有模板列表
     */
    @GET(SEED_AUDIO_TEMPLATE_URL)
    Observable<DataResponse<List<SeedAudioTemplate>>> getAudioTemplates(@Query("token") String token);

    /**
     * 通过模板生成
     */
    @POST(SEED_AUDIO_GENERATE_URL)
    Observable<DataResponse<String>> generateAudio(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * 创建音频上传
     */
    @POST(SONO_CN_CREATE_AUDIO_UPLOAD_URL)
    Observable<DataResponse<String>> cnCreateAudioUpload(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * 提交音频上传
     */
    @POST(SONO_CN_SUBMIT_AUDIO_UPLOAD_URL)
    Observable<DataResponse<String>> cnSubmitAudioUpload(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);


    /**
     * 查询api key
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_KEY_URL)
    Observable<DataResponse<String>> queryKey(@Field("token") String token);

    /**
     * 分享音乐至dmlife
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_SHARE_2_DMLIFE_SONG_URL)
    Observable<ApiResponse> shareSong2DMLife(@Field("token") String token, @Field("id") Long id);

    /**
     * 创建分离任务
     */
    @FormUrlEncoded
    @POST(SEPARATION_CREATE_URL)
    Observable<DataResponse<SeparationTask>> createSeparationTask(@Field("token") String token,
                                                                  @Field("fileUrl") String fileUrl,
                                                                  @Field("fileName") String fileName,
                                                                  @Field("separationTypeId") Integer separationTypeId,
                                                                  @Field("output_format") Integer outputFormat,
                                                                  @Field("duration") Integer duration,
                                                                  @Field("fileSize") Long fileSize,
                                                                  @Field("addOpt2") String addOpt2);

    /**
     * 获取分离列表
     */
    @FormUrlEncoded
    @POST(SEPARATION_LIST_URL)
    Observable<QueryResponse<SeparationType>> getSeparationTypeList(@Field("token") String token, @Field("type") Integer type);

    /**
     * 查询我的分离内容
     */
    @FormUrlEncoded
    @POST(SEPARATION_MY_TASKS_URL)
    Observable<QueryResponse<SeparationTask>> getMySeparationTasks(@Field("token") String token,
                                                                   @Field("page") int page,
                                                                   @Field("keyword") String keyword);

    /**
     * Any of the boxed parameters left null is omitted from the form. A caller can therefore
     * filter only by keyword and leave style, order, contentType, type, me and mediaType out of
     * the request.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_MUSIC_SQUARE_URL)
    Observable<QueryResponse<SonoAiSongInfo>> getMusicSquare(@Field("token") String token,
                                                             @Field("page") Integer page,
                                                             @Field("keyword") String keyword,
                                                             @Field("style") String style,
                                                             @Field("order") String order,
                                                             @Field("contentType") Integer contentType,
                                                             @Field("type") Integer type,
                                                             @Field("me") Boolean me,
                                                             @Field("mediaType") Integer mediaType);

    /**
     * The task is identified by an Integer taskId. cnFetchTask, by contrast, takes a String, so
     * the two id kinds are not interchangeable.
     */
    @FormUrlEncoded
    @POST(SEPARATION_RE_SUBMIT_TASK_URL)
    Observable<ApiResponse> reSeparationSubmit(@Field("token") String token,
                                               @Field("taskId") Integer taskId);

    /**
     * 上传转采样请求
     */
    @POST(SONO_CN_SUBMIT_UPSAMPLE_URL)
    Observable<DataResponse<String>> cnSubmitUpsample(@Query("token") String token, @Body RequestBody body);

    /**
     * 添加乐声
     */
    @POST(SONO_MUSIC_ADD_INSTRUMENTAL_URL)
    Observable<DataResponse<String>> addInstrumental(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * 添加唱声
     */
    @POST(SONO_MUSIC_ADD_VOCALS_URL)
    Observable<DataResponse<String>> addVocals(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);

    /**
     * 生成声音
     */
    @POST(SONO_MUSIC_GENERATE_SOUNDS_URL)
    Observable<DataResponse<String>> generateSounds(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force);




    /**
     * style is a Boolean flag posted next to prompt. A null style leaves the flag out, and the
     * reply is a list of SonoAiStylePrompt.
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_GENERATE_STYLE_PROMPTS_URL)
    Observable<DataResponse<List<SonoAiStylePrompt>>> generateStylePrompts(@Field("token") String token, @Field("prompt") String prompt,@Field("style") Boolean style);

    /**
     * Like the other body-carrying calls, this one cannot be form-encoded, so token, force and
     * recognizerType all go in the query string. recognizerType is converted to a string the same
     * way the enum fields are.
     */
    @POST(SONO_CN_SUBMIT_MUSIC_URL)
    Observable<DataResponse<String>> cnSubmitMusic(@Query("token") String token, @Body RequestBody body, @Query("force") Boolean force,@Query("recognizerType") RecognizerType recognizerType);


    /**
     * cloudId is a primitive int, so it is always posted even when it is 0, while a null
     * cloudToken is omitted. The result reuses the User type that queryUserSimple returns.
     */
    @FormUrlEncoded
    @POST(queryMyDmlifeBalance)
    Observable<DataResponse<User>> queryMyDmlifeBalance(@Field("token") String token, @Field("cloudId") int cloudId, @Field("cloudToken") String cloudToken);


    /**
     * Only the token is posted. The result is the same User type that queryMyDmlifeBalance
     * returns.
     */
    @FormUrlEncoded
    @POST(queryUserSimple)
    Observable<DataResponse<User>> queryUserSimple(@Field("token") String token);

    /**
     * The engine setting comes back as a plain string in the DataResponse. No parsing happens in
     * this interface.
     */
    @FormUrlEncoded
    @POST(getRecognizerEngineSetting)
    Observable<DataResponse<String>> getRecognizerEngineSetting(@Field("token") String token);

    /**
     * 查询计费价格
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_BILLING_PRICE_URL)
    Observable<DataResponse<SonoAiPriceResp>> queryBillingPrice(@Field("token") String token);

    /**
     * 按类型查询计费价格
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_BILLING_PRICE_BY_TYPE_URL)
    Observable<DataResponse<SonoAiPrice>> queryBillingPriceByType(@Field("token") String token,
                                                                  @Field("type") RecognizerType type,
                                                                  @Field("channelType") Integer channelType);

    /**
     * 查询计费记录列表
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_BILLING_RECORD_LIST_URL)
    Observable<QueryResponse<RecognizeDeductRecord>> queryBillingRecordList(@Field("token") String token,
                                                                            @Field("page") int page);

    /**
     * 查询计费规则
     */
    @FormUrlEncoded
    @POST(SONO_MUSIC_BILLING_RULE_URL)
    Observable<DataResponse<String>> queryBillingRule(@Field("token") String token);


 // ══════════════════════════════════════════════════════════════════════════════════════════════
 //  广播剧 API  BEGIN
 // ══════════════════════════════════════════════════════════════════════════════════════════════
 String DRAMA_PROJECT_LIST_URL = "sono_music/drama/project/list";
 /**
  * The drama group mixes GET calls for reads with form POST calls for writes. The reads pass the
  * token and their ids as query parameters, and the writes pass them as form fields.
  */
 String DRAMA_PROJECT_DETAIL_URL = "sono_music/drama/project/detail";
 String DRAMA_PROJECT_SAVE_URL = "sono_music/drama/project/save";
 String DRAMA_PROJECT_DELETE_URL = "sono_music/drama/project/delete";
 /**
  * This constant is used by compileDramaProject, which returns the nested
  * BroadcastDramaProject.CompileResult rather than the project itself.
  */
 String DRAMA_PROJECT_COMPILE_URL = "sono_music/drama/project/compile";

 String DRAMA_CHAT_LIST_URL = "sono_music/drama/chat/list";
 String DRAMA_CHAT_DETAIL_URL = "sono_music/drama/chat/detail";
 String DRAMA_CHAT_DELETE_URL = "sono_music/drama/chat/delete";

 String DRAMA_SCENE_FAVORITE_LIST_URL = "sono_music/drama/scene-favorite/list";
 String DRAMA_SCENE_FAVORITE_ADD_URL = "sono_music/drama/scene-favorite/add";
 String DRAMA_SCENE_FAVORITE_DELETE_URL = "sono_music/drama/scene-favorite/delete";

    /**
     * page is a primitive, so every request carries it. For example, page 1 becomes the query
     * string token=...&page=1.
     */
    @GET(DRAMA_PROJECT_LIST_URL)
    Observable<QueryResponse<BroadcastDramaProject>> listDramaProjects(@Query("token") String token,
                                                                       @Query("page") int page);

    /**
     * id is a primitive int here, while saveDramaProject takes a nullable Integer for the same id.
     */
    @GET(DRAMA_PROJECT_DETAIL_URL)
    Observable<DataResponse<BroadcastDramaProject>> getDramaProject(@Query("token") String token,
                                                                    @Query("id") int id);

    /**
     * id is boxed, so passing null sends no id field at all. The three Json parameters are posted
     * as ready-made strings, so the caller must serialize the characters, config and result before
     * calling. Any null text field is dropped from the form.
     */
    @FormUrlEncoded
    @POST(DRAMA_PROJECT_SAVE_URL)
    Observable<DataResponse<BroadcastDramaProject>> saveDramaProject(@Field("token") String token,
                                                                     @Field("id") Integer id,
                                                                     @Field("title") String title,
                                                                     @Field("genre") String genre,
                                                                     @Field("language") String language,
                                                                     @Field("dramaStyle") String dramaStyle,
                                                                     @Field("worldView") String worldView,
                                                                     @Field("sourceText") String sourceText,
                                                                     @Field("charactersJson") String charactersJson,
                                                                     @Field("configJson") String configJson,
                                                                     @Field("resultJson") String resultJson);

    /**
     * The id is posted as a form field. The response carries no data beyond the ApiResponse
     * status.
     */
    @FormUrlEncoded
    @POST(DRAMA_PROJECT_DELETE_URL)
    Observable<ApiResponse> deleteDramaProject(@Field("token") String token,
                                               @Field("id") int id);

    /**
     * The project is named by projectId, not id, and the source text and JSON strings are sent
     * again with it. The reply type is the nested CompileResult.
     */
    @FormUrlEncoded
    @POST(DRAMA_PROJECT_COMPILE_URL)
    Observable<DataResponse<BroadcastDramaProject.CompileResult>> compileDramaProject(@Field("token") String token,
                                                                                      @Field("projectId") int projectId,
                                                                                      @Field("sourceText") String sourceText,
                                                                                      @Field("charactersJson") String charactersJson,
                                                                                      @Field("configJson") String configJson);

    /**
     * This call is the same paged GET pattern as listDramaProjects, returning conversations
     * instead of projects.
     */
    @GET(DRAMA_CHAT_LIST_URL)
    Observable<QueryResponse<BroadcastDramaChatConversation>> listDramaChats(@Query("token") String token,
                                                                             @Query("page") int page);

    /**
     * The conversation id travels as a query parameter on this GET.
     */
    @GET(DRAMA_CHAT_DETAIL_URL)
    Observable<DataResponse<BroadcastDramaChatConversation>> getDramaChat(@Query("token") String token,
                                                                          @Query("id") int id);

    /**
     * This delete mirrors deleteDramaProject. It takes a primitive id posted as a form field.
     */
    @FormUrlEncoded
    @POST(DRAMA_CHAT_DELETE_URL)
    Observable<ApiResponse> deleteDramaChat(@Field("token") String token,
                                            @Field("id") int id);

    /**
     * This is a paged GET list of saved scene favorites for the token's user.
     */
    @GET(DRAMA_SCENE_FAVORITE_LIST_URL)
    Observable<QueryResponse<BroadcastDramaSceneFavorite>> listDramaSceneFavorites(@Query("token") String token,
                                                                                   @Query("page") int page);

    /**
     * sceneType and content are free strings. The server reply includes the created favorite as
     * its data.
     */
    @FormUrlEncoded
    @POST(DRAMA_SCENE_FAVORITE_ADD_URL)
    Observable<DataResponse<BroadcastDramaSceneFavorite>> addDramaSceneFavorite(@Field("token") String token,
                                                                                @Field("sceneType") String sceneType,
                                                                                @Field("content") String content);

    /**
     * A favorite is removed by its int id, using the same form-delete pattern as the other drama
     * deletes.
     */
    @FormUrlEncoded
    @POST(DRAMA_SCENE_FAVORITE_DELETE_URL)
    Observable<ApiResponse> deleteDramaSceneFavorite(@Field("token") String token,
                                                     @Field("id") int id);

 // ══════════════════════════════════════════════════════════════════════════════════════════════
 // 广播剧 API  END
 // ══════════════════════════════════════════════════════════════════════════════════════════════

 // ══════════════════════════════════════════════════════════════════════════════════════════════
 //  用户上传音频 API  BEGIN
 // ══════════════════════════════════════════════════════════════════════════════════════════════
 String SONO_UPLOADED_AUDIO_LIST_URL = "sono_music/uploaded-audio/list";
 /**
  * These paths back listUploadedAudio, saveUploadedAudio and deleteUploadedAudio. All three are
  * form-encoded POSTs.
  */
 String SONO_UPLOADED_AUDIO_SAVE_URL = "sono_music/uploaded-audio/save";
 String SONO_UPLOADED_AUDIO_DELETE_URL = "sono_music/uploaded-audio/delete";

    /**
     * type is an UploadedAudioType enum converted with Retrofit's string converter, and a null
     * type drops the field. page is always sent.
     */
    @FormUrlEncoded
    @POST(SONO_UPLOADED_AUDIO_LIST_URL)
    Observable<QueryResponse<UserUploadedAudio>> listUploadedAudio(@Field("token") String token,
                                                                   @Field("type") UploadedAudioType type,
                                                                   @Field("page") int page);

    /**
     * duration and size are primitives, so they are always posted, and 0 is sent literally when
     * unknown. The String and Boolean fields are omitted when null, so taskId and clipId can be
     * left out.
     */
    @FormUrlEncoded
    @POST(SONO_UPLOADED_AUDIO_SAVE_URL)
    Observable<ApiResponse> saveUploadedAudio(@Field("token") String token,
                                          @Field("type") UploadedAudioType type,
                                          @Field("title") String title,
                                          @Field("url") String url,
                                          @Field("taskId") String taskId,
                                          @Field("clipId") String clipId,
                                          @Field("duration") int duration,
                                          @Field("size") long size,
                                          @Field("force") Boolean force);

    /**
     * The id is a primitive int posted as a form field. The reply is only the ApiResponse status.
     */
    @FormUrlEncoded
    @POST(SONO_UPLOADED_AUDIO_DELETE_URL)
    Observable<ApiResponse> deleteUploadedAudio(@Field("token") String token,
                                             @Field("id") int id);
 // ══════════════════════════════════════════════════════════════════════════════════════════════
 // 用户上传音频 API END
 // ══════════════════════════════════════════════════════════════════════════════════════════════


}
