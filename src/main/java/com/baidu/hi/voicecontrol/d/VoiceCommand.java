/*
 * Holds the state of one voice interaction. It keeps the raw JSON reply both as text and as a
 * parsed object, the text shown to the user, the instruction type, the matched contacts and a
 * chosen staff contact, a Results model, a command state code and a count of message-send
 * failures. Every field is set through plain setters with no checks, so nothing here keeps jsonRes
 * and jsonObject in step. The state code and the failure count both start at 0.
 */
package com.baidu.hi.voicecontrol.d;

import java.util.List;

import org.json.JSONObject;

import com.baidu.hi.search.entity.ContactEntity;
import com.baidu.hi.voicecontrol.model.Results;

public class VoiceCommand {

    /**
     * 用来显示用户说的话
     */
    private String displayMsg;
    /**
     * Raw response text; this class never parses it into jsonObject.
     */
    private String jsonRes;
    private JSONObject jsonObject;
    /**
     * 复杂指令执行的必要条件
     */
    private String param;
    private Results results;
    private String instruction;    //指令类型
    /**
     * Matched contact entities, kept apart from the Results model held in results.
     */
    private List<ContactEntity> result;
    /**
     * Starts at 0 and changes only through setCommandState.
     */
    private int commandState = 0;
    private int msgFailCount = 0;
    private ContactEntity staff;

    public String getJsonRes() {
        return jsonRes;
    }

    public void setJsonRes(String jsonRes) {
        this.jsonRes = jsonRes;
    }

    public ContactEntity getStaff() {
        return staff;
    }

    public void setStaff(ContactEntity staff) {
        this.staff = staff;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public List<ContactEntity> getResult() {
        return result;
    }

    public void setResult(List<ContactEntity> result) {
        this.result = result;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public int getCommandState() {
        return commandState;
    }

    /**
     * @param msgFailCount number of msg sending failures
     */
    public void setMsgFailCount(int msgFailCount) {
        this.msgFailCount = msgFailCount;
    }

    public void setCommandState(int commandState) {
        this.commandState = commandState;
    }

    public int getMsgFailCount() {
        return msgFailCount;
    }

    /**
     * Pre-increment with no upper bound; setMsgFailCount(0) resets the count.
     */
    public void incrementMsgFailCount() {
        ++msgFailCount;
    }

    public String getDisplayMsg() {
        return displayMsg;
    }

    public void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    public Results getResults() {
        return results;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    @Override
    public String toString() {
        // Includes the whole parsed jsonObject and the result list, so the string can get long.
        return "VoiceCommand [displayMsg=" + displayMsg + ", results=" + results + ", instruction=" + instruction +
                ", result=" + result +
                ", commandState=" + commandState + ", msgFailCount=" + msgFailCount + ", jsonRes=" + jsonRes + ", jsonObject=" + jsonObject
                + ", " + "param=" + param + ", staff=" + staff + "]";
    }
}
