/*
 * Opens the multitrack editor for the project named in the launch intent and ties
 * HAEAudioManager's work to this activity: it is initialized in onCreate and saved, then released,
 * in onDestroy.
 */
package com.elvator.dmaudioeditor.module.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvator.dmaudioeditor.base.BaseActivity;
import com.elvator.dmaudioeditor.module.project.impl.HAEAudioManager;
import com.elvator.dmaudioeditor.module.project.ui.fragment.ProjectEditorHomeFragment;
import com.elvator.dmaudioeditor.utils.FileManager;

import java.io.File;

/**
 * 多轨工程编辑：打开（已有 project.json 时继续编辑）或新建工程，离开时保存并释放
 */
public class AudioEditorActivity extends BaseActivity {
    private static final String EXTRA_PROJECT_NAME = "projectName";

    public static void startActivity(Context context, String projectName) {
        Intent intent = new Intent(context, AudioEditorActivity.class);
        intent.putExtra(EXTRA_PROJECT_NAME, projectName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The project name is both the title text and the folder name under the create-project
        // directory.
        String projectName = getIntent().getStringExtra(EXTRA_PROJECT_NAME);
        mEnterString = projectName;
        super.onCreate(savedInstanceState);
        // Edit mode depends on whether <createProjectDir>/<name>/project.json exists as a file; a
        // new name with no such folder starts a new project.
        boolean isEdit = new File(FileManager.getCreateProjectDir() + File.separator + projectName, "project.json").isFile();
        HAEAudioManager.getInstance().initialize(projectName, this, isEdit);
        enter(new ProjectEditorHomeFragment(this));
    }

    @Override
    protected void onDestroy() {
        // Saved before release so the project is written while the manager still holds it.
        HAEAudioManager.getInstance().saveProject();
        HAEAudioManager.getInstance().release();
        super.onDestroy();
    }
}
