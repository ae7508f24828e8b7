/*
 * Shared string keys for intent extras and broadcast action names.
 */
package com.briberia.mobile;

public interface Const {
	String BRIBERIA = "briberia";
	String DATA_URI = "dataUri";
	/**
	 * Broadcast action names get the BRIBERIA prefix, so this one is
	 * "briberiaFcmTokenUpdatedBroadcastEvent".
	 */
	String FCM_TOKEN_UPDATED_BROADCAST_EVENT = BRIBERIA + "FcmTokenUpdatedBroadcastEvent";
	/**
	 * Built the same way as the token event, so it becomes "briberiaPendingShareBroadcastEvent".
	 */
	String PENDING_SHARE_BROADCAST_EVENT = BRIBERIA + "PendingShareBroadcastEvent";
	String UPDATE_APP = "updateApp";
	String AUTO_LOGIN_TYPE = "autoLoginType";
	String TARGET_QUERY = "targetQuery";
	String NOTIFICATION_BUNDLE = "notificationBundle";
	String SMS_BODY = "sms_body";
	String FB_PUBLIC_PROFILE = "public_profile";
	String TARGET_URL = "target_url";
	String TOAST_MESSAGE = "toastMessage";
}
