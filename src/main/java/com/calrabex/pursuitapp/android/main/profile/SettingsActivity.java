/*
 * Settings of the signed-in user, opened from the profile menu: rows that open the profile editor
 * and the story editor, and a sign-out row. After sign-out, AuthActivity takes the signed-out
 * user back to the start.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;

public class SettingsActivity extends AuthActivity {
    @BindView(R.id.lToolbar)
    public View lToolbar;

    @BindView(R.id.llContent)
    LinearLayout llContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_profile_settings);
        // Binds lToolbar and llContent; both are null until this call, and the next lines use
        // them.
        ButterKnife.bind(this);
        // lToolbar is passed here, so it must already be bound.
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.settings, true);

        // The rows are built in code: each Card groups its labels and is appended to llContent in
        // order, so the profile card sits above the sign-out card.
        Card profileCard = new Card(this);
        profileCard.addViews(
                new Label(this, R.string.edit_profile).setOnClickListener((view) -> {
                    // The lambdas use this activity as the Context for the intents they start.
                    startActivity(new Intent(this, EditProfileActivity.class));
                }).getView(true),
                new Label(this, R.string.my_story).setOnClickListener((view) -> {
                    startActivity(new Intent(this, MyStoryActivity.class));
                }).getView()
        );
        llContent.addView(profileCard.getView());

        Card signOutCard = new Card(this);
        signOutCard.addViews(
                new Label(this, R.string.sign_out_u).setOnClickListener((view) -> {
                    // Sign-out goes through the shared UserSingleton; this row starts no activity
                    // itself.
                    UserSingleton.getInstance().signOut(true);
                }, false).getView()
        );
        llContent.addView(signOutCard.getView());
    }
}
