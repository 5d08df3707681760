package com.baidu.hi.voicecontrol.model2;

import com.baidu.hi.voicecontrol.model.MeetingEntry;

import java.util.List;

/**
 * 语音指令模型结构封装类
 */
public class CommandHolder {
    // 会议指令集合
    private List<MeetingEntry> commands;

    /**
     * Returns the stored list itself, so callers share it with this holder.
     */
    public List<MeetingEntry> getCommands() {
        return commands;
    }
}
