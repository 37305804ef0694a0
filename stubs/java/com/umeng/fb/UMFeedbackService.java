/*
 * Stand-in for the Umeng feedback SDK, which no registry serves. Feedback is an outside service:
 * opening it only tells the user that it is not available in this build.
 */
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class UMFeedbackService {

    public static void enableNewReplyNotification(Context context, NotificationType type) {
    }

    public static void setGoBackButtonVisible() {
    }

    public static void openUmengFeedbackSDK(Context context) {
        Toast.makeText(context, "意见反馈服务在此版本中不可用", Toast.LENGTH_SHORT).show();
    }
}
