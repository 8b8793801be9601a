/*
 * Renders a compact cluster of avatars for a list of user ids, stored under images/users/<uid> in
 * Firebase Storage. One id gives a single 46dp circular avatar built in code. Two or more ids
 * inflate a prepared layout chosen by count, fill its photo slots and, past three, its counter
 * text. Every call clears the previous content, and failures are logged and reported rather than
 * thrown.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.Functions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PursuitFriendsView extends LinearLayoutCompat {
  private Context context;

  /**
   * Size in dp for the single avatar, converted to pixels with the display metrics when used.
   */
  private static final int DEFAULT_SIZE = 46;

  public PursuitFriendsView(Context context) {
    super(context);

    this.context = context;
  }

  public PursuitFriendsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
  }

  public PursuitFriendsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.context = context;
  }

  /**
   * A null or empty list leaves the view empty. Each call removes the old children first, so
   * repeated calls replace the cluster rather than adding to it.
   */
  public void setThumbnails(List<String> userIds) {
    removeAllViewsInLayout();

    if (userIds == null || userIds.isEmpty()) {
      invalidate();

      return;
    }

    try {
      StorageReference storageReference = FirebaseStorage.getInstance().getReference()
          .child("images")
          .child("users");

      if (userIds.size() == 1) {
        String uid = userIds.get(0);
        // Converts 46dp into pixels for this screen's density, so the avatar is the same physical
        // size on every display.
        int pix = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE, getResources().getDisplayMetrics());

        LayoutParams params = new LayoutParams(pix, pix);

        CircleImageView avatar = new CircleImageView(context);
        avatar.setLayoutParams(params);
        avatar.setBorderWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        avatar.setBorderColor(Color.WHITE);

        Functions.setFirebaseUserImage(context, storageReference.child(uid), avatar, false, null);

        addView(avatar);
      } else if (userIds.size() >= 2){
        // The layout is inflated with no parent, so it is added to this view below; getLayout
        // picks the file from the list size.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(getLayout(userIds), null);
        if (layout == null) {
          invalidate();
          return;
        }

        String uid = userIds.get(0);
        CircleImageView imageView1 = layout.findViewById(R.id.civPhoto1);
        // Each slot is looked up by id and skipped when absent, so a layout without a given slot
        // simply shows fewer photos.
        if (imageView1 != null) {
          Functions.setFirebaseUserImage(context, storageReference.child(uid), imageView1, false, null);
        }

        uid = userIds.get(1);
        CircleImageView imageView2 = layout.findViewById(R.id.civPhoto2);
        if (imageView2 != null) {
          Functions.setFirebaseUserImage(context, storageReference.child(uid), imageView2, false, null);
        }

        // The third photo is filled only when a third id exists; with exactly two ids the two-item
        // layout is used and this branch is skipped.
        if (userIds.size() >= 3) {
          uid = userIds.get(2);
          CircleImageView imageView3 = layout.findViewById(R.id.civPhoto3);
          if (imageView3 != null) {
            Functions.setFirebaseUserImage(context, storageReference.child(uid), imageView3, false, null);
          }
        }

        // Three ids are shown as photos and the rest are counted; for example 5 ids give "+2" in
        // tvCounter, and exactly 3 ids leave the counter text untouched.
        if (userIds.size() > 3) {
          int counter = userIds.size() - 3;
          String text = "+" + counter;

          TextView tvCounter = layout.findViewById(R.id.tvCounter);
          if (tvCounter != null) {
            tvCounter.setText(text);
          }
        }

        addView(layout);
      }
    } catch (Exception e) {
      XLog.e(getClass().getSimpleName() + ": set friends problem", e);
      FirebaseCrash.report(e);
    }

    invalidate();
  }

  @LayoutRes
  private int getLayout(@NonNull List<String> userIds) {
    switch (userIds.size()) {
      case 2:
        return R.layout.view_pursuit_friends_2_items;
      case 3:
        return R.layout.view_pursuit_friends_3_items;
      default:
        return R.layout.view_pursuit_friends_many_items;
    }
  }
}
