/*
 * Turns server JSON into command objects. parseMeetingCommand parses a raw response string into a
 * MeetingCommand. It reads the error fields from the top level, param and result type from
 * "content", and the display fields from "content.result". createCommand maps a category id
 * through Constant.InstructionCodes.categoryIds to a code and builds the matching BaseCommand
 * subclass for codes 1 to 6, copying named keys with opt lookups. Unknown ids or codes give null,
 * and both methods are static and keep no state.
 */
package com.baidu.hi.voicecontrol.e;

import android.text.TextUtils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.voicecontrol.model.TimeRange;
import com.baidu.hi.voicecontrol.d.BaseCommand;
import com.baidu.hi.voicecontrol.d.CustomInstructionCommand;
import com.baidu.hi.voicecontrol.d.ContentCommand;
import com.baidu.hi.voicecontrol.d.InstructionCommand;
import com.baidu.hi.voicecontrol.d.MessageObject;
import com.baidu.hi.voicecontrol.d.MeetingCommand;
import com.baidu.hi.voicecontrol.d.ScheduleCommand;
import com.baidu.hi.voicecontrol.d.TelephoneObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 指令创建工厂
 *
 */
public class CommandFactory {
    
    /**
     * Returns null when jsonRes fails to parse, after printing and swallowing the exception;
     * otherwise it returns a MeetingCommand whose missing keys read as 0 or empty strings.
     */
    public static MeetingCommand parseMeetingCommand(String jsonRes){
        
        LogUtil.i("CommandFactory", jsonRes);
        JSONObject json = null;
        // A malformed string leaves json null, and the else branch below then returns null.
        try {
            json = new JSONObject(jsonRes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MeetingCommand meetingCommand = new MeetingCommand();
        if(null != json){
            meetingCommand.setErrorCode(json.optInt("error_code"));
            meetingCommand.setErrorMsg(json.optString("error_msg"));
            JSONObject jsonContent = json.optJSONObject("content");
            // An empty object stands in for a missing "content" so the optString calls below still
            // run and yield empty strings, with no further null checks.
            if (null == jsonContent) {
                jsonContent = new JSONObject();
            }
            meetingCommand.setParam(jsonContent.optString("param"));
            meetingCommand.setResultType(jsonContent.optString("result_type"));
            JSONObject jsonResult = jsonContent.optJSONObject("result");
            // The same empty-object fallback applies to a missing "result" inside content.
            if (null == jsonResult) {
                jsonResult = new JSONObject();
            }
            // Example: {"error_code":0,"content":{"result":{"title":"x"}}} gives title "x", error
            // code 0 and empty strings for desc, url and the other fields.
            meetingCommand.setDesc(jsonResult.optString("desc"));
            meetingCommand.setTtsText(jsonResult.optString("tts_text"));
            meetingCommand.setUrl(jsonResult.optString("url"));
            meetingCommand.setTitle(jsonResult.optString("title"));
            meetingCommand.setSubtitle(jsonResult.optString("subtitle"));
            meetingCommand.setImg(jsonResult.optString("img"));
            meetingCommand.setJumpUrl(jsonResult.optString("jump_url"));
            return meetingCommand;
        }else{
            return null;
        }
    }

    /**
     * 创建语音识别指令数据
     *
     * @param jsonObject message json串
     * @param categoryId 指令类型
     * @return 返回语音指令数据
     */
    public static BaseCommand createCommand(JSONObject jsonObject, String categoryId) {
        // Stays null on the default branch, so an unmapped category code also yields null.
        BaseCommand command = null;
        LogUtil.i("CommandFactory", "create()->" + categoryId);
        // Rejects null or empty ids and ids absent from the map before the get below, whose null
        // result would otherwise throw when unboxed to int.
        if (TextUtils.isEmpty(categoryId) || !Constant.InstructionCodes.categoryIds.containsKey(categoryId)) {
            return null;
        }
        int categoryCode = Constant.InstructionCodes.categoryIds.get(categoryId);
        // jsonObject must be non-null once a known code is reached, because every case
        // dereferences it.
        switch (categoryCode) {
            case 1:
                // 电话指令创建
                command = new TelephoneObject();
                TelephoneObject telephoneObject = (TelephoneObject) command;
                telephoneObject.setName(jsonObject.optString("name"));
                telephoneObject.setNumber(jsonObject.optString("number"));
                telephoneObject.setType(jsonObject.optString("type"));
                telephoneObject.setHead(jsonObject.optString("head"));
                telephoneObject.setTail(jsonObject.optString("tail"));
                telephoneObject.setLocation(jsonObject.optString("location"));
                telephoneObject.setOperator(jsonObject.optString("operator"));
                telephoneObject.setCallType(jsonObject.optString("call_type"));
                break;
            case 2:
                // 短信指令创建
                command = new MessageObject();
                MessageObject messageObjectSms = (MessageObject) command;
                messageObjectSms.setHead(jsonObject.optString("head"));
                // Name arrives as an array and only its first element is kept. Example: ["A","B"]
                // yields "A"; an empty array or a missing or non-array value yields "".
                JSONArray array = jsonObject.optJSONArray("name");
                messageObjectSms.setName(array == null ? "" : array.optString(0));
                messageObjectSms.setPhoneType(jsonObject.optString("phone_type"));
                messageObjectSms.setSmsType(jsonObject.optString("sms_type"));
                messageObjectSms.setNumber(jsonObject.optString("number"));
                messageObjectSms.setTail(jsonObject.optString("tail"));
                messageObjectSms.setLocation(jsonObject.optString("location"));
                messageObjectSms.setOperator(jsonObject.optString("operator"));
                messageObjectSms.setMsgBody(jsonObject.optString("msgbody"));
                // Wishes are never read from the JSON and are left null.
                messageObjectSms.setWishes(null);
                break;
            case 3:
                command = new ScheduleCommand();
                ScheduleCommand scommand = (ScheduleCommand) command;
                scommand.setType(jsonObject.optString("type"));
                scommand.setTime(jsonObject.optString("time"));
                // Casts the raw opt value. A missing "range" gives null and skips the block, while
                // a non-object value would throw ClassCastException; "begin" and "end" below
                // follow the same rule.
                JSONObject jRange = (JSONObject)jsonObject.opt("range");
                if(null != jRange){
                    JSONObject jBegin = (JSONObject)jRange.opt("begin");
                    JSONObject jEnd = (JSONObject)jRange.opt("end");
                    // Begin and end are filled independently, so a range with only "begin" leaves
                    // the end date and time unset on the TimeRange.
                    TimeRange tRange = new TimeRange();
                    if(null != jBegin){
                        tRange.setBeginDate(jBegin.optString("date"));
                        tRange.setBeginTime(jBegin.optString("time"));
                    }
                    if(null != jEnd){
                        tRange.setEndDate(jEnd.optString("date"));
                        tRange.setEndTime(jEnd.optString("time"));
                    }
                    scommand.setTimeRange(tRange);
                }
                // The JSON "date" key feeds setData.
                scommand.setData(jsonObject.optString("date"));
                // optInt gives 0 when interval is missing or not numeric.
                scommand.setInterval(jsonObject.optInt("interval"));
                scommand.setEvent(jsonObject.optString("event"));
                break;
            case 4:
                command = new ContentCommand();
                ContentCommand contentCommand = (ContentCommand) command;
                contentCommand.setChannel(jsonObject.optString("channel"));
                contentCommand.setContent(jsonObject.optString("content"));
                contentCommand.setSource(jsonObject.optString("source"));
                break;
            case 5:
                command = new CustomInstructionCommand();
                CustomInstructionCommand customCommand = (CustomInstructionCommand)command;
                customCommand.setAnswer(jsonObject.optString("answer"));
                // A missing or non-numeric id becomes 0.
                customCommand.setId(jsonObject.optInt("id"));
                customCommand.setInstance(jsonObject.optString("instance"));
                customCommand.setKey(jsonObject.optString("key"));
                break;
            case 6:
                command = new InstructionCommand();
                InstructionCommand instructionCommand = (InstructionCommand)command;
                // The underscore-prefixed key feeds the option content, while the plain "option"
                // key feeds the option.
                instructionCommand.setOptionContent(jsonObject.optString("_option"));
                instructionCommand.setOption(jsonObject.optString("option"));
		break;
            default:
                // A code that is in the map but outside 1 to 6 returns null, the same as an
                // unknown id.
                command = null;
                break;
        }
        return command;
    }
}
