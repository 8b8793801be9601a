package com.calrabex.pursuitapp.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.R;

/**
 * Shows dialogs.
 */
public class DialogUtils {

    /**
     * Show dialog asking permission to allow notifications for events that the user follows
     *
     * @param context the context to show the dialog in
     */
    @SuppressLint("InflateParams")
    public static void checkPermissionForNotificationFromEvent(Context context) {
        // Without a signed-in user there is nowhere to store the answer, so nothing is shown.
        if (UserSingleton.getInstance().user == null) {
            return;
        }

        // ask only if the user hasn't answered yet
        Boolean notificationFromEventsStatus = UserUtils.getStatusPermissionForNotification(context, UserSingleton.getInstance().user.id);

        // Null means the user has never answered. A stored true or false suppresses the dialog for
        // good.
        if (notificationFromEventsStatus == null) {

            new MaterialDialog.Builder(context)
                    .title(R.string.you_followed_an_event)
                    .content(R.string.question_about_permission_for_notification_from_event)
                    .contentColor(ContextCompat.getColor(context, R.color.blackTransparent))
                    .negativeText(R.string.no_thanks_i_hate_fun)
                    .positiveText(R.string.yes_update_me_on_details)
                    .onPositive((dialog, which) -> UserUtils.savePermissionForNotificationFromEvents(context, UserSingleton.getInstance().user.id, true))
                    .onNegative((dialog, which) -> UserUtils.savePermissionForNotificationFromEvents(context, UserSingleton.getInstance().user.id, false))
                    .show();

        }

    }
}
