/*
 * Keeps a caller-owned list of feed items in step with a RecyclerView, filling it page by page
 * from one user's branch in the Firebase Realtime Database ("walls", or "profiles" when posts is
 * true), ordered by the date child. getPosts detaches the previous session, attaches a removal
 * listener and a scroll trigger, then listens to the first page; every key received goes through
 * onChildAdded, which records it, advances lastDate, skips flagged posts and fetches the full post
 * before handing the built item to the caller's OnGetPostsListener. addListItem and removeListItem
 * keep the list sorted newest first and notify the adapter. getFlaggedPosts loads the user's
 * flagged keys into hiddenPosts and then keeps watching for new ones. A units-changed broadcast
 * pushes the unit setting into run items; the host must forward onResume, onPause and onDestroy,
 * and onDestroy detaches every listener and the receiver.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.firebase.PostUtils;
import com.calrabex.pursuitapp.android.firebase.SimpleChildEventListener;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.BroadcastedRunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.RunItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils.CommentsPostItemAbstract;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListHelper {
    /**
     * Replaced in the constructor by the caller's list, which is kept by reference, so changes
     * made here are seen by whoever else holds that list.
     */
    private LinkedList<ListItem> listItems = new LinkedList<>();
    /**
     * Keys of posts the user has flagged; onChildAdded skips these, and the flagged listener
     * removes them from the list as they arrive.
     */
    private List<String> hiddenPosts = new ArrayList<>();
    private FragmentActivity context;
    private RecyclerView recyclerView;
    private boolean isLoading = false;
    private BroadcastReceiver unitsBroadcastReceiver;
    /**
     * Unit setting passed to run items; 0 is used whenever no user is signed in.
     */
    private int unitsOfMeasure = 0;
    /**
     * Highest date value seen in the current session; getNextPage starts its query here.
     */
    private Double lastDate = null;
    private int perPage = 5;
    /**
     * Keys already handled in the current session, so that the live first-page listener and
     * getNextPage never process the same child twice; resetWall clears it.
     */
    private List<String> gettedIds = new ArrayList<>();
    private DatabaseReference wallReference;
    private SimpleChildEventListener wallRemoveListener;
    private Query firstPageQuery;
    private SimpleChildEventListener firstPageListener;
    private NestedScrollView nestedScrollView;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    private DatabaseReference flaggedReference;
    private SimpleChildEventListener flaggedListener;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Selects the "profiles" branch and NestedScrollView paging when true, and the "walls" branch
     * and RecyclerView paging when false.
     */
    private boolean posts;
    private ApiClient apiClient;

    public ListHelper(@NonNull FragmentActivity context, @NonNull RecyclerView recyclerView, @NonNull LinkedList<ListItem> listItems, @NonNull ApiClient apiClient, boolean posts) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.listItems = listItems;
        this.apiClient = apiClient;
        this.posts = posts;
        // Reading the stored setting needs a user id; with no user the field stays 0.
        if (UserSingleton.getInstance().user != null) {
            unitsOfMeasure = UserUtils.getUnitsOfMeasure(context, UserSingleton.getInstance().user.id);
        }
        // Applies the unit setting to any items already in the caller's list.
        updateUnitsOrMeasure();
        addUnitsBroadcastReceiver();
    }

    public void setNestedScrollView(NestedScrollView nestedScrollView) {
        this.nestedScrollView = nestedScrollView;
    }

    private void addUnitsBroadcastReceiver() {
        // Guards against registering a second receiver for the same helper.
        if (unitsBroadcastReceiver != null) return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calrabex.pursuitapp.android.UNITSCHANGED");

        unitsBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UserSingleton.getInstance().user != null) {
                    unitsOfMeasure = UserUtils.getUnitsOfMeasure(context, UserSingleton.getInstance().user.id);
                } else {
                    unitsOfMeasure = 0;
                }
                updateUnitsOrMeasure();
            }
        };

        // The receiver stays registered until onDestroy unregisters it.
        if (context != null) {
            context.registerReceiver(unitsBroadcastReceiver, intentFilter);
        }
    }

    private void updateUnitsOrMeasure() {
        // Sets the units on every BroadcastedRunItem and RunItem in the list; other item types are
        // left alone.
        if (listItems.isEmpty()) return;

        for (ListItem listItem : listItems) {
            if (listItem instanceof BroadcastedRunItem) {
                ((BroadcastedRunItem) listItem).setUnitsOfMeasure(unitsOfMeasure);
            }

            if (listItem instanceof RunItem) {
                ((RunItem) listItem).setUnitsOfMeasure(unitsOfMeasure);
            }
        }
    }

    /**
     * Forwards the host's resume to broadcasted run items only.
     */
    public void onResume() {
        if (listItems.isEmpty()) return;

        for (ListItem listItem : listItems) {
            if (!(listItem instanceof BroadcastedRunItem)) continue;

            ((BroadcastedRunItem) listItem).onResume();
        }
    }

    /**
     * Forwards the host's pause to broadcasted run items only.
     */
    public void onPause() {
        if (listItems.isEmpty()) return;

        for (ListItem listItem : listItems) {
            if (!(listItem instanceof BroadcastedRunItem)) continue;

            ((BroadcastedRunItem) listItem).onPause();
        }
    }

    public void onDestroy() {
        resetWall();
        removeFlaggedListener();

        // Nulling the field after unregistering means a second onDestroy call does not unregister
        // again.
        if (unitsBroadcastReceiver != null) {
            context.unregisterReceiver(unitsBroadcastReceiver);
            unitsBroadcastReceiver = null;
        }

        if (listItems.isEmpty()) return;

        for (ListItem listItem : listItems) {
            // Comment items and broadcasted run items each get their own teardown call.
            if (listItem instanceof CommentsPostItemAbstract) ((CommentsPostItemAbstract) listItem).onDestroy();
            if (!(listItem instanceof BroadcastedRunItem)) continue;

            ((BroadcastedRunItem) listItem).onDestroy();
        }
    }

    // Newest items first
    public void sortList() {
        Collections.sort(listItems, (o1, o2) -> {
            // Reverses the sign of compareTo so that a later dateTime sorts before an earlier one.
            switch (o1.dateTime.compareTo(o2.dateTime)) {
                case 1:
                    return -1;
                case -1:
                    return 1;
                default:
                    return 0;
            }
        });
    }

    /**
     * Returns false for null or when an item with the same postId (null-safe comparison) is
     * already present; otherwise returns true.
     */
    public boolean addListItem(@Nullable ListItem listItem) {
        if (listItem == null) return false;

        boolean exist = false;

        for (ListItem item : listItems) {
            if (TextUtils.equals(item.postId, listItem.postId)) exist = true;
        }

        if (!exist) {
            listItems.add(listItem);
            // Sorting happens before the lookup, so indexOf returns the item's final position; for
            // example, an item newer than all three present items is inserted at 0.
            sortList();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            adapter.notifyItemInserted(listItems.indexOf(listItem));

            return true;
        }

        return false;
    }

    /**
     * Removes only the first item whose postId matches and returns true; returns false when the id
     * is null, the list is empty or there is no match.
     */
    public boolean removeListItem(@Nullable String postId) {
        if (postId == null || listItems.isEmpty()) return false;

        for (ListItem item : listItems) {
            if (!TextUtils.equals(item.postId, postId)) continue;

            // Broadcasted run items are torn down before they leave the list.
            if (item instanceof BroadcastedRunItem) {
                ((BroadcastedRunItem) item).onDestroy();
            }

            int position = listItems.indexOf(item);

            listItems.remove(position);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            adapter.notifyItemRemoved(position);

            // Returning right after the removal keeps the loop from advancing on a list that has
            // just been changed.
            return true;
        }

        return false;
    }

    /**
     * Needs a signed-in user, since user.id is read without a check; hiddenPosts is filled before
     * onComplete(true) is called.
     */
    public void getFlaggedPosts(@NonNull Utils.OnCompleteListener onCompleteListener) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                .getReference("postsRoot/flaggedPosts/" + UserSingleton.getInstance().user.id);

        databaseReference.keepSynced(true);

        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        hiddenPosts.add(child.getKey());
                    }
                }

                onCompleteListener.onComplete(true);

                // Firebase calls onChildAdded for every existing child when a child listener is
                // attached, so keys already read are added to hiddenPosts again; contains checks
                // are not affected.
                listenForPostHidding(databaseReference);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure nothing is added to hiddenPosts, and no flagged listener is attached.
                onCompleteListener.onComplete(false);
            }
        });
    }

    private void removeFlaggedListener() {
        if (flaggedReference != null && flaggedListener != null) {
            flaggedReference.removeEventListener(flaggedListener);
        }
        // The fields are cleared even when only one of them was set.
        flaggedReference = null;
        flaggedListener = null;
    }

    private void listenForPostHidding(DatabaseReference databaseReference) {
        // Detaching the previous listener first means at most one flagged listener is active.
        removeFlaggedListener();
        flaggedReference = databaseReference;
        flaggedListener = new SimpleChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (!dataSnapshot.exists()) return;

                String postID = dataSnapshot.getKey();
                hiddenPosts.add(postID);
                for (ListItem listItem : listItems) {
                    if(TextUtils.equals(listItem.postId, postID)){

                        int position = listItems.indexOf(listItem);
                        listItems.remove(position);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        adapter.notifyItemRemoved(position);
                        // Stops at the first match, because the list was just changed while it was
                        // being iterated.
                        break;
                    }
                }
            }
        };
        databaseReference.addChildEventListener(flaggedListener);
    }

    /**
     * limitToFirst(1) fetches at most one child, just enough to test whether the user's branch has
     * any entries; a read error is reported as false.
     */
    public void checkIfFeedExists(@NonNull String userId, @NonNull CheckFeedExistsListener checkFeedExistsListener) {
        FirebaseDatabase.getInstance()
                .getReference("postsRoot")
                .child(getBranch())
                .child(userId)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        checkFeedExistsListener.onExists(dataSnapshot.exists());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        checkFeedExistsListener.onExists(false);
                    }
                });
    }

    public void getPosts(@NonNull String userId, @NonNull OnGetPostsListener onGetPostsListener) {
        // resetWall must run first to detach the old listeners and clear gettedIds, and initWall
        // must run before initFirstPage, because the first-page query is built on wallReference.
        resetWall();

        initWall(userId, onGetPostsListener);

        initFirstPage(onGetPostsListener);
    }

    private void resetWall() {
        // A null lastDate blocks getNextPage until a post from the first page has been received.
        lastDate = null;

        if (firstPageQuery != null && firstPageListener != null) {
            firstPageQuery.removeEventListener(firstPageListener);
            firstPageListener = null;
            firstPageQuery = null;
        }

        if (wallReference != null && wallRemoveListener != null) {
            wallReference.removeEventListener(wallRemoveListener);
            wallRemoveListener = null;
            wallReference = null;
        }

        if (scrollListener != null) {
            // Both the RecyclerView scroll listener and the NestedScrollView listener added in
            // initWall are removed here.
            recyclerView.removeOnScrollListener(scrollListener);
        }

        if (nestedScrollView != null && scrollChangedListener != null) {
            nestedScrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        }
        scrollChangedListener = null;

        gettedIds = new ArrayList<>();
    }

    private void initWall(@NonNull String userId, @NonNull OnGetPostsListener onGetPostsListener) {
        wallReference = FirebaseDatabase.getInstance().getReference("postsRoot").child(getBranch()).child(userId);

        wallRemoveListener = new SimpleChildEventListener() {
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Passes the key of every child removed from the wall to the caller.
                onGetPostsListener.onChildRemoved(dataSnapshot.getKey());
            }
        };

        wallReference.keepSynced(true);

        wallReference.addChildEventListener(wallRemoveListener);

        if (posts) {
            if (nestedScrollView != null) {
                scrollChangedListener = () -> {
                    View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);

                    // How far the content extends below the visible area; for example, a bottom of
                    // 5000, a height of 1800 and a scrollY of 1500 give 1700, which is within
                    // 2000, so the next page is requested.
                    int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));

                    if (diff <= 2000) {

                        int tab = 0;

                        // When the context is neither activity, tab stays 0 and no page is
                        // requested.
                        if (context instanceof MainActivity) {
                            tab = ((MainActivity) context).profileActiveTab;
                        } else if (context instanceof ProfileActivity) {
                            tab = ((ProfileActivity) context).profileActiveTab;
                        }
                        // Only page while the posts tab is shown
                        if (tab != 3) {
                            return;
                        }
                        getNextPage(onGetPostsListener);
                    }
                };
                nestedScrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
            }
        } else {
            // The cast requires the RecyclerView to use a LinearLayoutManager; the page and count
            // arguments are ignored, because paging goes by lastDate.
            scrollListener = new EndlessRecyclerViewScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    getNextPage(onGetPostsListener);
                }
            };

            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    private void initFirstPage(@NonNull OnGetPostsListener onGetPostsListener) {
        // Returns the perPage (5) children with the smallest date values; the listener stays live,
        // so children entering that window later are delivered as well.
        firstPageQuery = wallReference
                .orderByChild("date")
                .limitToFirst(perPage);

        firstPageListener = new SimpleChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (gettedIds.contains(dataSnapshot.getKey())) {
                    return;
                }
                ListHelper.this.onChildAdded(dataSnapshot, onGetPostsListener);
            }
        };

        firstPageQuery.keepSynced(true);

        firstPageQuery.addChildEventListener(firstPageListener);
    }

    private void getNextPage(@NonNull OnGetPostsListener onGetPostsListener) {
        // isLoading prevents a second request while one is still pending.
        if (lastDate == null || isLoading) {
            return;
        }

        isLoading = true;

        wallReference
                .orderByChild("date")
                .startAt(lastDate)
                .limitToFirst(perPage + 1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Cleared before the children are processed, and also on cancellation, so
                        // paging can continue or retry.
                        isLoading = false;

                        if (dataSnapshot.exists()) {
                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                if (gettedIds.contains(child.getKey())) {
                                    continue;
                                }
                                onChildAdded(child, onGetPostsListener);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        isLoading = false;
                    }
                });

    }

    private void onChildAdded(DataSnapshot dataSnapshot, @NonNull OnGetPostsListener onGetPostsListener) {
        if (!dataSnapshot.exists()) {
            return;
        }

        // The key is recorded before any early return, so flagged posts and posts that fail to
        // load are not fetched again.
        gettedIds.add(dataSnapshot.getKey());

        // Every wall child must have a numeric date child; if it is missing, the cast or the
        // unboxing fails.
        double date = ((Number) dataSnapshot.child("date").getValue()).doubleValue();

        // lastDate only grows, so the next page always starts after the newest date
        // seen so far, including hidden posts and posts that fail to load.
        if (lastDate == null || date > lastDate) {
            lastDate = date;
        }

        if (hiddenPosts.contains(dataSnapshot.getKey())) {
            return;
        }

        // The full post is fetched asynchronously; a missing snapshot or an unconvertible post is
        // dropped without notifying the caller.
        PostUtils.getPostSnapshot(dataSnapshot.getKey(),
                false,
                postDataSnapshot -> {

                    if (postDataSnapshot == null) {
                        return;
                    }

                    Post post = PostUtils.convertDataSnapshotToPost(postDataSnapshot);

                    if (post == null) {
                        return;
                    }

                    ListItem listItem = PostUtils.convertPostToFeedListItem(context, post, apiClient);

                    // The converted item may be null; addListItem ignores null.
                    onGetPostsListener.onChildAdded(listItem);
                });
    }

    private String getBranch() {
        // Branch name used by both checkIfFeedExists and initWall.
        return posts ? "profiles" : "walls";
    }

    public interface OnGetPostsListener {
        /**
         * Receives each built item, which may be null, in the order the post fetches complete.
         */
        void onChildAdded(@Nullable ListItem listItem);

        void onChildRemoved(@NonNull String postId);
    }

    public interface CheckFeedExistsListener {
        /**
         * Receives true only when the user's branch has at least one child.
         */
        void onExists(@NonNull boolean val);
    }
}
