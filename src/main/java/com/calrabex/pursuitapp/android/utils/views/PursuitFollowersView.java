/*
 * Shows a row of circular avatars for a list of user ids, followed by an optional "+N" badge for
 * the users who do not fit. The constructors that take attributes read sizes, spacing, colours,
 * the avatar limit and whether to show the badge. setFollowers then rebuilds every child view from
 * those values. Each avatar's image comes from Firebase Storage at images/users/<uid> and is
 * handed to Functions.setFirebaseUserImage. Errors are logged with XLog and reported to
 * FirebaseCrash instead of being thrown.
 */
package com.calrabex.pursuitapp.android.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.Functions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class PursuitFollowersView extends LinearLayoutCompat {
  private Context context;

  private static final int DEFAULT_ITEM_SIZE = 100;
  private static final int DEFAULT_DISTANCE = 0;
  private static final int DEFAULT_BORDER_WIDTH = 1;
  private static final int DEFAULT_MAX_ITEMS = 3;
  private static final int DEFAULT_BORDER_COLOR = Color.WHITE;
  private static final int DEFAULT_COUNTER_COLOR = Color.BLACK;
  private static final boolean DEFAULT_SHOW_COUNTER = true;

  /**
   * These fields start at the defaults so a view created in code without attributes still has
   * sizes, limits and colours; parseTypedArray overwrites all of them when attributes are present.
   */
  private int itemSize = DEFAULT_ITEM_SIZE;
  private int distanceBetweenItems = DEFAULT_DISTANCE;
  private int borderWidth = DEFAULT_BORDER_WIDTH;
  private int maxItems = DEFAULT_MAX_ITEMS;
  private int avatarBorderColor = DEFAULT_BORDER_COLOR;
  private int counterColor = DEFAULT_COUNTER_COLOR;
  private boolean showCounterOfHiddenItems = DEFAULT_SHOW_COUNTER;

  public PursuitFollowersView(Context context) {
    super(context);

    this.context = context;
  }

  public PursuitFollowersView(Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;
    parseAttrs(context, attrs);
  }

  public PursuitFollowersView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.context = context;
    parseAttrs(context, attrs, defStyleAttr);
  }

  /**
   * With only an AttributeSet, no default style attribute is applied (0), so values come from the
   * XML tag and the theme.
   */
  private void parseAttrs(Context context, AttributeSet attrs) {
    TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PursuitFollowersView, 0, 0);

    parseTypedArray(themedAttributes);
  }

  private void parseAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray themedAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PursuitFollowersView, defStyleAttr, 0);

    parseTypedArray(themedAttributes);
  }

  /**
   * The dimension defaults are raw pixel counts, not dp: a missing item_size gives 100 px and a
   * missing border_width gives 1 px.
   */
  private void parseTypedArray(TypedArray themedAttributes) {
    itemSize = themedAttributes.getDimensionPixelSize(R.styleable.PursuitFollowersView_item_size, DEFAULT_ITEM_SIZE);
    distanceBetweenItems = themedAttributes.getDimensionPixelSize(R.styleable.PursuitFollowersView_distance_between_items, DEFAULT_DISTANCE);
    borderWidth = themedAttributes.getDimensionPixelSize(R.styleable.PursuitFollowersView_border_width, DEFAULT_BORDER_WIDTH);
    maxItems = themedAttributes.getInt(R.styleable.PursuitFollowersView_max_items, DEFAULT_MAX_ITEMS);
    avatarBorderColor = themedAttributes.getColor(R.styleable.PursuitFollowersView_border_color, DEFAULT_BORDER_COLOR);
    counterColor = themedAttributes.getColor(R.styleable.PursuitFollowersView_counter_color, DEFAULT_COUNTER_COLOR);
    showCounterOfHiddenItems = themedAttributes.getBoolean(R.styleable.PursuitFollowersView_show_hidden_counter, DEFAULT_SHOW_COUNTER);
    // The TypedArray must not be read after recycle, so every attribute is copied into fields
    // first.
    themedAttributes.recycle();
  }

  /**
   * Must run after the attributes are parsed, because it reads every layout field; each call
   * discards the previous children.
   */
  public void setFollowers(@NonNull List<String> followers) {
    // Copies the caller's list so the loop and the counter work on one snapshot even if the caller
    // changes its list afterwards.
    final List<String> users = new ArrayList<>();
    users.addAll(followers);

    try {
      removeAllViews();

      // An empty list or a non-positive maxItems leaves the view with no children; this path
      // returns without reaching the final invalidate, so it invalidates here.
      if (users.isEmpty() || maxItems <= 0) {
        invalidate();

        return;
      }

      // Draws min(maxItems, size) avatars, so a short list never indexes past its end.
      for (int i = 0; i < maxItems && i < users.size(); i++) {
        String uid = users.get(i);
        LayoutParams params = new LayoutParams(itemSize, itemSize);

        // Only avatars after the first get a left margin, so the spacing falls between items and
        // not before the first one.
        if (i > 0) {
          params.setMargins(distanceBetweenItems, 0, 0, 0);
        } else {
          params.setMargins(0, 0, 0, 0);
        }

        CircleImageView avatar = new CircleImageView(context);
        avatar.setLayoutParams(params);
        avatar.setBorderColor(avatarBorderColor);
        avatar.setBorderWidth(borderWidth);

        // The image lookup has its own try, so a failure for one user is logged and that avatar is
        // still added without blocking the rest.
        try {
          StorageReference storageReference = FirebaseStorage.getInstance().getReference()
              .child("images")
              .child("users")
              .child(uid);

          Functions.setFirebaseUserImage(context, storageReference, avatar, false, null);
        } catch (Exception e) {
          XLog.e(e.getMessage(), e);
          FirebaseCrash.report(e);
        }

        addView(avatar);
      }

      // The badge stands for the users beyond maxItems; for example 5 followers with maxItems 3
      // give three avatars and "+2". No badge is added when everyone fits or when
      // showCounterOfHiddenItems is false.
      if (users.size() > maxItems && showCounterOfHiddenItems) {
        int counter = users.size() - maxItems;
        String counterText = "+" + counter;

        // The badge uses the same square size and left spacing as an avatar so it lines up as one
        // more item in the row.
        LayoutParams params = new LayoutParams(itemSize, itemSize);
        params.setMargins(distanceBetweenItems, 0, 0, 0);

        TextView counterView = new TextView(context);
        counterView.setLayoutParams(params);
        counterView.setBackground(ContextCompat.getDrawable(context, R.drawable.event_follower_count));
        counterView.setGravity(Gravity.CENTER);
        counterView.setTextColor(counterColor);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        counterView.setTypeface(null, Typeface.BOLD);
        counterView.setText(counterText);

        addView(counterView);
      }
    } catch (Exception e) {
      XLog.e(getClass().getSimpleName() + ": set followers problem", e);
      FirebaseCrash.report(e);
    }

    invalidate();
  }
}
