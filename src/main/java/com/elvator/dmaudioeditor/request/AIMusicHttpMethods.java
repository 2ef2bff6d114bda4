/*
 * Client-side entry point for the AI server API. Each public method reads the current user's token
 * and passes it, with the caller's arguments, to the matching AIMusicRequestApi call. It then
 * hands that call and the subscriber to HttpMethods.toSubscribe. Methods taking a JSON string send
 * it as an application/json request body, while the rest pass values as separate parameters. One
 * lazily created instance holds the Retrofit-built api.
 */
package com.elvator.dmaudioeditor.request;

import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.bean.BroadcastDramaChatConversation;
import com.elvator.dmaudioeditor.bean.BroadcastDramaProject;
import com.elvator.dmaudioeditor.bean.BroadcastDramaSceneFavorite;
import com.elvator.dmaudioeditor.bean.HelpDoc;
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

import okhttp3.MediaType;
import okhttp3.RequestBody;
import rx.Subscriber;

import static com.elvator.dmaudioeditor.request.HttpMethods.toSubscribe;

/**
 * AI 服务器（AIMusicRequestApi）的请求入口；token 取自当前登录用户
 */
public class AIMusicHttpMethods {
    /**
     * Media type given to every JSON request body built by body().
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static AIMusicHttpMethods instance;
    private final AIMusicRequestApi api;

    /**
     * Private so getInstance is the only way in; the api proxy comes from the shared Retrofit
     * setup in HttpMethods.
     */
    private AIMusicHttpMethods() {
        api = HttpMethods.createRetrofit().create(AIMusicRequestApi.class);
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized AIMusicHttpMethods getInstance() {
        if (instance == null) {
            instance = new AIMusicHttpMethods();
        }
        return instance;
    }

    /**
     * Read on every request rather than cached, so a token changed after login is used by the next
     * call.
     */
    private static String token() {
        return AEApplication.getInstance().getUser_2().getLastToken();
    }

    /**
     * Wraps the caller's JSON text unchanged, with no validation here.
     */
    private static RequestBody body(String json) {
        return RequestBody.create(JSON_TYPE, json);
    }

    public void queryhelpdoclist(Subscriber<QueryResponse<HelpDoc>> s, Integer parentId, String tag, int page, String keyword) {
        // parentId, tag and keyword are passed through as given, so null values reach the api call
        // unchanged.
        toSubscribe(api.queryhelpdoclist(token(), parentId, tag, page, keyword), s);
    }

    public void getMyCollections(Subscriber<QueryResponse<SonoAiSongInfo>> s, Integer page, Integer mediaType) {
        // Collections, own shares and another user's shares all return paged song info narrowed by
        // mediaType.
        toSubscribe(api.getMyCollections(token(), page, mediaType), s);
    }

    public void getMyShares(Subscriber<QueryResponse<SonoAiSongInfo>> s, Integer page, Integer mediaType) {
        toSubscribe(api.getMyShares(token(), page, mediaType), s);
    }

    public void getUserShares(Subscriber<QueryResponse<SonoAiSongInfo>> s, Integer userId, Integer page, Integer mediaType) {
        // userId selects whose shares are listed, while the token still identifies the caller.
        toSubscribe(api.getUserShares(token(), userId, page, mediaType), s);
    }

    public void consumeCoin(Subscriber<ApiResponse> s, Boolean force, RecognizerType type, Integer channelType, String title, Integer unitValue) {
        // force, type, channelType, title and unitValue go straight to the consumeCoin call with
        // no local checks on the amount.
        toSubscribe(api.consumeCoin(token(), force, type, channelType, title, unitValue), s);
    }

    /**
     * 调用方传的是歌曲的 sourceId，即接口的 callbackId
     */
    public void collectSong(Subscriber<ApiResponse> s, Long sourceId, Integer songIndex, Boolean collect) {
        toSubscribe(api.collectSong(token(), sourceId, songIndex, collect), s);
    }

    public void reSubmitTask(Subscriber<ApiResponse> s, Long callbackId) {
        // Maps to the api's reSubmit call using the Long callbackId.
        toSubscribe(api.reSubmit(token(), callbackId), s);
    }

    public void shareSong(Subscriber<ApiResponse> s, Long id, Boolean share) {
        toSubscribe(api.shareSong(token(), id, share), s);
    }

    public void checkCompletedTasks(Subscriber<DataResponse<SunoTips>> s) {
        // Takes no arguments beyond the token.
        toSubscribe(api.checkCompletedTasks(token()), s);
    }

    public void incrementPlayCount(Subscriber<ApiResponse> s, Long sourceId, Integer songIndex) {
        // The play, reward and download counters all identify a song by sourceId plus songIndex;
        // the reward call also carries the coin amount.
        toSubscribe(api.incrementPlayCount(token(), sourceId, songIndex), s);
    }

    public void incrementRewardCount(Subscriber<ApiResponse> s, Long sourceId, Integer songIndex, Integer coin) {
        toSubscribe(api.incrementRewardCount(token(), sourceId, songIndex, coin), s);
    }

    public void incrementDownloadCount(Subscriber<ApiResponse> s, Long sourceId, Integer songIndex) {
        toSubscribe(api.incrementDownloadCount(token(), sourceId, songIndex), s);
    }

    public void querySongInfo(Subscriber<DataResponse<SonoAiSongInfo>> s, Long sourceId, Integer songIndex) {
        toSubscribe(api.querySongInfo(token(), sourceId, songIndex), s);
    }

    public void lyrics(Subscriber<DataResponse<String>> s, String json, boolean force) {
        // This and the similar calls below send the request JSON as a body and pass the force flag
        // through alongside it.
        toSubscribe(api.lyrics(token(), body(json), force), s);
    }

    public void generate(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.generate(token(), body(json), force), s);
    }

    public void generateInstrumental(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.generateInstrumental(token(), body(json), force), s);
    }

    public void generatePersona(Subscriber<ApiResponse> s, String json, boolean force) {
        toSubscribe(api.generatePersona(token(), body(json), force), s);
    }

    public void optimizePrompt(Subscriber<DataResponse<SonoAiOptimizedPrompt>> s, String prompt, String type) {
        // Sent as plain parameters rather than a JSON body, with the result arriving as
        // SonoAiOptimizedPrompt.
        toSubscribe(api.optimizePrompt(token(), prompt, type), s);
    }

    public void replaceSection(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.replaceSection(token(), body(json), force), s);
    }

    public void uploadCover(Subscriber<DataResponse<String>> s, String json, boolean force) {
        // Cover and extend follow the same JSON-body-plus-force pattern as the generation calls.
        toSubscribe(api.uploadCover(token(), body(json), force), s);
    }

    public void uploadExtend(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.uploadExtend(token(), body(json), force), s);
    }

    public void vocalRemoval(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.vocalRemoval(token(), body(json), force), s);
    }

    public void vocalInstrumental(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.vocalInstrumental(token(), body(json), force), s);
    }

    public void personaList(Subscriber<QueryResponse<SonoAiPersona>> s, int page) {
        toSubscribe(api.personaList(token(), page), s);
    }

    public void deletePersona(Subscriber<ApiResponse> s, Long id) {
        toSubscribe(api.deletePersona(token(), id), s);
    }

    /**
     * 音乐任务传 Long，分离任务传 int，故取 long
     */
    public void deleteTask(Subscriber<ApiResponse> s, long id, int type) {
        toSubscribe(api.deleteTask(token(), id, type), s);
    }

    public void queryTaskList(Subscriber<QueryResponse<SonoAiCallback>> s, RecognizerType type, int page, boolean musicTask, String keyword, Integer source, Integer mediaType) {
        // type, musicTask, keyword, source and mediaType all narrow the paged task list and are
        // passed through unchanged.
        toSubscribe(api.queryTaskList(token(), type, page, musicTask, keyword, source, mediaType), s);
    }

    public void generalMp4(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.generalMp4(token(), body(json), force), s);
    }

    public void listSeedAudioSpeakers(Subscriber<QueryResponse<SeedAudioSpeaker>> s, int page, String keyword) {
        // The public name differs from the api's getAudioSpeakers; the result is a paged
        // SeedAudioSpeaker list.
        toSubscribe(api.getAudioSpeakers(token(), page, keyword), s);
    }

    public void getAudioTemplates(Subscriber<DataResponse<List<SeedAudioTemplate>>> s) {
        // Unlike the paged lists, this returns a plain List inside a DataResponse.
        toSubscribe(api.getAudioTemplates(token()), s);
    }

    public void generateAudio(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.generateAudio(token(), body(json), force), s);
    }

    public void shareSong2DMLife(Subscriber<ApiResponse> s, Long id) {
        // Shares by id alone, with no flag, unlike shareSong.
        toSubscribe(api.shareSong2DMLife(token(), id), s);
    }

    /**
     * 调用方的参数顺序是 addOpt2 在 duration、fileSize 之前，接口把 addOpt2 放在最后
     */
    public void createSeparationTask(Subscriber<DataResponse<SeparationTask>> s, String fileUrl, String fileName, Integer typeId, Integer outputFormat, String addOpt2, Integer duration, Long fileSize) {
        toSubscribe(api.createSeparationTask(token(), fileUrl, fileName, typeId, outputFormat, duration, fileSize, addOpt2), s);
    }

    public void getSeparationTypeList(Subscriber<QueryResponse<SeparationType>> s, Integer type) {
        // type selects which separation types are listed.
        toSubscribe(api.getSeparationTypeList(token(), type), s);
    }

    public void getMySeparationTasks(Subscriber<QueryResponse<SeparationTask>> s, int page, String keyword) {
        toSubscribe(api.getMySeparationTasks(token(), page, keyword), s);
    }

    public void getMusicSquare(Subscriber<QueryResponse<SonoAiSongInfo>> s, Integer page, String keyword, String style, String order, Integer contentType, Integer type, Boolean me, Integer mediaType) {
        // All eight filters go through as given, so null Integer, String or Boolean values reach
        // the api call unchanged.
        toSubscribe(api.getMusicSquare(token(), page, keyword, style, order, contentType, type, me, mediaType), s);
    }

    public void reSeparationSubmitTask(Subscriber<ApiResponse> s, Integer taskId) {
        // Resubmits a separation task by its Integer taskId, distinct from reSubmitTask's Long
        // callbackId.
        toSubscribe(api.reSeparationSubmit(token(), taskId), s);
    }

    public void addInstrumental(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.addInstrumental(token(), body(json), force), s);
    }

    public void addVocals(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.addVocals(token(), body(json), force), s);
    }

    public void generateSounds(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.generateSounds(token(), body(json), force), s);
    }

    public void generateStylePrompts(Subscriber<DataResponse<List<SonoAiStylePrompt>>> s, String prompt, Boolean style) {
        // style travels as a Boolean next to the prompt text, and the result is a list of style
        // prompts.
        toSubscribe(api.generateStylePrompts(token(), prompt, style), s);
    }

    public void cnSubmitMusic(Subscriber<DataResponse<String>> s, String json, boolean force, RecognizerType recognizerType) {
        // Forwards recognizerType together with the JSON body and the force flag.
        toSubscribe(api.cnSubmitMusic(token(), body(json), force, recognizerType), s);
    }

    public void cnCreateAudioUpload(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.cnCreateAudioUpload(token(), body(json), force), s);
    }

    public void cnSubmitAudioUpload(Subscriber<DataResponse<String>> s, String json, boolean force) {
        toSubscribe(api.cnSubmitAudioUpload(token(), body(json), force), s);
    }

    public void cnFetchTask(Subscriber<DataResponse<String>> s, String taskId) {
        // Unlike the other calls here, the api method takes taskId first and the token second.
        toSubscribe(api.cnFetchTask(taskId, token()), s);
    }

    /**
     * 登录前还没有 token，用点明账号的 id 和 lastToken 换取用户
     */
    public void queryMyDmlifeBalance(Subscriber<DataResponse<User>> s, int cloudId, String cloudToken) {
        // The app's own token() is still sent first, alongside cloudId and cloudToken.
        toSubscribe(api.queryMyDmlifeBalance(token(), cloudId, cloudToken), s);
    }

    public void refreshUser(Subscriber<DataResponse<User>> s) {
        // Fetches the user record through the api's queryUserSimple call.
        toSubscribe(api.queryUserSimple(token()), s);
    }

    public void queryBillingPrice(Subscriber<DataResponse<SonoAiPriceResp>> s) {
        toSubscribe(api.queryBillingPrice(token()), s);
    }

    public void queryBillingPriceByType(Subscriber<DataResponse<SonoAiPrice>> s, RecognizerType type, Integer channelType) {
        // Price for one recognizer type and channel, as opposed to the whole table from
        // queryBillingPrice.
        toSubscribe(api.queryBillingPriceByType(token(), type, channelType), s);
    }

    public void queryBillingRecordList(Subscriber<QueryResponse<RecognizeDeductRecord>> s, int page) {
        // Billing records are paged by page number only.
        toSubscribe(api.queryBillingRecordList(token(), page), s);
    }

    public void queryBillingRule(Subscriber<DataResponse<String>> s) {
        toSubscribe(api.queryBillingRule(token()), s);
    }

    public void listDramaProjects(Subscriber<QueryResponse<BroadcastDramaProject>> s, int page) {
        toSubscribe(api.listDramaProjects(token(), page), s);
    }

    public void getDramaProject(Subscriber<DataResponse<BroadcastDramaProject>> s, int id) {
        toSubscribe(api.getDramaProject(token(), id), s);
    }

    /**
     * 新项目 id 为 0，此时不传 id
     */
    public void saveDramaProject(Subscriber<DataResponse<BroadcastDramaProject>> s, BroadcastDramaProject p) {
        // Any id below 1, not only 0, is sent as null. Every other field is read from p and passed
        // in the api's parameter order, and the result is the saved project.
        toSubscribe(api.saveDramaProject(token(), p.getId() > 0 ? p.getId() : null, p.getTitle(), p.getGenre(), p.getLanguage(),
                p.getDramaStyle(), p.getWorldView(), p.getSourceText(), p.getCharactersJson(), p.getConfigJson(), p.getResultJson()), s);
    }

    public void deleteDramaProject(Subscriber<ApiResponse> s, int id) {
        toSubscribe(api.deleteDramaProject(token(), id), s);
    }

    public void compileDramaProject(Subscriber<DataResponse<BroadcastDramaProject.CompileResult>> s, BroadcastDramaProject p) {
        // Only id, sourceText, charactersJson and configJson are sent for compiling; title, genre
        // and the other fields are not included.
        toSubscribe(api.compileDramaProject(token(), p.getId(), p.getSourceText(), p.getCharactersJson(), p.getConfigJson()), s);
    }

    public void listDramaChats(Subscriber<QueryResponse<BroadcastDramaChatConversation>> s, int page) {
        // Chats and scene favourites are paged lists fetched by page number.
        toSubscribe(api.listDramaChats(token(), page), s);
    }

    public void getDramaChat(Subscriber<DataResponse<BroadcastDramaChatConversation>> s, int id) {
        toSubscribe(api.getDramaChat(token(), id), s);
    }

    public void deleteDramaChat(Subscriber<ApiResponse> s, int id) {
        toSubscribe(api.deleteDramaChat(token(), id), s);
    }

    public void listDramaSceneFavorites(Subscriber<QueryResponse<BroadcastDramaSceneFavorite>> s, int page) {
        toSubscribe(api.listDramaSceneFavorites(token(), page), s);
    }

    public void addDramaSceneFavorite(Subscriber<DataResponse<BroadcastDramaSceneFavorite>> s, String sceneType, String content) {
        // sceneType and content go as separate parameters, not as a JSON body.
        toSubscribe(api.addDramaSceneFavorite(token(), sceneType, content), s);
    }

    public void deleteDramaSceneFavorite(Subscriber<ApiResponse> s, int id) {
        toSubscribe(api.deleteDramaSceneFavorite(token(), id), s);
    }

    public void listUploadedAudio(Subscriber<QueryResponse<UserUploadedAudio>> s, UploadedAudioType type, int page) {
        toSubscribe(api.listUploadedAudio(token(), type, page), s);
    }

    public void saveUploadedAudio(Subscriber<ApiResponse> s, UploadedAudioType type, String title, String url, String taskId, String clipId, int duration, long size, Boolean force) {
        // Records an uploaded file's url, taskId, clipId, duration and size under the given type,
        // passing force through.
        toSubscribe(api.saveUploadedAudio(token(), type, title, url, taskId, clipId, duration, size, force), s);
    }

    public void deleteUploadedAudio(Subscriber<ApiResponse> s, int id) {
        // Deletes by the int id of the uploaded-audio record.
        toSubscribe(api.deleteUploadedAudio(token(), id), s);
    }
}
