/*
 * Shows a song's lyrics split into labelled sections and lets the user copy the whole text or open
 * one section. fillListView parses the stored lyrics with parseLyricsStructure, which turns
 * bracketed marker lines into section boundaries. normalizeSectionType maps each marker to a
 * canonical type, and getSectionName turns that type into the Chinese label of the row. Each
 * section row carries its LyricsSection as entity, so onDataItemClicked can tell it apart from the
 * copy row, whose entity is a string marker.
 */
package com.elvator.dmaudioeditor.module.aimusic.ui.fragment.lyrics;

import com.elvator.common.ListItem;
import com.elvator.dmaudioeditor.R;
import com.elvator.dmaudioeditor.base.BaseFragment;
import com.elvator.dmaudioeditor.bean.BaseListItem;
import com.elvator.dmaudioeditor.utils.ToolUtil;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌词结构界面：显示歌词的各个部分（前奏、主歌、副歌前奏、副歌、桥段等）
 */
public class LyricsStructureFragment extends BaseFragment {
    private final String lyricsContent;
    private final String title;

    public LyricsStructureFragment(CommonListActivity activity, String title, String lyricsContent) {
        super(activity);
        this.title = title;
        this.lyricsContent = lyricsContent;
    }

    /**
     * Entity of the copy row, matched with equals in onDataItemClicked; section rows carry a
     * LyricsSection instead, and the title row carries null, so clicking the title does nothing.
     */
    private static final String COPY_FULL_LYRICS_MARKER = "COPY_FULL_LYRICS";

    @Override
    public void fillListView(List<ListItem> listModel) {
        // With no lyrics the list holds only this placeholder, with neither title nor copy entry.
        if (Fusion.isEmpty(lyricsContent)) {
            listModel.add(new BaseListItem("暂无歌词内容", null));
            return;
        }

        // 如果有标题，先显示标题
        if (!Fusion.isEmpty(title)) {
            // The copy entry is added only together with the title, so lyrics without a title
            // cannot be copied from this screen.
            listModel.add(new BaseListItem("歌词名称", title, null));
            // 复制完整歌词入口
            listModel.add(new BaseListItem(mActivity.getString(R.string.ai_music_copy_lyc), null, COPY_FULL_LYRICS_MARKER));
        }

        // 解析歌词的各个部分
        List<LyricsSection> sections = parseLyricsStructure(lyricsContent);
        // Rows keep the order of the text, and repeated markers such as two choruses become
        // separate rows with the same label.
        for (LyricsSection section : sections) {
            String sectionName = getSectionName(section.type);
            listModel.add(new BaseListItem(sectionName, section.content, section));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        BaseListItem baseListItem = (BaseListItem) item;
        Object entity = baseListItem.getEntity();
        if (COPY_FULL_LYRICS_MARKER.equals(entity)) {
            // 复制完整歌词
            String lyricsWithoutMarkers = ToolUtil.removeLyricsMarkers(lyricsContent);
            // Markers are stripped before copying, so the clipboard gets the full text and not the
            // raw marked text.
            ToolUtil.copyText(mActivity, "完整歌词", lyricsWithoutMarkers);
        } else if (entity instanceof LyricsSection) {
            // 查看段落的歌词
            String lyricsWithoutMarkers = ToolUtil.removeLyricsMarkers(((LyricsSection) entity).content);
            ContentDetailEditor.start(mActivity, lyricsWithoutMarkers, "");
        }
    }

    /**
     * 解析歌词结构
     */
    private List<LyricsSection> parseLyricsStructure(String lyrics) {
        // Example trace of "[Verse 1]\nA\n\nB\n[Chorus 2]\nC": two sections are produced, Verse
        // "A\nB" and Chorus "C"; the blank line is dropped.
        List<LyricsSection> sections = new ArrayList<>();
        if (Fusion.isEmpty(lyrics)) {
            return sections;
        }

        String[] lines = lyrics.split("\n");
        String currentType = null;
        StringBuilder currentContent = new StringBuilder();
        boolean previousLineBlank = false; // 标记上一行是否为空行
        
        for (String line : lines) {
            String trimmedLine = line.trim();
            
            // 检查是否是段落标记，如 [verse], [chorus], [Verse 1], [Chorus 1] 等
            if (trimmedLine.startsWith("[") && trimmedLine.endsWith("]")) {
                // 如果之前有未保存的段落，保存它
                if (currentContent.length() > 0 && currentType != null) {
                    // A section is flushed only if it gathered text, so a marker followed directly
                    // by another marker yields no row.
                    sections.add(new LyricsSection(currentType, currentContent.toString().trim()));
                    currentContent = new StringBuilder();
                }
                
                // 开始新段落
                String marker = trimmedLine.substring(1, trimmedLine.length() - 1).trim();
                // The type is replaced even if nothing was flushed, so of two adjacent markers
                // only the second one counts.
                currentType = normalizeSectionType(marker);
                previousLineBlank = false;
            } else if (trimmedLine.isEmpty()) {
                // 空行
                previousLineBlank = true;
            } else {
                // 有内容行
                if (currentType == null) {
                    // 如果没有段落标记，默认为主歌
                    currentType = "Verse";
                }
                
                // Both branches add a single newline between content lines, so blank lines never
                // split a section or survive in its text.
                if (previousLineBlank && currentContent.length() > 0) {
                    // 之前有空行，保持当前段落，添加换行
                    currentContent.append("\n");
                } else if (currentContent.length() > 0) {
                    currentContent.append("\n");
                }
                currentContent.append(trimmedLine);
                previousLineBlank = false;
            }
        }
        
        // 保存最后一个段落
        if (currentContent.length() > 0 && currentType != null) {
            // Flushes the text after the last marker, which no later marker line would close.
            sections.add(new LyricsSection(currentType, currentContent.toString().trim()));
        }
        
        return sections;
    }

    /**
     * 标准化段落类型 - 移除数字后缀，如 "Chorus 1" -> "Chorus"
     */
    private String normalizeSectionType(String marker) {
        // Matching is a case-insensitive prefix test, so "Verse 2" and "verse-a" both give
        // "Verse", while "Outro" is returned unchanged.
        if (marker == null) {
            return "Verse";
        }
        
        marker = marker.trim();
        
        // 支持的段落类型
        if (marker.toLowerCase().startsWith("verse")) {
            return "Verse";
        } else if (marker.toLowerCase().startsWith("pre-chorus")) {
            return "Pre-Chorus";
        } else if (marker.toLowerCase().startsWith("chorus")) {
            return "Chorus";
        } else if (marker.toLowerCase().startsWith("bridge")) {
            return "Bridge";
        } else if (marker.toLowerCase().startsWith("intro")) {
            return "Intro";
        }
        
        // 默认返回原标记
        return marker;
    }

    /**
     * 获取段落名称（中文）
     */
    private String getSectionName(String type) {
        if (type == null) {
            return "主歌";
        }
        
        // Unknown types fall through to the default and are shown as written, for example "Outro".
        switch (type) {
            case "Intro":
                return "前奏";
            case "Verse":
                return "主歌";
            case "Pre-Chorus":
                return "副歌前奏";
            case "Chorus":
                return "副歌";
            case "Bridge":
                return "桥段";
            default:
                return type;
        }
    }

    @Override
    public String getPromptText() {
        return "歌词结构界面";
    }

    /**
     * Holds the normalized type and the trimmed text of one section; the instance also serves as
     * the row entity that onDataItemClicked reads.
     */
    private static class LyricsSection {
        String type;
        String content;
        
        LyricsSection(String type, String content) {
            this.type = type;
            this.content = content;
        }
    }
}
