/*
 * Record of one chat conversation holding title, scene, story text, model, token and point totals
 * and timestamps; the message list starts empty rather than null, so messages can be added
 * straight away.
 */
package com.elvator.dmaudioeditor.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 聊天对话
 */
@Data
public class BroadcastDramaChatConversation {
    private int id;
    private String title;           // 会话标题
    private String sceneType;       // 场景类型
    private String storyText;       // 故事文本
    private String model;           // 使用的AI模型
    private int totalTokens;        // 总消耗Token数
    private int totalCoins;         // 总消耗点数
    private Date createTime;        // 创建时间
    private Date updateTime;        // 最后更新时间
    private List<BroadcastDramaChatMessage> messages = new ArrayList<>();
}
