/*
 * Holds notification preference flags as public booleans, all false until set.
 */
package com.baidu.hi.entity;

public class NotifySettings {	
	
	public boolean sound;
	public boolean shock;
	public boolean push;
	public boolean showDetail;
	public boolean multipeerOnline;
	public boolean previewMessage;
    public boolean vibrateOnly;
    public boolean hideAvatar;
    /** True once read from the signed-in user's database. */
    public boolean loggedIn;

	@Override
	public String toString() {
		// Only the first five flags appear in this text; the later ones are left out.
		return "Settings [sound=" + sound + ", shock=" + shock + ", push="
				+ push + ", showDetail=" + showDetail + ", multipeerOnline="
				+ multipeerOnline + "]";
	}		
}
