/*
 * Lets the signed-in user edit their story: category toggles in a grid, a job-field picker, and a
 * switch for public leaderboards. onCreate asynchronously fetches the Story for UserSingleton's
 * user, and updateView builds every control once it arrives. Each control writes its change
 * straight back through the Story's update methods. If there is no user, or the fetch throws while
 * being started, an error toast is shown and the screen closes.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Story;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.utils.MyStoryItem;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.MyStory;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.views.PursuitGridView;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Switch;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.util.LinkedList;

public class MyStoryActivity extends AuthActivity {
    @BindView(R.id.lToolbar) public View lToolbar;
    @BindView(R.id.pgvGrid) PursuitGridView pgvGrid;
    @BindView(R.id.llContent) LinearLayout llContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_profile_my_story);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.my_story, true);

        User user = UserSingleton.getInstance().user;

        if(user == null) {
            loadingError();
            return;
        }

        // The try covers only exceptions thrown while the request is being started, not exceptions
        // raised later inside the callback.
        try {
            Story.getForUser(user.id, story -> {
                // A null story leaves the screen showing just the toolbar, with no error shown.
                if(story == null) {
                    return;
                }

                updateView(story);
            });
        } catch (Exception e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
            loadingError();
        }
    }

    private void loadingError() {
        Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
        finish();
    }

    private void updateView(@NonNull Story story) {
        LinkedList<View> views = new LinkedList<>();
        // MyStory.items is a static list, so setActive changes state shared with any other user of
        // these items. An item is active only when categories exists and maps its id to true; a
        // missing map leaves every item inactive.
        for(MyStory.Item item : MyStory.items) {
            item.setActive(story.categories != null && story.categories.get(item.getId(), false));
            // The click callback reads item.isActive() at click time and writes that value for the
            // item's id to the story.
            views.add(new MyStoryItem(this, item, v -> story.updateCategory(item.getId(), item.isActive())).getView());
        }
        pgvGrid.setChilds(views);

        // story.field is used directly as an index into employment_options, so it must lie within
        // that array's range or building the label throws.
        llContent.addView(new Card(this)
                .addViews(
                        new Title(this, R.string.employment_category).getView(),
                        new Label(this, R.string.job_field)
                                .setDescriptionText(
                                        getResources().getStringArray(R.array.employment_options)[story.field]
                                )
                                .setOnClickListener(label -> new MaterialDialog.Builder(this)
                                        .title(R.string.job_field)
                                        .items(R.array.employment_options)
                                        .itemsColorRes(R.color.blackTransparent)
                                        .itemsCallbackSingleChoice(story.field, (dialog, itemView, which, text) -> {
                                            // Returning true accepts the single choice. The label
                                            // shows the chosen text, and the chosen index is
                                            // written to the story's "field" value.
                                            label.setDescriptionText(text.toString());
                                            story.updateField("field", which);
                                            return true;
                                        })
                                        .positiveText(R.string.ok)
                                        .negativeText(R.string.cancel)
                                        .show(), false)
                                .getView()
                ).getView()
        );

        // The switch writes "isPublic" to the story on each change, and its initial state comes
        // from story.isPublic.
        llContent.addView(new Card(this)
                .addViews(
                        new Title(this, R.string.privacy_settings).getView(),
                        new Switch(this, R.string.show_on_public_leaderboards)
                                .setOnChangedListener((key, isChecked) -> story.updateField("isPublic", isChecked))
                                .setChecked(story.isPublic)
                                .getView()
                ).getView()
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints the toolbar menu icons white before the default menu handling runs.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }
}
