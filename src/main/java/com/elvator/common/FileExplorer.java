/*
 * Lets the user browse storage cards and their directories level by level and hands the chosen
 * file back to the caller through setResult. A single pick comes back as one absolute path under
 * "FilePathName". In multi-select mode it comes back as a JSON array of paths under
 * "FilePathNames". onCreate reads the intent extras and builds fileList, a stack of directories
 * with "/" at index 0 for the storage-card level, plus the matching Level objects;
 * firstLevelPrepare fills the card list and filesPrepare fills deeper levels from fileList.
 * levelClickListener pushes directories and returns files, onBackPressed pops them, and
 * multi-select state sits in static fields shared with the nested FileItem class.
 */
package com.elvator.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.elvator.common.gesture.TouchActionObserver;
import com.elvator.common.gesture.TouchEventInfoTracker;
import com.elvator.common2.DeviceUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileExplorer extends ListTouchFormActivity {
    /**
     * Values of the "InvokeType" extra, which pick the file kind that fileFilter lets through; a
     * missing extra reads as 0 and makes onCreate cancel.
     */
    public static final int INVOKE_TYPE_FOR_MUSIC = 1;           //音乐文件
    public static final int INVOKE_TYPE_FOR_BOOK = 2;            //书目文件
    public static final int INVOKE_TYPE_BY_SUFFIX = 3;           //按后缀查询文件
    public static final int INVOKE_TYPE_FOR_VCF = 4;             //VCF联系人备份文件
    
    /**
     * Directory stack indexed by level: index 0 is "/" for the storage-card list and each later
     * index is the directory shown one level deeper; filesPrepare reads entry mCurrentLevel - 1.
     */
    ArrayList<File> fileList = new ArrayList<File>();
    /**
     * Fills a directory level: it leaves multi-select mode, picks the directory for the current
     * level from fileList, and turns each filtered entry into a FileItem.
     */
    IdsPrepareInterface filesPrepare = new IdsPrepareInterface() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            isMultipleMode = false;
            countForReport = 0;
            File curDirectory = fileList.get(mCurrentLevel - 1);
            // A listing already made by the click handler is reused; onBackPressed nulls the cache
            // so returning to a parent lists that parent again instead of the child's entries.
            if (allFileLists == null) {
                allFileLists = curDirectory.listFiles(new fileFilter());
            }
            
            if (allFileLists != null && allFileLists.length > 0) {
                for (int i = 0; i < allFileLists.length; i++) {
                    File fcurrent = allFileLists[i];
                    mItemList.add(new FileItem(fcurrent));
                }
                // FileItem.compareTo puts directories before files and orders names by Chinese
                // collation; the list holds only FileItems here, so its cast cannot meet a
                // CmdListItem.
                Collections.sort(mItemList);
            }
        }
    };
    File[] allFileLists = null;
    /**
     * Handles a tap: command rows toggle select-all, directories open a new level, and files are
     * either toggled (multi-select) or returned to the caller.
     */
    AdapterView.OnItemClickListener levelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            ListItem item = mItemList.get(position);
            if(item instanceof CmdListItem){
                int rId = ((CmdListItem)item).cmdStrId;
                if(rId == R.string.select_all){
                    for(ListItem i : mItemList){
                        if(i instanceof FileItem){
                            FileItem tmpFile = (FileItem)i;
                            // Only plain files are marked, so directories stay unselected and
                            // countSelected counts files only.
                            if(tmpFile.mFile.isFile()){
                                tmpFile.selected = Boolean.valueOf(true);
                            }
                        }
                    }
                    countForReport = countSelected();
                    // Row 0 is the command row that swicthSelectMode inserts; swapping it keeps
                    // the opposite action available.
                    mItemList.set( 0, new CmdListItem(R.string.quit_select_all,getString(R.string.quit_select_all)));
                    SessionManager.getInstance().speakNowToEnd("已全部选中");
                }
                else if(rId == R.string.quit_select_all){
                    for(ListItem i : mItemList){
                        if(i instanceof FileItem){
                            FileItem tmpFile = (FileItem)i;
                            tmpFile.selected = Boolean.valueOf(false);
                        }
                    }
                    countForReport = 0;
                    mItemList.set(0 ,new CmdListItem(R.string.select_all ,getString(R.string.select_all)));
                    SessionManager.getInstance().speakNowToEnd("已取消全部选中");
                }
                mListAdapter.notifyDataSetChanged();
                return;
            }
            FileItem itemF = (FileItem)mItemList.get(position);
            if(itemF.mFile.isDirectory()){  // 如果点击文件夹
                // The listing is kept in allFileLists so the new level's filesPrepare shows it
                // without listing the directory again.
                allFileLists = itemF.mFile.listFiles(new fileFilter());

                if (allFileLists == null || allFileLists.length == 0) {   // 如果目录为空
                    SessionManager.getInstance().speakNowToEnd("此目录下没有文件");
                }
                else {
                    // If fileList already holds more entries than the current level number, the
                    // slot at mCurrentLevel - 1 is overwritten; otherwise the directory is
                    // appended.
                    if (fileList.size() > mCurrentLevel) {
                        fileList.set(mCurrentLevel - 1, itemF.mFile);
                    } else {
                        fileList.add(itemF.mFile);
                    }
                    SessionManager.getInstance().speakNowToEnd("进入");
                    Level l = new Level(null,levelClickListener,filesPrepare,filesPrepare);
                    if(invokeType == INVOKE_TYPE_FOR_BOOK){
                        l.setStrings(
                                "", 
                                getString(R.string.bookfilelist_w)
                                    + "，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。"
                                    + "选中并单击一个书目，进入书目阅读界面。");
                    }
                    else if(invokeType == INVOKE_TYPE_FOR_MUSIC){
                        l.setStrings(
                                "", 
                                getString(R.string.musicfilelist_w)
                                    + "，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。"
                                    + "选中单击一条音乐，进入音乐播放界面。");
                    }
                    else if(invokeType == INVOKE_TYPE_FOR_VCF){
                        l.setStrings(
                                "VCF文件查找界面", 
                                "VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
                    }
                    notifyNewLevelEnter(FileExplorer.this, l);
                    FileExplorer.this.postOnCreate();
                }
            }
            else{
                if(isMultipleMode){
                    itemF.setSelected();
                    mListAdapter.notifyDataSetChanged();
                }
                else{
                    // Single mode: the absolute path is returned under "FilePathName" and the
                    // activity closes.
                    Intent intent = new Intent();
                    intent.putExtra("FilePathName", itemF.mFile.getAbsolutePath());
                    FileExplorer.this.setResult(RESULT_OK, intent);
                    FileExplorer.this.finish();
                }
                
            }
        }
    };
    
    int invokeType;
    String mRequestedSuffix = null;
    /**
     * Drops hidden entries and "LOST.DIR", keeps every other directory so the user can walk down,
     * and keeps files only when they match the current invokeType.
     */
    class fileFilter implements FilenameFilter{
        @Override
        public boolean accept(File dir, String filename) {
            File f = new File(dir, filename);
            if(f.isHidden()){
                return false;
            }
            if("LOST.DIR".equals(filename)){
                return false;
            }
            if(f.isDirectory()){
                return true;
            }
            
            switch(invokeType){ 
            case INVOKE_TYPE_FOR_MUSIC: 
                return FileItem.isMusicSuffix(filename);
            case INVOKE_TYPE_FOR_BOOK:
                return FileItem.isBookSuffix(filename);
            case INVOKE_TYPE_BY_SUFFIX:
                // Only the file name is lowercased, so the requested suffix must already be lower
                // case, e.g. ".epub" matches "Story.EPUB".
                return filename.toLowerCase(Locale.ENGLISH).endsWith(mRequestedSuffix);
            case INVOKE_TYPE_FOR_VCF:
                return FileItem.isVcfSuffix(filename);
            }
            
            // Files are rejected for any invokeType outside the four constants.
            return false;
        }
    }
    
    /**
     * Static because the static nested FileItem reads it in getDescription and getSpeakString, and
     * an instance field is not reachable from there.
     */
    private static boolean isMultipleMode = false;

    private boolean multipleModeSupport = false;

    /**
     * Running count of selected files, spoken by setSelected; reset whenever the mode toggles or a
     * level is prepared.
     */
    private static int countForReport = 0;
    
    /**
     * Absolute paths of the selected files, rebuilt by countSelected and sent by
     * toExcuteItemMultipleSel.
     */
    private ArrayList<String> itemsSed = new ArrayList<String>();
    
    /**
     * One list row for a file or directory; the same class also serves the storage-card rows,
     * which carry a label in mDescription.
     */
    static class FileItem extends ListItem{
        
        File mFile;
        
        /**
         * Non-null only for storage-card rows ("存储卡1" and so on); it then replaces the file name
         * in getItem and the spoken text.
         */
        String mDescription;

        /**
         * 1 for directories and 2 for files, so compareTo's subtraction sorts directories first.
         */
        int filePriority;

        boolean selected = false;
        
        public FileItem(File file, String description){
            mFile = file;
            mDescription = description;
            filePriority = file.isDirectory() ? 1 : 2;
        }
        
        public FileItem(File file){
            mFile = file;
            mDescription = null;
            filePriority = file.isDirectory() ? 1 : 2;
        }

        public static boolean isMusicSuffix(String s) {
            s = s.toLowerCase(Locale.ENGLISH);
            return s.endsWith(".mp3") || s.endsWith(".wav") || s.endsWith(".m4a")
                || s.endsWith(".3gp") || s.endsWith(".amr");
        }
        
        public static boolean isBookSuffix(String s) {
            // Needs at least one character before the dot: "Novel.TXT" lowercases to "novel.txt"
            // and matches, while "a.docx" and ".txt" do not.
            return Pattern.matches("^.+\\.(txt|pdf|doc)$", s.toLowerCase(Locale.ENGLISH));
        }
        
        public static boolean isVcfSuffix(String s){
            return s.toLowerCase(Locale.ENGLISH).endsWith(".vcf");
        }
        
        @Override
        protected String getDescription() {
            // Music is tested before books, so a name matching both lists is described as music;
            // only book rows report their selection state.
            if (mFile.isDirectory()) {     // 文件夹
                if (mDescription != null) {     // 如果是内部记忆卡或外部记忆卡
                    return mFile.getAbsolutePath();
                }
                return "目录";
            } else {
                String item = getItem();
                if (isMusicSuffix(item)) {
                    return "音乐文件";
                }
                if (isBookSuffix(item)) {
                    StringBuilder desc = new StringBuilder("书目文件");
                    if(FileExplorer.isMultipleMode){
                        desc.append(selected?"  已选中":"  未选中");
                    }
                    return desc.toString();
                }
                
                return "其它文件/" + Util.getLongDateString(mFile.lastModified());
            }
        }

        @Override
        protected int getIconResourceId() {
            if (mFile.isDirectory()) {
                return R.drawable.ic_launcher_folder;
            }
            String fileName = getItem();
            if(isBookSuffix(fileName)){
                return R.drawable.icon_book;
            }
            if (isMusicSuffix(fileName)) {
                return R.drawable.ic_mp_song_playback;
            }
            return 0;
        }

        @Override
        protected String getItem() {
            if (mDescription != null) {
                return mDescription;
            }
            return mFile.getName();
        }

        @Override
        protected String getSpeakString() {
            StringBuilder sb = new StringBuilder();
            if (mFile.isDirectory()) {
                if (mDescription != null) {
                    sb.append(mDescription);
                } else {
                    sb.append("目录");
                    sb.append(mFile.getName());
                }
            } else {
                sb.append(mFile.getName());
                sb.append(",大小");
                sb.append(Util.getFileSizeSpeakString(mFile.length()));
                if(isMultipleMode){
                    sb.append(selected?"  已选中":"  未选中");
                }
            }
            
            return sb.toString();
        }
        
        /**
         * Ignored for directories and outside multi-select mode; otherwise it flips the flag,
         * moves countForReport by one and speaks the new total.
         */
        public void setSelected(){
            if(!mFile.isFile()){
                return;
            }
            if(isMultipleMode){
                selected = !selected;
                if(!selected){
                    countForReport--;
                }
                else{
                    countForReport++;
                }
                SessionManager.getInstance().speakNow((selected ? "  选中" :"  取消选中" )+ mFile.getName()+ ",共"+ countForReport+ "项已选中");
            }
            
        }

        @Override
        public int compareTo(Object o) {
            // Sorting by kind first: a directory (1) against a file (2) returns -1; two rows of
            // the same kind fall back to the Chinese collator on the names.
            FileItem other = (FileItem)o;
            if(filePriority != other.filePriority){
                return filePriority - other.filePriority;
            }
            return comCn.compare(mFile.getName(), other.mFile.getName());
        }
    }
    
    /**
     * Root level: lists each external storage directory that exists and reports a total size above
     * zero.
     */
    IdsPrepareInterface firstLevelPrepare = new IdsPrepareInterface() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            
            // 所有外部存储目录
            String[] ExternalStorageDirectories = DeviceUtil.getAllExternalStorageDirectories(FileExplorer.this, false);
            int dirId = 1;
            for (String path : ExternalStorageDirectories){
                File f = new File(path);
                if (f.exists() && f.getTotalSpace() > 0){
                    // Numbers advance only for cards kept, so if the second of three paths is
                    // skipped the rows read 存储卡1 and 存储卡2.
                    mItemList.add(new FileItem(f, "存储卡" + (dirId++)));
                }
            }
        }
    };
    
    /**
     * Collator implements Comparator<Object>, so it can be held as one and compares the names by
     * Chinese locale rules.
     */
    static final Comparator<Object> comCn = Collator.getInstance(Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String startPath = intent.getStringExtra("TargetPath");
        invokeType = intent.getIntExtra("InvokeType", 0);
        // Suffix mode cannot filter without a suffix, so the activity cancels at once.
        if(invokeType == INVOKE_TYPE_BY_SUFFIX){
            mRequestedSuffix = intent.getStringExtra("Suffix");
            if(mRequestedSuffix == null){
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        if(invokeType == 0){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        
        fileList.clear();
        
        // A start path that exists and is a directory is expanded by setPathEntryInfo into the
        // full chain from "/" down to it.
        if(startPath != null) // 指定了初始目录
        {
            File dir = new File(startPath);
            if(dir.exists() && dir.isDirectory()){
                setPathEntryInfo(startPath);
            }
        }
        
        // The fallback opens at the storage-card list.
        if(fileList.size() == 0) // 未指定初始目录或者指定目录不存在
        {
            fileList.add(new File("/"));
        }

        multipleModeSupport = intent.getBooleanExtra("multipleModeSupport", false);
        // Only with the "multipleModeSupport" extra: a long press toggles multi-select and a right
        // fling submits the selection while in that mode.
        if (multipleModeSupport) {
            mListView.setLongClickable(true);
            mListView.registerOnTouchActionListener(TouchActionObserver.TA_LONG_PRESS, new TouchActionObserver.OnTouchActionListener() {
                public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo info) {
                    FileExplorer.this.swicthSelectMode();
                }
            });
            mListView.registerOnTouchActionListener(TouchActionObserver.TA_GES_FLING_RIGHT, new TouchActionObserver.OnTouchActionListener() {
                public void onTouchActionPerformed(MotionEvent event, TouchEventInfoTracker.TouchEventInfo info) {
                    if (isMultipleMode){
                        FileExplorer.this.toExcuteItemMultipleSel();
                    }
                }
            });
        }

        // With the default fileList ["/"] this is 0 and no earlier levels are pushed below.
        mCurrentLevel = fileList.size() - 1;
        
        Level rootLevel = new Level(null,levelClickListener,firstLevelPrepare,firstLevelPrepare);
        if(invokeType == INVOKE_TYPE_FOR_BOOK){
            rootLevel.setStrings(
                    getString(R.string.bookfilelist_w), 
                    "，该界面是个列表界面，列出了目录下的所有书目，如果书目条数超过一屏的显示，则显示多页。"
                        + "选中并单击一个书目，进入书目阅读界面。");
        }
        else if(invokeType == INVOKE_TYPE_FOR_MUSIC){
            rootLevel.setStrings(
                    getString(R.string.musicfilelist_w), 
                    "，该界面是个列表界面，列出了目录下的所有音乐文件，如果音乐文件条数超过一屏的显示，则显示多页。"
                        + "选中单击一条音乐，进入音乐播放界面。");
        }
        else if(invokeType == INVOKE_TYPE_FOR_VCF){
            rootLevel.setStrings(
                    "VCF文件查找界面","VCF文件查找界面，该界面是个列表界面，列出了目录下所有VCF联系人备份文件，选中单机一个文件，将会进行联系人导入");
        }
        
        // Pushes the levels above the start directory. For ["/", "/sdcard", "/sdcard/Books"] it
        // adds the storage-card level, then one files level, and that same Level instance is then
        // entered; its filesPrepare takes the directory from fileList by mCurrentLevel.
        for(int i=0;i < fileList.size() - 1;i++){
            if(i == 0){
                mLevelList.add(rootLevel);
                rootLevel = new Level(null,levelClickListener,filesPrepare,filesPrepare);
            }
            else{
                mLevelList.add(rootLevel);
            }
        }
        
        notifyNewLevelEnter(FileExplorer.this, rootLevel);
    }
    
    /**
     * Walks up from startPath, inserting each directory at the front of fileList until it equals a
     * storage path exactly, then inserts "/". Example: "/sdcard/Books" with card "/sdcard" gives
     * ["/", "/sdcard", "/sdcard/Books"].
     */
    private void setPathEntryInfo(String startPath){
        String[] paths = DeviceUtil.getAllExternalStorageDirectories(this, false);
        
        File file = new File(startPath);
        File[] files = file.listFiles(new fileFilter());
        // Nothing is added when the start directory has no entries passing the filter or no
        // storage paths are known, so onCreate falls back to "/".
        if(files == null || files.length == 0 || paths == null || paths.length == 0 || !file.isDirectory()){
            return;
        }
        do {
            fileList.add(0, file);       // 将给定的目录插入
            // 在所有存储卡路径中查找当前路径
            boolean found = false;
            for(String s : paths){
                if(s.equals(file.getAbsolutePath())){
                    fileList.add(0, new File("/"));
                    found = true;
                    break;
                }
            }
            
            if(found)break;
            String newPath = null;
            
            file = file.getParentFile();
            if(file != null){
                newPath = file.getAbsolutePath();
            }
            
            // The walk stops without inserting "/" when the parent is /mnt or there is no parent.
            if(newPath == null || newPath.equals("/mnt")){
                return;
            }
            
        } while(true);
    }
    
    /**
     * Rebuilds itemsSed from the selected rows as a side effect, which toExcuteItemMultipleSel
     * relies on before sending.
     */
    private int countSelected(){
        itemsSed.clear();
        int sed = 0;
        for(ListItem item : mItemList){
            if(item instanceof FileItem){
                FileItem file = (FileItem) item;
                if(file.selected){
                    itemsSed.add(file.mFile.getAbsolutePath());
                    sed++;
                }
            }
        }
        
        return sed;
    }
    
    private void swicthSelectMode(){
        
        if(!multipleModeSupport){//多选开关
            return;
        }
        //查看当前listitem列表中最后是否为文件
        int sels = mItemList.size();
        // Directories sort before files, so a last row that is not a plain file means the level
        // has no files to select, and the toggle is refused.
        if(sels <= 0 || !(mItemList.get(sels - 1) instanceof FileItem)){
            return;
        }
        if(!((FileItem)mItemList.get(sels - 1)).mFile.isFile()){
            return;
        }
        
        isMultipleMode = !isMultipleMode;
        countForReport = 0;
        SessionManager.getInstance().speakNowToEnd(isMultipleMode?"切换到多选模式":"退出多选模式");
        
        
        // Entering the mode adds the select-all row at index 0; leaving removes that row again,
        // and either way all selections are cleared.
        if(isMultipleMode){
            mItemList.add(0, new CmdListItem(R.string.select_all, getString(R.string.select_all)));
        }
        else{
            mItemList.remove(0);
        }
        for(ListItem item : mItemList){
            if(item instanceof FileItem){
            FileItem file = (FileItem) item;
            file.selected = false;
            }
        }
        mListAdapter.notifyDataSetChanged();
        
    }
    
    /**
     * With something selected, returns the paths as a JSON array string under "FilePathNames" and
     * closes the activity.
     */
    private void toExcuteItemMultipleSel(){
        if(countSelected() == 0){
            SessionManager.getInstance().speakNow("你未选中任何文件或文件夹,请选择！");
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("FilePathNames",JSON.toJSONString( itemsSed));
            FileExplorer.this.setResult(RESULT_OK, intent);
            FileExplorer.this.finish();
        }
    }
    
    
    /**
     * Long-press state for the center/enter key: key-down events are counted, the press counts as
     * long at the tenth, and toExecute records that a submit is pending.
     */
    int keyPressCount = 0;
    boolean longPressValid = false;
    boolean toExecute = false;
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()){
           if(longPressValid){
               if(toExecute){
                toExcuteItemMultipleSel();
               }
               keyPressCount = 0;
               longPressValid = false;
               toExecute = false;
               return true;
           }
        }
        else if(keyCode == KeyEvent.KEYCODE_DEL){
            swicthSelectMode();
        }
            
        keyPressCount = 0;
        longPressValid = false;
        toExecute = false;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            // Held keys repeat key-down, so the tenth event (one press plus nine repeats) fires
            // once; later repeats go on to super.onKeyDown.
            if (++keyPressCount >= 10 && !longPressValid) {
                longPressValid = true;
                Util2.speakEffect(Util2.EffectType.EFFECT_TYPE_NAV_RIGHT);
                // In multi-select mode a long press only announces the count and arms the submit
                // for key-up; outside it, the press switches the mode on.
                if (isMultipleMode) {
                    int noSel = countSelected();
                    if (noSel == 0) {
                        SessionManager.getInstance().speakNow("你未选中任何文件或文件夹,请选择！");
                    }
                    else {
                        SessionManager.getInstance().speakNow("[n2]" + "已选中" + (noSel) + "个书目文件");
                        toExecute = true;
                    }
                } else {
                    swicthSelectMode();
                }
                
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        // Level 1 is the first level shown, so back there cancels and closes the picker.
        if(mCurrentLevel == 1){
            setResult(RESULT_CANCELED);
            SessionManager.getInstance().speakNowToEnd("返回");
            finish();
        }
        else{
            postOnCreate();
            allFileLists = null;
            // Drops the deepest directory so fileList stays in step with the level being returned
            // to.
            fileList.remove(fileList.size() - 1);
            notifyBackToPreviousLevel(this);
            postOnCreate();
        }
    }
    
    @Override
    protected void promptAtSituation(int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        
        // Only book and music pickers speak this summary: the first number is the count of all
        // rows, the second counts only files.
        if(invokeType != INVOKE_TYPE_FOR_BOOK && invokeType != INVOKE_TYPE_FOR_MUSIC){
            return;
        }
        int dirs = mItemList.size();
        int fs = 0;
        for(ListItem item : mItemList){
            if(item instanceof FileItem){
                if(((FileItem)item).mFile.isFile()){
                    fs++;
                }
            }
        }
        
        SessionManager.getInstance().speakNowNoBindService(this, "目录文件列表界面,共" + dirs + "项," + fs + (invokeType == INVOKE_TYPE_FOR_BOOK ? "本书目" : "个音乐") );
    }
}
