/*
 * Shows the current user's notifications in a list, copying
 * UserSingleton.getInstance().notifications into a local list sorted newest first. Updates arrive
 * as broadcasts with the NOTIFICATIONSCHANGED action. An "onDataChange" broadcast reloads the
 * whole list, while "onChildAdded" with a "key" extra inserts the one matching notification.
 * Tapping a row opens the profile, post or chat screen, passing the notification's targetID. The
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Notification;
import com.calrabex.pursuitapp.android.main.feed.utils.notifications.ListAdapter;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationsActivity extends AuthActivity {
  @BindView(R.id.lToolbar) View lToolbar;
  @BindView(R.id.rlNoNotifications) RelativeLayout rlNoNotifications;
  @BindView(R.id.rvList) RecyclerView rvList;

  private ListAdapter listAdapter;
  /**
   * The same list instance is handed to ListAdapter, so every change to it must be followed by a
   * matching notify call.
   */
  private List<Notification> notifications = new ArrayList<>();

  private BroadcastReceiver notificationsReceiver;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_feed_notifications);
    ButterKnife.bind(this);
    setStatusBarTranslucent(true, lToolbar);

    setToolbar(R.string.notifications, true);

    // Must run before putAllNotifications below, which calls listAdapter.notifyDataSetChanged.
    startRecycler();

    notificationsReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the adapter exists are dropped.
        if (listAdapter == null) return;
        String action = intent.getStringExtra("action");
        if (action.equals("onDataChange")) {
          putAllNotifications();
          // Returns early because putAllNotifications sets the placeholder's visibility itself.
          return;
        } else {
          String notificationId = intent.getStringExtra("key");
          // Any other action, or a missing key, leaves the list untouched; the empty-state view is
          // still refreshed below.
          if (notificationId != null && action.equals("onChildAdded")) {
            Notification notification = null;
            // The added item is looked up by id in the singleton's list; if no notification there
            // has that id, nothing is inserted.
            for (Notification notificationInner : UserSingleton.getInstance().notifications) {
              if (notificationId.equals(notificationInner.id)) {
                notification = notificationInner;
                break;
              }
            }

            if (notification != null) {
              notifications.add(notification);
              changeNotificationsOrder();
              // The position is read after sorting, because the new item may land anywhere; the
              // newest item, for example, goes to index 0.
              listAdapter.notifyItemInserted(notifications.indexOf(notification));
            }
          }
        }
        rlNoNotifications.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
      }
    };
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.calrabex.pursuitapp.android.NOTIFICATIONSCHANGED");
    registerReceiver(notificationsReceiver, intentFilter);

    putAllNotifications();
  }

  private void putAllNotifications() {
    // With nothing in the singleton's list, only the placeholder is shown and the method returns
    // before copying.
    if (UserSingleton.getInstance().notifications.isEmpty()) {
      notifications.clear();
      listAdapter.notifyDataSetChanged();
      rlNoNotifications.setVisibility(View.VISIBLE);
      return;
    }
    // The list is cleared before copying, so items inserted by earlier onChildAdded broadcasts are
    // not doubled.
    notifications.clear();
    notifications.addAll(UserSingleton.getInstance().notifications);
    changeNotificationsOrder();
    listAdapter.notifyDataSetChanged();
    rlNoNotifications.setVisibility(View.GONE);
  }

  private void changeNotificationsOrder() {
    if (notifications.isEmpty()) return;
    final SimpleDateFormat formatter = Functions.getTorontoDateFormat();

    // Newest first
    Collections.sort(notifications, (Notification lhs, Notification rhs) -> {
      try {
        // Date.compareTo returns -1, 0 or 1, and swapping the signs gives descending order: if lhs
        // is 09:00 and rhs is 10:00, compareTo gives -1, this returns 1, and lhs sorts after rhs.
        // Equal dates fall through to 0.
        switch (formatter.parse(lhs.date).compareTo(formatter.parse(rhs.date))) {
          case -1:
            return 1;
          case 1:
            return -1;
        }
      } catch (ParseException e) {
        // A date that cannot be parsed is logged and reported, and the pair is treated as equal.
        XLog.e(e.getMessage(), e);
        FirebaseCrash.report(e);
      }
      return 0;
    });
  }

  private void startRecycler() {
    listAdapter = new ListAdapter(this, notifications);
    listAdapter.setOnClickListener(new ListAdapter.OnNotificationClickListener() {
      @Override public void onProfileClick(Notification notification) {
        Intent intent = new Intent(NotificationsActivity.this, ProfileActivity.class);
        intent.putExtra("userId", notification.targetID);
        startActivity(intent);
      }

      @Override public void onPostClick(Notification notification) {
        Intent intent = new Intent(NotificationsActivity.this, ExpandedPostActivity.class);
        intent.putExtra("postId", notification.targetID);
        startActivity(intent);
      }

      @Override public void onChatClick(Notification notification) {
        Intent intent = new Intent(NotificationsActivity.this, ChatActivity.class);
        intent.putExtra("chatId", notification.targetID);
        startActivity(intent);
      }
    });

    rvList.setAdapter(listAdapter);

    // Draws a divider between rows but not after the last one.
    RecyclerViewDivider
        .with(this)
        .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
        .hideLastDivider()
        .build()
        .addTo(rvList);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
    return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onDestroy() {
    if (notificationsReceiver != null) {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // the exception is only logged, so destruction still completes.
      try {
        unregisterReceiver(notificationsReceiver);
      } catch (IllegalArgumentException e) {
        XLog.e(e.getMessage(), e);
      }
      // Nulled so a later call skips the unregister.
      notificationsReceiver = null;
    }
    super.onDestroy();
  }
}
