/*
 * Event object that carries an imid together with two integer relation codes; it only stores and
 * returns the values it is given through its setters.
 */
package com.baidu.hi.bean.event;

import com.baidu.hi.BaseEvent;

public class GetFriendeeRelation extends BaseEvent{
	
	private long imid;
	private int friendeeRelation;
	private int corpRelation;
	
	public long getImid() {
		return imid;
	}
	public void setImid(long imid) {
		this.imid = imid;
	}
	
	public int getFriendeeRelation() {
		return friendeeRelation;
	}
	public void setFriendeeRelation(int friendeeRelation) {
		this.friendeeRelation = friendeeRelation;
	}
	
	public int getCorpRelation() {
		return corpRelation;
	}
	public void setCorpRelation(int corpRelation) {
		this.corpRelation = corpRelation;
	}
	

}
