/*
 * Lists three notification kinds: info, gold gift and game request.
 */
package com.briberia.mobile;

public enum NotificationType {
    INFO,
    GIFT_GOLD,
    GAME_REQUEST
}
