// Stand-in for the chat service SDK (com.easemob.chat): the content of a chat message.
package com.easemob.chat;

public abstract class MessageBody {
}
