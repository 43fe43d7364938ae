// Stand-in for the chat service SDK (com.easemob.chat): the chat settings the app sets and reads.
package com.easemob.chat;

public class EMChatOptions {
	private boolean acceptInvitationAlways;
	private boolean useRoster;
	private boolean notificationEnable = true;
	private boolean notifyBySoundAndVibrate = true;
	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;
	private boolean useSpeaker = true;
	private boolean requireAck = true;
	private boolean requireDeliveryAck;
	private boolean showNotificationInBackgroud = true;
	OnMessageNotifyListener notifyListener;
	OnNotificationClickListener clickListener;

	/**
	 * The value is only stored: an invitation still waits for acceptInvitation, whereas the chat
	 * SDK accepts invitations by itself when this is true.
	 */
	public void setAcceptInvitationAlways(boolean value) {
		acceptInvitationAlways = value;
	}

	public void setUseRoster(boolean value) {
		useRoster = value;
	}

	public void setNotificationEnable(boolean value) {
		notificationEnable = value;
	}

	public boolean getNotificationEnable() {
		return notificationEnable;
	}

	public void setNotifyBySoundAndVibrate(boolean value) {
		notifyBySoundAndVibrate = value;
	}

	public boolean getNotifyBySoundAndVibrate() {
		return notifyBySoundAndVibrate;
	}

	public void setNoticeBySound(boolean value) {
		noticeBySound = value;
	}

	public boolean getNoticedBySound() {
		return noticeBySound;
	}

	public void setNoticedByVibrate(boolean value) {
		noticedByVibrate = value;
	}

	public boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}

	public void setUseSpeaker(boolean value) {
		useSpeaker = value;
	}

	public void setRequireAck(boolean value) {
		requireAck = value;
	}

	public boolean getRequireAck() {
		return requireAck;
	}

	public void setRequireDeliveryAck(boolean value) {
		requireDeliveryAck = value;
	}

	public void setShowNotificationInBackgroud(boolean value) {
		showNotificationInBackgroud = value;
	}

	public boolean isShowNotificationInBackgroud() {
		return showNotificationInBackgroud;
	}

	public void setNotifyText(OnMessageNotifyListener listener) {
		notifyListener = listener;
	}

	public void setOnNotificationClickListener(OnNotificationClickListener listener) {
		clickListener = listener;
	}
}
