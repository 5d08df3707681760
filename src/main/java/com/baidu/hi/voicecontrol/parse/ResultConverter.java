package com.baidu.hi.voicecontrol.parse;

import com.baidu.hi.common.Constant.InstructionCodes;
import com.baidu.hi.voicecontrol.d.VoiceCommand;
import com.baidu.hi.voicecontrol.model.Content;
import com.baidu.hi.voicecontrol.model.JsonRes;
import com.baidu.hi.voicecontrol.model.OriginResult;
import com.baidu.hi.voicecontrol.model.Results;

import java.util.List;

public class ResultConverter {
    /**
     * Returns null only when originResult is null; otherwise a command is always returned,
     * possibly with no results and a null display message.
     */
    public static VoiceCommand convert(OriginResult originResult) {
        VoiceCommand command = null;
        if (originResult != null) {
            Content content = originResult.getContent();
            JsonRes jsonRes = null;
            if (content != null) {
                jsonRes = content.getJsonRes();
            }
            List<Results> results = null;
            String rawText = null;
            if (jsonRes != null) {
                rawText = jsonRes.getRawText();
                results = jsonRes.getResults();
            }
            command = new VoiceCommand();
            if (results != null) {
                // The first result whose domain is a known category id is kept. If none matches,
                // the last element is kept, and that element may be null.
                for (int i = 0; i < results.size(); i++) {
                    Results r = results.get(i);
                    if (r != null && InstructionCodes.categoryIds.containsKey(r.getDomain())) {
                        command.setResults(r);
                        break;
                    }
                    command.setResults(r);
                }
            }
            command.setDisplayMsg(rawText);
        }
        return command;
    }
}
