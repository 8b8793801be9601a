/*
 * Shows a profile by adding one ProfileFragment to the container, picked by the "userId" intent
 * extra. If that id matches the signed-in user in UserSingleton, the fragment is added with no
 * arguments and friendUser stays null. Otherwise the user is fetched asynchronously with
 * User.getById. Once the user is found, friendUser wraps it and the fragment gets
 * isOtherUser=true. A missing id, a null user or a cancelled lookup shows an error toast and
 * closes the screen.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.FriendUser;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

public class ProfileActivity extends AuthActivity {

    public NestedScrollView profileNestedScrollView;
    public int profileActiveTab = 0;
    /**
     * Null for the signed-in user's own profile; set only after another user has loaded.
     */
    public FriendUser friendUser = null;

    @BindView(R.id.lToolbar) public View lToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_profile_profile);
        // Must follow setContentView, or lToolbar can't be found and binding throws.
        ButterKnife.bind(this);

        // Uses lToolbar, so it depends on the bind call above.
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(null, true);

        String userId = getIntent().getStringExtra("userId");
        // The return after problemWithUser stops any fragment being added to a finishing activity.
        if (userId == null) {
            problemWithUser();
            return;
        }

        // When nobody is signed in, the null check routes to the lookup branch and avoids a
        // NullPointerException.
        if (UserSingleton.getInstance().user != null && UserSingleton.getInstance().user.id.equals(userId)) {
            friendUser = null;
            ProfileFragment fragment = new ProfileFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.flFragmentContainer, fragment).commit();
        } else {
            // Reads the same extra again, so it equals userId.
            User.getById(getIntent().getStringExtra("userId"), new User.OnGetUserListener() {
                @Override
                public void onUser(User user) {
                    if (user == null) {
                        problemWithUser();
                        return;
                    }
                    // Assigned before the fragment is added, so the fragment can find it on the
                    // activity.
                    friendUser = new FriendUser(ProfileActivity.this, user);

                    Bundle payload = new Bundle();
                    payload.putBoolean("isOtherUser", true);
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.setArguments(payload);
                    getSupportFragmentManager().beginTransaction().add(R.id.flFragmentContainer, fragment).commit();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    problemWithUser();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints every menu icon white to show on the translucent toolbar.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    private void problemWithUser() {
        Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
        finish();
    }
}
