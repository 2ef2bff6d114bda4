/*
 * Sends one chat request as a form POST and reads the reply as a server-sent event stream, turning
 * each event into a Listener call. Each chat call first cancels the previous stream and tags the
 * new one with a fresh session object. Callbacks from a connection whose tag no longer matches are
 * dropped, so only the latest request reaches its listener. Within one connection an ended flag
 * lets at most one of onFinish or onError fire, whether the end comes from a done or error event,
 * a close, or a failure.
 */
package com.elvator.dmaudioeditor.module.aiaudio.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.dmaudioeditor.AEApplication;
import com.elvator.dmaudioeditor.bean.BroadcastDramaChatConversation;
import com.elvator.dmaudioeditor.request.HttpMethods;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

/**
 * 聊天生成的流式接口（服务器推送事件 SSE）。
 * 事件：conversation {id}、delta {content}、done {整个会话}、error {message}；
 * 服务器拒绝时（未登录、点币不足等）回普通的 JSON {code, result}。
 * 回调都在后台线程，调用方自行切回主线程。
 */
public class BroadcastDramaChatSseClient {
    public static final String DRAMA_CHAT_STREAM_URL = "sono_music/drama/chat/stream";

    /**
     * The 120 s read timeout bounds the silence between bytes on the stream, so a reply that
     * pauses longer than that ends in onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build();
    /**
     * Both fields are volatile because chat and cancel can run on another thread than the okhttp
     * callbacks that read session.
     */
    private volatile EventSource eventSource;
    /**
     * 当前这次提问；取消或重新提问后，旧连接的回调都被丢弃
     */
    private volatile Object session;

    public interface Listener {
        void onConversation(int id);

        void onDelta(String text);

        void onFinish(BroadcastDramaChatConversation conversation);

        void onError(String msg);
    }

    public void chat(Integer conversationId, String sceneType, String storyText, String idea,
                     Integer editMessageIndex, Listener listener) {
        // Ending any earlier stream first means one client runs at most one chat stream at a time.
        cancel();
        // Null text fields are sent as empty strings, and the token is taken from the current user
        // and sent as its String.valueOf form.
        FormBody.Builder form = new FormBody.Builder()
                .add("token", String.valueOf(AEApplication.getInstance().getUser_2().getLastToken()))
                .add("sceneType", sceneType == null ? "" : sceneType)
                .add("storyText", storyText == null ? "" : storyText)
                .add("idea", idea == null ? "" : idea);
        // Optional fields are left out entirely when null, so a first question carries no
        // conversationId.
        if (conversationId != null) {
            form.add("conversationId", String.valueOf(conversationId));
        }
        if (editMessageIndex != null) {
            form.add("editMessageIndex", String.valueOf(editMessageIndex));
        }
        Request request = new Request.Builder()
                .url(HttpMethods.SERVER + "/" + DRAMA_CHAT_STREAM_URL)
                .header("Accept", "text/event-stream")
                .post(form.build())
                .build();
        // A new object per call is the session tag; it is compared by reference, so each call is
        // distinct even with identical arguments.
        final Object current = new Object();
        session = current;
        eventSource = EventSources.createFactory(client).newEventSource(request, new EventSourceListener() {
            // Per-connection flag, touched only from this listener's callbacks.
            private boolean ended;

            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                // 已取消的连接不再回调
                if (current != session || ended) {
                    return;
                }
                // Every event's data is parsed as a JSON object; event types other than the four
                // below are ignored.
                JSONObject object = JSON.parseObject(data);
                if ("conversation".equals(type)) {
                    listener.onConversation(object.getIntValue("id"));
                } else if ("delta".equals(type)) {
                    listener.onDelta(object.getString("content"));
                } else if ("done".equals(type)) {
                    // ended is set before the listener call, so a later close or failure on this
                    // connection stays silent.
                    ended = true;
                    listener.onFinish(JSON.toJavaObject(object, BroadcastDramaChatConversation.class));
                } else if ("error".equals(type)) {
                    ended = true;
                    listener.onError(object.getString("message"));
                }
            }

            @Override
            public void onClosed(EventSource source) {
                // A close with no prior done or error means the stream stopped early, and it is
                // reported as an error.
                if (current == session && !ended) {
                    ended = true;
                    listener.onError("连接已断开");
                }
            }

            @Override
            public void onFailure(EventSource source, Throwable t, Response response) {
                if (current != session || ended) {
                    return;
                }
                ended = true;
                listener.onError(failureMessage(response));
            }
        });
    }

    /**
     * 服务器拒绝时的 JSON 里取 result；读不到就是网络错误
     */
    private static String failureMessage(Response response) {
        try {
            if (response != null && response.body() != null) {
                // The response body is read here; if it does not parse or has no result field, the
                // generic message below is returned.
                JSONObject object = JSON.parseObject(response.body().string());
                if (object != null && object.getString("result") != null) {
                    return object.getString("result");
                }
            }
        } catch (Exception ignored) {
        }
        return "网络连接失败";
    }

    /**
     * session is cleared before the source is cancelled, so any callback that still arrives from
     * that connection sees a mismatched tag and returns.
     */
    public void cancel() {
        EventSource source = eventSource;
        eventSource = null;
        session = null;
        if (source != null) {
            source.cancel();
        }
    }
}
