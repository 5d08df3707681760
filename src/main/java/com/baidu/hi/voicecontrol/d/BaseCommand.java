package com.baidu.hi.voicecontrol.d;

/**
 * 语音指令的基类: what {@link com.baidu.hi.voicecontrol.e.CommandFactory} makes from one
 * recognised instruction; the subclasses hold the instruction's own fields.
 */
public abstract class BaseCommand {
}
