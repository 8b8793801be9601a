/*
 * Shows the posts of either the signed-in user or the user viewed in ProfileActivity. onCreateView
 * binds the views, then asks ApiService for a client asynchronously. Once a non-null client
 * arrives, it builds a ListHelper over the shared posts list, attaches the host's nested scroll
 * view, and calls init, which sets up the list and starts loading. Loading fetches flagged posts
 * first and then streams the user's posts through ListHelper, toggling the empty-state panel as
 * items are added or removed. The resume, pause and destroy callbacks are passed to listHelper
 * only once it exists.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListAdapter;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListHelper;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.util.LinkedList;

public class PostsFragment extends Fragment {
    @BindView(R.id.rvList) RecyclerView rvList;
    @BindView(R.id.llNoPosts) LinearLayout llNoPosts;
    @BindView(R.id.llButtons) LinearLayout llButtons;
    @BindView(R.id.tvDescription) TextView tvDescription;

    private LinkedList<ListItem> posts = new LinkedList<>();
    private Unbinder unbinder;
    private boolean isOtherUser = false;
    private ListHelper listHelper;

    public PostsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(getArguments() != null)
            isOtherUser = getArguments().getBoolean("isOtherUser", false);

        View view = inflater.inflate(R.layout.fragment_main_profile_posts, container, false);
        unbinder = ButterKnife.bind(this, view);

        // When viewing another user, the action buttons are hidden and the empty-state text
        // describes that user.
        if(isOtherUser) {
            llButtons.setVisibility(View.GONE);
            tvDescription.setText(R.string.this_user_has_not_made_any_posts_yet);
        }

        // If the client comes back null, no helper is created and the list stays empty with no
        // message.
        ApiService.getService(client -> {
            if(client != null) {
                listHelper = new ListHelper(getActivity(), rvList, posts, client, true);
                if(getActivity() instanceof MainActivity) {
                    listHelper.setNestedScrollView(((MainActivity) getActivity()).profileNestedScrollView);
                } else if(getActivity() instanceof ProfileActivity) {
                    listHelper.setNestedScrollView(((ProfileActivity) getActivity()).profileNestedScrollView);
                }
                init();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // listHelper is still null until the client callback has run, so lifecycle calls before
        // that are skipped.
        if(listHelper != null)
            listHelper.onResume();
    }

    @Override
    public void onPause() {
        if(listHelper != null)
            listHelper.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(listHelper != null)
            listHelper.onDestroy();
        super.onDestroy();
    }

    private void init() {
        startRecycler();
        // The viewed user is used only when both the host is ProfileActivity and isOtherUser is
        // set; otherwise the signed-in user is used.
        if(getActivity() instanceof ProfileActivity && isOtherUser)
            initUser(((ProfileActivity) getActivity()).friendUser.user);
        else
            initUser(UserSingleton.getInstance().user);
    }

    private void initUser(@Nullable User user) {
        // With no user, nothing is requested and the list stays empty.
        if(user == null) return;
        // Posts are requested only after flagged posts load successfully; a failure stops all
        // loading without any message.
        listHelper.getFlaggedPosts((success) -> {
            if(!success) {
                return;
            }
            listHelper.getPosts(user.id, new ListHelper.OnGetPostsListener() {
                @Override
                public void onChildAdded(@Nullable ListItem data) {
                    addListItem(data);
                }

                @Override
                public void onChildRemoved(@NonNull final String id) {
                    removeListItem(id);
                }
            });
        });
    }

    private void addListItem(@Nullable ListItem data) {
        // Visibility is recomputed only when the helper reports that the list changed. The null
        // check matters because callbacks can arrive after onDestroyView has unbound llNoPosts.
        if(listHelper.addListItem(data)) {
            if (llNoPosts != null)
                llNoPosts.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void removeListItem(@Nullable String id) {
        if(listHelper.removeListItem(id)) {
            if (llNoPosts != null)
                llNoPosts.setVisibility(posts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void startRecycler() {
        // The client callback may run after the view has been unbound, in which case rvList is
        // null and no list is set up.
        if(rvList == null) {
            return;
        }

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        ListAdapter adapter = new ListAdapter((BaseActivity) getActivity(), posts);
        rvList.setLayoutManager(llm);
        rvList.setAdapter(adapter);
        // The default animator is installed so its change animations can be turned off below,
        // leaving only insert and remove animations.
        rvList.setItemAnimator(new DefaultItemAnimator());
        rvList.setNestedScrollingEnabled(false);
        rvList.getLayoutManager().setAutoMeasureEnabled(true);
        ((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    @Override
    public void onDestroyView() {
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.llGoRun)
    public void goRunning() {
        MainActivity activity = ((MainActivity) getActivity());
        // Switches the bottom tab bar to index 2 only when a MainActivity host is present.
        if(activity != null)
            activity.bnTabs.setSelectedIndex(2, true);
    }
}
