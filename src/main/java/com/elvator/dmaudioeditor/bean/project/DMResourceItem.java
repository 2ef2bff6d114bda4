/*
 * Describes one audio resource of a project by file name, source id, original and decoded MD5, and
 * suffix. Its path is looked up through the project model's resource file manager, and as a list
 * item it both shows and speaks its file name.
 */
package com.elvator.dmaudioeditor.bean.project;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.module.project.model.AudioProjectModel;

import lombok.Data;

public @Data
class DMResourceItem extends ListItem {

    // 魔音制作音频文件名
    public String fileName;
    // 素材来源id， 如果是在线素材是素材唯一标识， 如有本地重复添加，可能重复
    public String sourceUUID;
    // 源文件MD5
    public String originFileMd5;
    // 解码后文件md5
    public String sourceFileMd5;

    public String sourceSuffix;

    public DMResourceItem(){}
    /**
     * With no decoded MD5 given, the original MD5 is reused for it: ("a", "id", "x") gives
     * sourceFileMd5 "x" and suffix ".mp3".
     */
    public DMResourceItem(String fileName, String sourceUUID, String originFileMd5){
        this(fileName, sourceUUID, originFileMd5, originFileMd5, ".mp3");
    }

    public DMResourceItem(String fileName, String sourceUUID, String originFileMd5, String sourceFileMd5){
        this(fileName, sourceUUID, originFileMd5, sourceFileMd5, ".mp3");
    }

    /**
     * Only this constructor lets the caller choose the suffix; the others chain here with ".mp3".
     */
    public DMResourceItem(String fileName, String sourceUUID, String originFileMd5, String sourceFileMd5, String sourceSuffix){
        this.fileName = fileName;
        this.sourceUUID = sourceUUID;
        this.originFileMd5 = originFileMd5;
        this.sourceFileMd5 = sourceFileMd5;
        this.sourceSuffix = sourceSuffix;
    }

    public String getResourcePath(AudioProjectModel model) {
        return model.resourceFileManager.getAudioResource(this);
    }

    @Override
    protected String getItem() {
        return fileName;
    }

    @Override
    protected String getSpeakString() {
        return getItem();
    }
}
