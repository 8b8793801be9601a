/*
 * Carries a Facebook login through to Firebase authentication and then routes the user by database
 * state. The Facebook SDK result arrives through the CallbackManager, which sees it only if the
 * hosting activity forwards its onActivityResult here. The access token is exchanged for a
 * Firebase credential, and the signed-in uid is looked up as a User. Known users go to the
 * profile-setup check, unknown ones are created and sent to profile setup, and a credential
 * collision opens the account-linking screen with the Facebook token.
 */
package com.calrabex.pursuitapp.android.utils;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.account.profilesetup.ProfileSetupActivity;
import com.calrabex.pursuitapp.android.account.signin.ConnectAccountActivity;
import com.calrabex.pursuitapp.android.firebase.models.User;

public class FacebookSignIn {
    private BaseActivity activity;
    private CallbackManager callbackManager;

    public FacebookSignIn(BaseActivity activity) {
        this.activity = activity;

        // Initialize Facebook SDK
        callbackManager = CallbackManager.Factory.create();
        FacebookSdk.sdkInitialize(activity);

        // A cancelled login does nothing, and a Facebook error is shown as raw text in a long
        // toast; neither case reaches Firebase.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Signed in to Facebook, now sign in to Firebase
                saveFacebookLoginData(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void saveFacebookLoginData(final AccessToken token) {
        // Sign in with credential.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        FirebaseAuth.getInstance()
                .signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {
                    if (!task.isSuccessful()) {
                        Exception exception = task.getException();
                        if (exception != null) {
                            // ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL error received
                            // ask the user to connect the Google/Facebook account with the user/password
                            if (exception instanceof FirebaseAuthUserCollisionException && TextUtils.equals(((FirebaseAuthException) exception).getErrorCode(), "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL")) {
                                Intent intent = new Intent(activity, ConnectAccountActivity.class);
                                intent.putExtra("facebookToken", token.getToken());
                                activity.startActivity(intent);
                                return;
                            }

                            // The error is logged locally and sent to crash reporting; a failed
                            // task with no exception skips this and only shows the toast.
                            XLog.e(exception.getMessage(), exception);
                            FirebaseCrash.report(exception);
                        }

                        // we don't handle other errors
                        authenticationFailedToast();
                        return;
                    }

                    // On success the task result holds the signed-in user, whose uid keys both the
                    // database lookup and any newly created record.
                    final FirebaseUser firebaseUser = task.getResult().getUser();
                    // Successfully signed in, get the user from the database
                    // to check if the user is already registered and has his profile set up
                    User.getById(firebaseUser.getUid(), new User.OnGetUserListener() {
                        @Override
                        public void onUser(User user) {
                            if (user != null) {
                                // update email address
                                if (TextUtils.isEmpty(user.email)) {
                                    // The stored email is filled from the auth account only when
                                    // it is empty, so an existing address is never overwritten.
                                    user.updateField("email", firebaseUser.getEmail());
                                }

                                User.checkProfileSetup(activity, firebaseUser.getUid(), user);
                            } else {
                                User newUser = new User();
                                newUser.id = firebaseUser.getUid();
                                newUser.email = firebaseUser.getEmail();

                                // user not in the database, let's include this user in the database
                                User.addUser(firebaseUser.getUid(), newUser);
                                // The singleton is set directly, so later screens have the new
                                // user without a further database read.
                                UserSingleton.getInstance().user = newUser;

                                Intent intent = new Intent(activity, ProfileSetupActivity.class);
                                activity.startActivity(intent);
                                // finishAffinity clears this task's activity stack, so pressing
                                // back from profile setup does not return to sign-in.
                                activity.finishAffinity();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // we can't tell whether the user has a profile set up,
                            // so ask the user to try again
                            authenticationFailedToast();
                        }
                    });
                });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Must be called from the hosting activity's onActivityResult; without it the Facebook
        // callback registered in the constructor never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // informs the user that something wrong happened
    private void authenticationFailedToast() {
        Toast.makeText(activity, R.string.authentication_failed, Toast.LENGTH_LONG).show();
    }
}
