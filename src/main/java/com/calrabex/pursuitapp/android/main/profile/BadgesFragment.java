/*
 * Shows a grid of badges and an "earned of total" counter for either the signed-in user or the
 * friend a ProfileActivity is showing. onCreateView picks the user and starts a live database
 * listener on that user's achievements. Each update turns the stored id-to-flag children into a
 * list via Achievements.prepareAchievementsList and rebuilds the grid. onDestroyView removes the
 * listener and stops syncing before the views are unbound.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.utils.BadgeItem;
import com.calrabex.pursuitapp.android.utils.Achievements;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.PursuitGridView;

import java.util.LinkedList;
import java.util.Locale;

public class BadgesFragment extends Fragment {

  @BindView(R.id.pgvGrid) PursuitGridView pgvGrid;
  @BindView(R.id.tvBadgesCounter) TextView tvBadgesCounter;

  /**
   * Read from the "isOtherUser" argument and false when there are no arguments.
   */
  private boolean isOtherUser = false;
  private ValueEventListener valueEventListener;
  private DatabaseReference databaseReference;
  private Unbinder unbinder;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (getArguments() != null) {
      isOtherUser = getArguments().getBoolean("isOtherUser", false);
    }

    View view = inflater.inflate(R.layout.fragment_main_profile_badges, container, false);
    unbinder = ButterKnife.bind(this, view);

    // Before any data arrives, the counter shows zero earned out of the full achievement count.
    tvBadgesCounter.setText(String.format(Locale.getDefault(), getString(R.string.badges_counter_format),
            0, Achievements.achievements.length));

    // The friend's user is used only when the host is a ProfileActivity and the argument asks for
    // it, and the signed-in user is used otherwise.
    if (getActivity() instanceof ProfileActivity && isOtherUser) {
      listenForAchievements(((ProfileActivity) getActivity()).friendUser.user);
    } else {
      listenForAchievements(UserSingleton.getInstance().user);
    }

    return view;
  }

  /**
   * A null user leaves the reference and listener unset, so onDestroyView skips their cleanup.
   */
  private void listenForAchievements(@Nullable User user) {
    if (user == null) {
      return;
    }

    // The path ends with the user's id, and keepSynced keeps that node cached locally until
    // onDestroyView turns it off.
    databaseReference = FirebaseDatabase.getInstance().getReference("usersRoot/achievements/" + user.id);
    databaseReference.keepSynced(true);
    valueEventListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        SparseBooleanArray booleanArray = new SparseBooleanArray(0);

        if (dataSnapshot.exists()) {
          for (DataSnapshot dsp : dataSnapshot.getChildren()) {
            // Each child key must parse as an integer id and its value must be a Boolean flag.
            booleanArray.put(Integer.parseInt(dsp.getKey()), (Boolean) dsp.getValue());
          }
        }

        // With no node, the empty array is still passed, so the grid is still rebuilt from the
        // list prepared for it.
        setAchievements(Achievements.prepareAchievementsList(booleanArray));
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // When the read is cancelled, the grid shows the plain Achievements.achievements array
        // instead.
        setAchievements(Achievements.achievements);
      }
    };

    databaseReference.addValueEventListener(valueEventListener);
  }

  private void setAchievements(Achievements.Achievement[] achievements) {
    // A callback can arrive after unbind has cleared the views, and in that case there is nothing
    // to redraw.
    if (pgvGrid == null) {
      return;
    }

    pgvGrid.removeAllViews();

    int activeAchievementsCounter = 0;
    LinkedList<View> views = new LinkedList<>();
    // Every achievement gets a badge view, and only those reporting active add to the counter.
    for (Achievements.Achievement achievement : achievements) {
      if (achievement.isActive()) {
        activeAchievementsCounter++;
      }

      views.add(new BadgeItem(getContext(), achievement).getView());
    }

    pgvGrid.setChilds(views);

    tvBadgesCounter.setText(String.format(Locale.getDefault(), getString(R.string.badges_counter_format),
            activeAchievementsCounter, achievements.length));
  }

  @Override
  public void onDestroyView() {
    // The listener is removed before unbinding so that no later update touches the cleared views.
    if (databaseReference != null && valueEventListener != null) {
      databaseReference.keepSynced(false);
      databaseReference.removeEventListener(valueEventListener);
    }

    unbinder.unbind();

    super.onDestroyView();
  }
}
