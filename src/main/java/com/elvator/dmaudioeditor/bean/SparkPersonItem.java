package com.elvator.dmaudioeditor.bean;

import com.elvator.dmaudioeditor.enums.XfAiPerson;
import com.elvator.dmaudioeditor.utils.SparkAudioPlayerManager;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class SparkPersonItem extends BaseListItem {

    public SparkPersonItem() {
    }

    public SparkPersonItem(String name, String descrip, XfAiPerson person) {
        // Every item built with a person has sample playback switched on.
        super(name, descrip, person);
        setWithPlay(true);
    }

    /**
     * 播放星火大模型的AI人物音频
     * Play AI person audio from spark model
     *
     * @param person AI人物枚举
     */
    private void playPersonAudio(XfAiPerson person) {
        // A null person plays nothing. This covers items whose entity was never set.
        if (person == null) {
            return;
        }
        
        // 构建音频文件名 / Build audio file name
        String audioFileName = person.name() + ".wav";
        
        // 构建assets路径 / Build assets path
        String assetsPath = "spark/" + audioFileName;
        
        // 使用SparkAudioPlayerManager播放 / Use SparkAudioPlayerManager to play
        SparkAudioPlayerManager.getInstance().playAssetAudioWithDebounce(assetsPath, person.name());
    }

    @Override
    protected String getSpeakString() {
        String speakString = super.getSpeakString();

        // 朗读时同时播放人物试听音频 / Play the person's sample audio when spoken
        XfAiPerson entity = (XfAiPerson) getEntity();
        // This runs on every spoken read. The person name is passed as the debounce key.
        playPersonAudio(entity);

        return speakString;
    }

}
