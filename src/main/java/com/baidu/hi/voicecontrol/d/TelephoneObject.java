/*
 * Holds the slots of a phone-call instruction that CommandFactory.createCommand copies from a JSON
 * object: contact name and number, type, operator, head, tail, location and call type. Name and
 * number have getters; the other fields are write-only apart from toString.
 */
package com.baidu.hi.voicecontrol.d;

/**
 * 电话指令
 *
 */
public class TelephoneObject extends BaseCommand{

	private String name;
	private String number;
	private String type;
	private String operator;
	private String head;
	private String tail;
	private String location;
	/**
	 * Filled from the "call_type" key; like every field here it is an empty string when that key
	 * is absent.
	 */
	private String callType;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public void setHead(String head) {
		this.head = head;
	}
	
	public void setTail(String tail) {
		this.tail = tail;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setCallType(String callType) {
		this.callType = callType;
	}
	
	@Override
	public String toString() {
		return "TelephoneObject [name=" + name + ", number=" + number + ", type=" + type + ", operator=" + operator + ", head=" + head + ", tail=" + tail
				+ ", location=" + location + ", callType=" + callType + "]";
	}
}
