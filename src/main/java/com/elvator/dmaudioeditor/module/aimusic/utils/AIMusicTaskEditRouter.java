/*
 * Reopens a stored AI-music task in its editing screen. enterEdit checks two things first:
 * supportsEdit must accept the recognizer type, and the request body must parse as JSON. It then
 * builds the matching fragment with createFragment, has that fragment refill its own inputs from
 * the body, and pushes it onto the activity. supportsEdit and createFragment list the same
 * fourteen types, so a type added to one must be added to the other. Every fragment createFragment
 * returns is cast to AIMusicTaskEditable.
 */
package com.elvator.dmaudioeditor.module.aimusic.utils;

import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.enums.RecognizerType;
import com.elvator.dmaudioeditor.module.aiaudio.ui.generate.GenerateAudioFragment;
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
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

public final class AIMusicTaskEditRouter {

    /**
     * Static-only router; the private constructor blocks instantiation.
     */
    private AIMusicTaskEditRouter() {
    }

    /**
     * A null type returns false before the switch, because switching on a null enum would throw a
     * NullPointerException.
     */
    public static boolean supportsEdit(RecognizerType type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case SONO_AI_GENERATE:
            case SONO_AI_GENERATE_INSTRUMENTAL:
            case SONO_AI_UPLOAD_COVER:
            case SONO_AI_COPYRIGHT_UPLOAD_COVER:
            case SONO_AI_UPLOAD_EXTEND:
            case SONO_AI_ADD_INSTRUMENTAL:
            case SONO_AI_ADD_VOCALS:
            case SONO_AI_REPLACE_SECTION:
            case SONO_AI_LYRICS:
            case SONO_AI_MP4:
            case SONO_AI_VOCAL_REMOVAL:
            case SONO_AI_VOCAL_INSTRUMENTAL:
            case SONO_AI_GENERATE_SOUND:
            case SEED_AUDIO_GENERATE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only once the fragment has been entered. Both failure paths announce the same
     * unsupported-task message and return false.
     */
    public static boolean enterEdit(CommonListActivity activity, RecognizerType type, String requestBodyString) {
        // The parsed object is discarded here. The call only confirms that the body is non-empty
        // and valid JSON, and the fragment parses the raw string again itself.
        if (!supportsEdit(type) || AIMusicTaskRequestParser.parse(requestBodyString) == null) {
            Fusion.syncForceTTS("当前任务类型暂不支持再次编辑");
            return false;
        }
        BaseFragment fragment = createFragment(activity, type);
        if (fragment == null) {
            Fusion.syncForceTTS("当前任务类型暂不支持再次编辑");
            return false;
        }
        ((AIMusicTaskEditable) fragment).restoreFromRequestBody(requestBodyString);
        activity.enter(fragment);
        return true;
    }

    /**
     * Maps each editable type to a freshly built fragment. The two music-generation types share
     * GenerateMusicFragment and differ only in the boolean argument, which is true for
     * SONO_AI_GENERATE_INSTRUMENTAL.
     */
    private static BaseFragment createFragment(CommonListActivity activity, RecognizerType type) {
        switch (type) {
            case SONO_AI_GENERATE:
                return new GenerateMusicFragment(activity, false);
            case SONO_AI_GENERATE_INSTRUMENTAL:
                return new GenerateMusicFragment(activity, true);
            case SONO_AI_UPLOAD_COVER:
                return new RewriteFragment(activity);
            case SONO_AI_COPYRIGHT_UPLOAD_COVER:
                return new RewriteCopyrightFragment(activity);
            case SONO_AI_UPLOAD_EXTEND:
                return new UploadExtendFragment(activity);
            case SONO_AI_ADD_INSTRUMENTAL:
                return new AddInstrumentalFragment(activity);
            case SONO_AI_ADD_VOCALS:
                return new AddVocalsFragment(activity);
            case SONO_AI_REPLACE_SECTION:
                return new ReplaceSegmentFragment(activity);
            case SONO_AI_LYRICS:
                return new GenerateLyricsFragment(activity, false);
            case SONO_AI_MP4:
                return new GenerateMp4Fragment(activity);
            case SONO_AI_VOCAL_REMOVAL:
                return new VocalSeparationFragment(activity);
            case SONO_AI_VOCAL_INSTRUMENTAL:
                return new FullTrackSeparationFragment(activity);
            case SONO_AI_GENERATE_SOUND:
                return new GenerateSoundEffectFragment(activity);
            case SEED_AUDIO_GENERATE:
                return new GenerateAudioFragment(activity);
            // Unreachable for types that supportsEdit accepts, but enterEdit still treats null as
            // unsupported.
            default:
                return null;
        }
    }
}
