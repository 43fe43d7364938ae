// Stand-in for the chat service SDK (com.easemob.chat): a command (pass-through) message's content: its action.
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}
}
