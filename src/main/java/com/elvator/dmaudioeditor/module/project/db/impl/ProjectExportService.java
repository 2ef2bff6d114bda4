/*
 * Wraps the export-record DAO in RxJava 2 pipelines that run database work on the io scheduler and
 * deliver results on the Android main thread. Callbacks use the RxJava 1 Action0 and Action1
 * types: queries pass lists or single records to Action1, and failures go to Action0 or are
 * swallowed. Insert and update first derive the path, the bare name and the extension from a File.
 * updateExport runs queryById first and updates inside its callback, so its own callback fires
 * only after both steps succeed. Every method returns void, so callers get no subscription to
 * cancel.
 */
package com.elvator.dmaudioeditor.module.project.db.impl;

import android.util.Log;

import com.elvator.dmaudioeditor.module.project.db.ProjectDbHandler;
import com.elvator.dmaudioeditor.module.project.db.entity.ProjectExportInfo;
import com.elvator.dmaudioeditor.module.project.enumrate.ProjectExportType;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

public class ProjectExportService {


    /**
     * The type is a ProjectExportType ordinal. The throwable is discarded, so error learns only
     * that something failed.
     */
    public static void queryByType(int type, Action1<List<ProjectExportInfo>> query2Fill, Action0 error) {
        ProjectDbHandler.getInstance().projectExportDao().queryByType(type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(
                query2Fill::call,
                throwable -> error.call()
            );
    }

    /**
     * 按请求码选择查询：1 导出，2 录制，3 AI音乐，4 AI音源分离，其余查询全部修改记录
     */
    public static void queryAllModifyOrCreate(int requestCode, Action1<List<ProjectExportInfo>> query2Fill, Action0 error) {
         Flowable<List<ProjectExportInfo>> exportList;
        // Maps request codes to ordinals: 1 gives EXPORT (0), 2 gives RECORD (1), 3 gives AI_MUSIC
        // (20) and 4 gives AI_SEPARATION (21). Any other code, such as 0 or 5, takes default and
        // lists all records.
        switch (requestCode){
           //声音录制
            case 2:
                exportList = ProjectDbHandler.getInstance().projectExportDao().queryByType(ProjectExportType.RECORD.ordinal());
                break;
            case 1:
                exportList = ProjectDbHandler.getInstance().projectExportDao().queryByType(ProjectExportType.EXPORT.ordinal());
                break;
                // The default sits in the middle, but every case breaks, so its position does not
                // change which branch runs.
                default:
                exportList = ProjectDbHandler.getInstance().projectExportDao().queryAllModify();
                break;
            case 4:
                exportList = ProjectDbHandler.getInstance().projectExportDao().queryByType(ProjectExportType.AI_SEPARATION.ordinal());
                break;
            case 3:
                exportList = ProjectDbHandler.getInstance().projectExportDao().queryByType(ProjectExportType.AI_MUSIC.ordinal());
                break;
        }

        exportList.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(
                query2Fill::call,
                throwable -> error.call()
            );
    }

    public static void deleteByInfo(ProjectExportInfo projectExportInfo) {

        // Passes no callbacks, so success is silent and an error goes to RxJava's global error
        // handler.
        ProjectDbHandler.getInstance().projectExportDao().delete(projectExportInfo)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe();
    }

    /**
     * Errors are swallowed, so action1 simply never runs when the lookup fails.
     */
    public static void queryById(int id, Action1<ProjectExportInfo> action1) {
        ProjectDbHandler.getInstance().projectExportDao().queryById(id)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                action1::call,
                throwable -> {}
            );
    }

    /**
     * 根据 文件路径和文件类型  查询导出文件。查询不到或出错时执行 notExits
     *
     * @param filePath 文件路径
     * @param type     文件类型
     * @param query2Fill    查询到时执行该方法
     */
    public static void queryByFilePathAndType(String filePath, int type, Action1<ProjectExportInfo> query2Fill, Action0 notExits) {
        ProjectDbHandler.getInstance().projectExportDao().queryByFilePathAndType(filePath, type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(info -> {
                    // Both callbacks are optional: passing null for either one skips that outcome.
                    if (info != null) {
                        if(query2Fill != null) query2Fill.call(info);

                    } else {
                        if(notExits != null) notExits.call();
                    }
                },
                throwable -> {
                    // 发生异常时按不存在处理
                    Log.w("ProjectExportService", "查询文件路径失败: " + throwable.getMessage());
                    // Errors take the same path as a missing row, so apart from the log line the
                    // caller cannot tell them apart.
                    if(notExits != null) notExits.call();
                }
            );
    }

    /**
     * 插入导出文件。
     *
     * @param type  文件类型
     * @param file  文件
     * @param insertSucceedAction1  插入成功后接着执行该方法
     */
    public static void insertExport(ProjectExportType type, File file, Action1<ProjectExportInfo> insertSucceedAction1) {

        ProjectExportInfo projectExportInfo = new ProjectExportInfo();
        String filePath = file.getAbsolutePath();
        String fileName = file.getName();
        String format = "mp3";
        // The first indexOf only checks that a dot exists, and lastIndexOf then does the split.
        // For example, "song.remix.wav" gives format "wav" and name "song.remix". "take1" has no
        // dot, so format stays mp3 and the name is the whole file name. "a." gives an empty
        // format.
        int index = fileName.indexOf('.');
        if (index != -1) {
            index = fileName.lastIndexOf('.');
            format = fileName.substring(index + 1);
            fileName = fileName.substring(0, index);
        }
        projectExportInfo.setFormat(format);
        projectExportInfo.setName(fileName);
        projectExportInfo.setFilePath(filePath);
        // Stored as an ordinal, so the row's type depends on the constant order in
        // ProjectExportType.
        projectExportInfo.setType(type.ordinal());
        // Records the moment of insertion, not the file's own modification time.
        projectExportInfo.setLastModifyTime(System.currentTimeMillis());
        // Only a success handler is passed. Insert errors reach RxJava's global handler, and the
        // callback is not called.
        ProjectDbHandler.getInstance().projectExportDao().insert(projectExportInfo)
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(() -> {
                    if (insertSucceedAction1 != null) {
                        insertSucceedAction1.call(projectExportInfo);
                    }
                }
            );
    }

    /**
     * 更新导出文件
     *
     * @param id    导出文件id
     * @param type  文件类型
     * @param file  文件
     * @param updateSucceedAction1  更新成功后接着执行该方法
     */
    public static void updateExport(int id, ProjectExportType type, File file, Action1<ProjectExportInfo> updateSucceedAction1) {
        // Loads the stored row so that its id and type are kept, and replaces only the path, name,
        // format and modify time. If the lookup fails, queryById drops the error and no update
        // happens.
        ProjectExportService.queryById(id, info -> {
                String filePath = file.getAbsolutePath();
                String fileName = file.getName();
                String format = "mp3";
                // Uses the same extension split as insertExport: the last dot wins, and mp3 is the
                // default.
                int index = fileName.indexOf('.');
                if (index != -1) {
                    index = fileName.lastIndexOf('.');
                    format = fileName.substring(index + 1);
                    fileName = fileName.substring(0, index);
                }
                info.setLastModifyTime(System.currentTimeMillis());
                info.setFilePath(filePath);
                info.setFormat(format);
                info.setName(fileName);
                ProjectDbHandler.getInstance().projectExportDao().update(info)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                            if (updateSucceedAction1 != null) {
                                updateSucceedAction1.call(info);
                            }
                        }
                    );
            }

        );


    }
}
