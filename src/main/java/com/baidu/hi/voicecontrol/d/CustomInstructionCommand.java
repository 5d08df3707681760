/*
 * Holds a custom instruction that CommandFactory.createCommand fills from a JSON object: answer
 * text, numeric id, instance and key. Only answer and id can be read back; the other fields show
 * up only in toString.
 */
package com.baidu.hi.voicecontrol.d;

public class CustomInstructionCommand extends BaseCommand{
	private String answer;    //答案文本
	/**
	 * Read from the JSON "id" through optInt, so it is 0 when that key is missing or not numeric.
	 */
	private int id;
	private String instance;
	private String key;       //指令名
	private String url;       //指令地址
	
	public void setKey(String key) {
        this.key = key;
    }
	public String getAnswer() {
        return answer;
    }
	public void setAnswer(String answer) {
        this.answer = answer;
    }
	public int getId() {
        return id;
    }
	public void setId(int id) {
        this.id = id;
    }
	public void setInstance(String instance) {
        this.instance = instance;
    }
	@Override
    public String toString() {
        return "CustomInstructionCommand [answer=" + answer + ", id=" + id + ", instance=" + instance + ", key=" + key
        	     + ", url=" + url + "]";
    }
}
