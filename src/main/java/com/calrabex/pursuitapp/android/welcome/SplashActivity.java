/*
 * Routes the user at launch based on Firebase sign-in state. On start it registers an auth
 * listener, and on stop it removes it. When there is a current user, the listener fetches that
 * user's ID token and then loads the app's User record. Only when both succeed does it store the
 * token and hand off to User.checkProfileSetup. Any failure along the way (no user, token error or
 * cancelled read) sends the user to WelcomeActivity and closes this screen.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

public class SplashActivity extends BaseActivity {

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;

    /**
     * Assigned in onCreate and used in onStart and onStop, so onCreate must run before either.
     */
    protected FirebaseAuth firebaseAuth;
    protected FirebaseAuth.AuthStateListener authStateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_splash);

        ButterKnife.bind(this);

        setStatusBarTranslucent(true, rlContent);

        firebaseAuth = FirebaseAuth.getInstance();

        // Built here but only attached in onStart. Firebase calls an AuthStateListener once when
        // it is registered, so this runs on every start as well as on later sign-in changes.
        authStateListener = auth -> {
            FirebaseUser firebaseUser = auth.getCurrentUser();

            if (firebaseUser == null) {
                authProblem();
            } else {
                // Passing false lets Firebase return the cached token instead of forcing a
                // refresh. The database lookup below starts only once the token task has finished.
                firebaseUser.getIdToken(false).addOnCompleteListener(task -> {

                    if (!task.isSuccessful()) {
                        authProblem();
                    } else {
                        User.getById(firebaseUser.getUid(), new User.OnGetUserListener() {
                            @Override
                            public void onUser(User user) {
                                // The token is saved only after the User read succeeds, so a
                                // cancelled read leaves the singleton unchanged.
                                UserSingleton.getInstance().userToken = task.getResult().getToken();

                                User.checkProfileSetup(SplashActivity.this, firebaseUser.getUid(), user);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                authProblem();
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * Calling finish() removes the splash from the back stack, so pressing back on the welcome
     * screen does not return here.
     */
    private void authProblem() {
        startActivity(new Intent(SplashActivity.this, WelcomeActivity.class));
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authStateListener != null) {
            // Removing the listener keeps a stopped activity from reacting to auth changes and
            // navigating.
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

}
