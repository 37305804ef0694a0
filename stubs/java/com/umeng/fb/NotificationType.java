/*
 * Stand-in for the Umeng feedback SDK, which no registry serves: how new feedback replies are
 * announced.
 */
package com.umeng.fb;

public enum NotificationType {
    NotificationBar
}
