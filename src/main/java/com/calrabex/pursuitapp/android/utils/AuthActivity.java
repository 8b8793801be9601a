package com.calrabex.pursuitapp.android.utils;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.calrabex.pursuitapp.android.welcome.SplashActivity;

/**
 * Base of the screens for a signed-in user. While the screen is started, it listens to the auth
 * state; once nobody is signed in (signed out here or elsewhere), the task is cleared and the app
 * starts over at SplashActivity, which routes to the welcome screen.
 */
public class AuthActivity extends ToolbarActivity {

    private final FirebaseAuth.AuthStateListener authStateListener = auth -> {
        if (auth.getCurrentUser() == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The listener also fires once on registration, so a screen opened without a user leaves
        // at once.
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }
}
