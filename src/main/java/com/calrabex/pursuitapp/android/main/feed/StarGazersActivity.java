/*
 * Lists the users who bumped a post, whose id arrives as the "postId" extra. A child listener on
 * postsRoot/postBumps/<postId> treats each child's key as a user id and adds it to or removes it
 * from starGazers, which the friends ListAdapter renders. Tapping a row opens ProfileActivity for
 * that user. If postId is missing, an error toast is shown and the activity finishes before any
 * binding happens.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fondesa.recyclerviewdivider.RecyclerViewDivider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.SimpleChildEventListener;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.main.profile.utils.friends.ListAdapter;
import com.calrabex.pursuitapp.android.utils.AuthActivity;

import java.util.ArrayList;
import java.util.List;

public class StarGazersActivity extends AuthActivity {
  @BindView(R.id.lToolbar) View lToolbar;
  @BindView(R.id.rvList) RecyclerView rvList;

  private ListAdapter listAdapter;
  /**
   * Holds user ids taken from snapshot keys, not User objects; the same list is shared with the
   * adapter.
   */
  private List<String> starGazers = new ArrayList<>();

  private String postId;

  private DatabaseReference dbRef;
  private ChildEventListener childListener;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_feed_star_gazers);
    postId = getIntent().getStringExtra("postId");
    if (postId == null) {
      Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
      finish();
      // Returning after finish() skips binding and the database listener, which both need postId.
      return;
    }
    ButterKnife.bind(this);
    setStatusBarTranslucent(true, lToolbar);
    setToolbar(R.string.star_gazers, true);

    // The adapter must exist before the listener starts, because its callbacks call listAdapter.
    startRecycler();
    startListener();
  }

  private void startRecycler() {
    listAdapter = new ListAdapter(this, starGazers);
    listAdapter.setListener(new ListAdapter.AdapterListener() {
      @Override public void onItemClick(User user) {
        Intent intent = new Intent(StarGazersActivity.this, ProfileActivity.class);
        intent.putExtra("userId", user.id);
        startActivity(intent);
      }

      @Override public void onAcceptRequestClick(User user) {
        // Not implemented
      }

      @Override public void onDeclineRequestClick(User user) {
        // Not implemented
      }
    });

    rvList.setAdapter(listAdapter);

    RecyclerViewDivider
        .with(this)
        .drawable(ContextCompat.getDrawable(this, R.drawable.friends_notifications_divider))
        .hideLastDivider()
        .build()
        .addTo(rvList);
  }

  private void startListener() {
    dbRef = FirebaseDatabase.getInstance()
        .getReference("postsRoot/postBumps")
        .child(postId);
    // keepSynced keeps this path's local copy up to date, so the list can fill from cache.
    dbRef.keepSynced(true);
    childListener = dbRef.addChildEventListener(new SimpleChildEventListener() {
      @Override public void onChildAdded(DataSnapshot snapshot, String id) {
        String friendId = snapshot.getKey();
        starGazers.add(snapshot.getKey());
        // The key was just appended, so indexOf gives the last position unless the same id was
        // already in the list, in which case it gives the earlier copy.
        listAdapter.notifyItemInserted(starGazers.indexOf(friendId));
      }

      @Override public void onChildRemoved(DataSnapshot snapshot) {
        String friendId = snapshot.getKey();
        // The position is found before removal, so the adapter can be told which row disappeared.
        int index = starGazers.indexOf(friendId);
        starGazers.remove(index);
        listAdapter.notifyItemRemoved(index);
      }
    });
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
    return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onDestroy() {
    if (dbRef != null && childListener != null) {
      dbRef.removeEventListener(childListener);
    }
    super.onDestroy();
  }
}
