/*
 * Ties a named project to its directory under the create-project folder. The constructor creates
 * that directory, points at its project.json and hands the directory to a ResourceFileManager.
 * readProjectData parses that JSON back into DMProjectData. saveProjectData builds the same shape
 * from the editor's project, the lanes and HAEAudioManager's playback state, then writes it.
 */
package com.elvator.dmaudioeditor.module.project.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.dmaudioeditor.bean.AEAudioLane;
import com.elvator.dmaudioeditor.bean.project.DMProjectData;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.impl.ResourceFileManager;
import com.elvator.dmaudioeditor.utils.FileManager;
import com.huawei.hms.audioeditor.sdk.store.file.bean.project.HAEDataProject;

import java.io.File;
import java.util.List;

/**
 * 工程模型：工程目录为 我创建的/工程名，project.json 保存工程内容，资源文件由 ResourceFileManager 管理
 */
public class AudioProjectModel {
    private static final String PROJECT_JSON = "project.json";

    public String projectName;
    public ResourceFileManager resourceFileManager;
    private final String projectJsonPath;

    public AudioProjectModel(String projectName, boolean isEdit) {
        this.projectName = projectName;
        String root = FileManager.getCreateProjectDir() + File.separator + projectName;
        // Created up front so the later project.json write has a directory to land in.
        FileManager.mkdirs(root);
        projectJsonPath = root + File.separator + PROJECT_JSON;
        resourceFileManager = new ResourceFileManager(root);
    }

    /**
     * 读取 project.json，没有保存过时返回 null
     */
    public DMProjectData readProjectData() {
        String json = FileManager.readJsonFile(projectJsonPath);
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, DMProjectData.class);
    }

    /**
     * 保存工程内容、轨道分组，以及 HAEAudioManager 的 lastIndex 和记忆播放位置
     */
    public boolean saveProjectData(HAEDataProject haeDataProject, List<AEAudioLane> aeAudioLanes) {
        // Serializing and re-parsing copies each field whose JSON name matches into a
        // DMProjectData. Lanes, lastIndex and lockPlayTime are set after this conversion, so the
        // conversion cannot overwrite them.
        DMProjectData data = JSON.parseObject(JSON.toJSONString(haeDataProject), DMProjectData.class);
        data.setAeAudioLanes(aeAudioLanes);
        data.setLastIndex(HAEAudioManager.getInstance().getLastIndex());
        data.setLockPlayTime(HAEAudioManager.getInstance().getLockPlayTime());
        return FileManager.writeJsonFile(JSON.toJSONString(data), projectJsonPath);
    }
}
