// Stand-in for the chat service SDK (com.easemob.chat): one chat message (single or group chat) with its body.
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

public class EMMessage implements Parcelable {
	public enum Type { TXT, LOCATION, CMD }

	public enum ChatType { Chat, GroupChat }

	public enum Direct { SEND, RECEIVE }

	private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

	public Direct direct;
	public boolean isAcked;
	public boolean isDelivered;
	private final Type type;
	private ChatType chatType = ChatType.Chat;
	private String msgId;
	private String from;
	private String to;
	private long msgTime;
	private MessageBody body;

	EMMessage(Type type) {
		this.type = type;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.SEND;
		message.msgId = String.valueOf(lastId.incrementAndGet());
		message.from = EMChatManager.getInstance().getCurrentUser();
		message.msgTime = System.currentTimeMillis();
		return message;
	}

	/** The copy that the server hands to a receiver. */
	EMMessage receivedCopy() {
		EMMessage copy = new EMMessage(type);
		copy.direct = Direct.RECEIVE;
		copy.chatType = chatType;
		copy.msgId = msgId;
		copy.from = from;
		copy.to = to;
		copy.msgTime = msgTime;
		copy.body = body;
		return copy;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getFrom() {
		return from;
	}

	public String getMsgId() {
		return msgId;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public Type getType() {
		return type;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(chatType.name());
		out.writeString(direct.name());
		out.writeString(msgId);
		out.writeString(from);
		out.writeString(to);
		out.writeLong(msgTime);
		out.writeInt(isAcked ? 1 : 0);
		out.writeInt(isDelivered ? 1 : 0);
		if (body instanceof TextMessageBody) {
			out.writeString(((TextMessageBody) body).getMessage());
		} else if (body instanceof LocationMessageBody) {
			LocationMessageBody location = (LocationMessageBody) body;
			out.writeString(location.getAddress());
			out.writeDouble(location.getLatitude());
			out.writeDouble(location.getLongitude());
		} else if (body instanceof CmdMessageBody) {
			out.writeString(((CmdMessageBody) body).action);
		}
	}

	public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
		@Override
		public EMMessage createFromParcel(Parcel in) {
			EMMessage message = new EMMessage(Type.valueOf(in.readString()));
			message.chatType = ChatType.valueOf(in.readString());
			message.direct = Direct.valueOf(in.readString());
			message.msgId = in.readString();
			message.from = in.readString();
			message.to = in.readString();
			message.msgTime = in.readLong();
			message.isAcked = in.readInt() == 1;
			message.isDelivered = in.readInt() == 1;
			if (in.dataAvail() > 0) {
				if (message.type == Type.TXT) {
					message.body = new TextMessageBody(in.readString());
				} else if (message.type == Type.LOCATION) {
					message.body = new LocationMessageBody(in.readString(), in.readDouble(), in.readDouble());
				} else {
					message.body = new CmdMessageBody(in.readString());
				}
			}
			return message;
		}

		@Override
		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
