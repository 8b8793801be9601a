/*
 * Shows a single feed post on its own screen, using the feed list adapter with a one-item list.
 * After onCreate checks the postId extra, the work runs through a chain of callbacks. getApiClient
 * obtains an ApiClient, getPost loads the post snapshot and converts it to a feed ListItem, and
 * startRecycler shows that item. Any failure along the chain logs the error, shows a toast and
 * closes the screen.
 */
package com.calrabex.pursuitapp.android.main.feed;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.ApiClient;
import com.calrabex.pursuitapp.android.api.ApiService;
import com.calrabex.pursuitapp.android.firebase.PostUtils;
import com.calrabex.pursuitapp.android.firebase.models.Post;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListAdapter;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils.PostItemAbstract;
import com.calrabex.pursuitapp.android.utils.AuthActivity;

import java.util.LinkedList;

public class ExpandedPostActivity extends AuthActivity {

    @BindView(R.id.lToolbar)
    View lToolbar;
    @BindView(R.id.rvList)
    RecyclerView rvList;

    private String postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_feed_expanded_post);

        postId = getIntent().getStringExtra("postId");
        if (postId == null) {
            // Returns before view binding, so no view field is used when the extra is missing.
            showErrorAndClose(new Exception("postId is null"));
            return;
        }

        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.expanded_post, true);

        getApiClient();
    }

    private void getApiClient() {
        ApiService.getService(apiClient -> {
            if (apiClient != null) {
                getPost(apiClient);
            } else {
                showErrorAndClose(new Exception("apiClient is null"));
            }
        });
    }

    private void getPost(ApiClient apiClient) {
        // A null snapshot gets its own message saying the post no longer exists, rather than the
        // generic error.
        PostUtils.getPostSnapshot(postId, true, dataSnapshot -> {
            if (dataSnapshot == null) {
                showErrorAndClose(new Exception("dataSnapshot is null"), R.string.this_post_no_longer_exists);
            } else {
                Post post = PostUtils.convertDataSnapshotToPost(dataSnapshot);
                if (post != null) {
                    // The post is converted only after an ApiClient has been obtained, because the
                    // converter takes it as an argument.
                    ListItem listItem = PostUtils.convertPostToFeedListItem(ExpandedPostActivity.this, post, apiClient);
                    startRecycler(listItem);
                } else {
                    showErrorAndClose(new Exception("post is null"));
                }
            }
        });
    }

    private void startRecycler(ListItem listItem) {
        if (listItem != null) {
            LinkedList<ListItem> list = new LinkedList<>();
            list.add(listItem);

            // The cast requires the converted item to be a PostItemAbstract. finish is registered
            // as its actions listener, so any action reported by the post closes this screen.
            PostItemAbstract postItem = (PostItemAbstract) listItem;
            postItem.setOnActionsListener(this::finish);

            ListAdapter listAdapter = new ListAdapter(this, list);
            rvList.setAdapter(listAdapter);
        } else {
            showErrorAndClose(new Exception("listItem is null"));
        }
    }

    private void showErrorAndClose(Exception e) {
        showErrorAndClose(e, R.string.unexpected_error_occured);
    }

    /**
     * Every error path ends here: the exception is logged, the chosen message is shown and the
     * activity finishes.
     */
    private void showErrorAndClose(Exception e, @StringRes int message) {
        XLog.e(e.getMessage(), e);
        Toast.makeText(ExpandedPostActivity.this, message, Toast.LENGTH_LONG)
                .show();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }
}
