/*
 * Builds the parameterless query_usrconf command, which has no body, and gives its full command
 * name.
 */
package com.baidu.hi.voice.conference;

public class QueryUserConfCommand extends BaseMessage {

	public QueryUserConfCommand() {
		super("query_usrconf");

		init();
	}

	private void init() {
	}

	@Override
    protected String buildBody() {
		return null;
	}

	public static String getFullCommand() {
            return getCommand() + ":query_usrconf";
    }
}
