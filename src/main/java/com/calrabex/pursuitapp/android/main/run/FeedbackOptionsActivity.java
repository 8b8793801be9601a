/*
 * Shows a settings screen for a run's voice feedback. It offers switches for audio feedback and
 * for announcing time, distance and pace, a label that opens FeedbackFrequencyActivity, and a
 * label that speaks a sample phrase. Each switch writes into the signed-in user's RunSettings and
 * saves it at once, so there is no separate save step. The frequency label's text is built by
 * setFeedbackFrequencyLabel in onCreate and rebuilt in onResume on later returns, since the other
 * screen may have changed the stored value. The TextToSpeech engine is started in onCreate and
 * released in onDestroy.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.run.utils.RunSettings;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Switch;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.util.Locale;

public class FeedbackOptionsActivity extends AuthActivity {

    @BindView(R.id.lToolbar)
    public View lToolbar;
    @BindView(R.id.llContent)
    LinearLayout llContent;

    private TextToSpeech textToSpeech;
    /**
     * Set by the engine's init callback, which arrives asynchronously; until it reports SUCCESS a
     * preview click does nothing.
     */
    private boolean isTextToSpeechReady = false;

    /**
     * True only until the first onResume, which directly follows onCreate; it lets onResume skip a
     * refresh that onCreate has just done.
     */
    private boolean isCreated = true;
    /**
     * Kept as a field so setFeedbackFrequencyLabel can update its description from both onCreate
     * and onResume.
     */
    private Label feedbackFrequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_run_feedback_options);
        ButterKnife.bind(this);
        setStatusBarTranslucent(true, lToolbar);
        setToolbar(R.string.feedback_options, true);

        // TTS init
        textToSpeech = new TextToSpeech(this, status -> isTextToSpeechReady = (status == TextToSpeech.SUCCESS));

        // The engine is created before this check, so even when the activity finishes here,
        // onDestroy still has an engine to shut down.
        User user = UserSingleton.getInstance().user;

        // Without a signed-in user there is no id to load or save settings under, so the screen
        // closes with an error toast.
        if (user == null) {
            Toast.makeText(this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // This one RunSettings object is shared by every switch listener below; each mutates it
        // and saves the whole object under the user's id.
        RunSettings settings = UserUtils.getRunSettings(this, user.id);

        // Card for the audio feedback
        llContent.addView(
                new Card(this)
                        .addViews(new Switch(this, R.string.audio_feedback)
                                .setOnChangedListener((buttonView, isChecked) -> {
                                    settings.getFeedbackOptions().setAudioFeedback(isChecked);
                                    settings.save(this, user.id);
                                })
                                .setChecked(settings.getFeedbackOptions().isAudioFeedback())
                                .getView())
                        .getView());

        // Element to set "feedback frequency"
        feedbackFrequency = new Label(this, R.string.feedback_frequency)
                .setOnClickListener(label -> startActivity(new Intent(this, FeedbackFrequencyActivity.class)));
        // The label must be built before this call because setFeedbackFrequencyLabel writes into
        // the feedbackFrequency field; the label is added to the layout only as the last view of
        // the second card.
        setFeedbackFrequencyLabel(settings.getFeedbackOptions(), UserUtils.getUnitsOfMeasure(this, user.id));

        // Card for the group of feedback switches (time, distance, pace)
        llContent.addView(
                new Card(this)
                        .addViews(
                                // Switches to Feedback by [Time, Distance, Pace]
                                new Title(this, R.string.feedback).getView(),
                                new Switch(this, R.string.time)
                                        .setOnChangedListener((buttonView, isChecked) -> {
                                            settings.getFeedbackOptions().setFeedbackTime(isChecked);
                                            settings.save(this, user.id);
                                        })
                                        .setChecked(settings.getFeedbackOptions().isFeedbackTime())
                                        .getView(true),
                                new Switch(this, R.string.distance)
                                        .setOnChangedListener((buttonView, isChecked) -> {
                                            settings.getFeedbackOptions().setFeedbackDistance(isChecked);
                                            settings.save(this, user.id);
                                        })
                                        .setChecked(settings.getFeedbackOptions().isFeedbackDistance())
                                        .getView(true),
                                new Switch(this, R.string.pace)
                                        .setOnChangedListener((buttonView, isChecked) -> {
                                            settings.getFeedbackOptions().setFeedbackPace(isChecked);
                                            settings.save(this, user.id);
                                        })
                                        .setChecked(settings.getFeedbackOptions().isFeedbackPace())
                                        .getView(true),
                                // Voice preview
                                new Label(this, R.string.preview_voice_over)
                                        .setOnClickListener(label -> {
                                            // Clicks before the engine has finished initialising
                                            // are ignored rather than queued.
                                            if (!isTextToSpeechReady) {
                                                return;
                                            }
                                            // A click while a phrase is playing is dropped, so
                                            // repeated taps don't restart it through QUEUE_FLUSH.
                                            if (!textToSpeech.isSpeaking()) {
                                                // The language is set on every click; if US English
                                                // data is missing or unsupported, the preview stays
                                                // silent.
                                                int langStatus = textToSpeech.setLanguage(Locale.US);
                                                if (langStatus != TextToSpeech.LANG_MISSING_DATA && langStatus != TextToSpeech.LANG_NOT_SUPPORTED) {
                                                    // API 21 added the speak overload taking a Bundle
                                                    // and an utterance id; older devices use the HashMap
                                                    // version.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                        textToSpeech.speak(getString(R.string.voice_preview_text), TextToSpeech.QUEUE_FLUSH, null, null);
                                                    } else {
                                                        textToSpeech.speak(getString(R.string.voice_preview_text), TextToSpeech.QUEUE_FLUSH, null);
                                                    }
                                                }
                                            }
                                        }, false)
                                        .getView(true),
                                feedbackFrequency.getView())
                        .getView());
    }

    /**
     * Writes text such as "2.5km", "3mi" or "5min" into the label's description: the number with
     * up to two decimals, then the unit, appended with no separator added here. A distanceUnit
     * greater than zero picks kilometres, otherwise miles. Null options leave the label untouched.
     */
    private void setFeedbackFrequencyLabel(RunSettings.FeedbackOptions feedbackOptions, int distanceUnit) {
        if (feedbackOptions == null) {
            return;
        }
        int distType = feedbackOptions.getFeedbackFrequencyUnit();
        float val = feedbackOptions.getFeedbackFrequencyValue();

        // at most two decimal places; whole values are shown without a fraction (2.0 -> 2, 2.5 -> 2.5)
        String template = "%.0f";
        // Decimals are counted on String.valueOf, which always uses '.', while the value is
        // formatted in the default locale, so a comma locale still shows "2,5". Trace: 2.5f gives
        // fraction "5" and "%.1f"; 2.0f gives fraction "0", keeps "%.0f" and shows "2"; 1.25f
        // gives "%.2f".
        String[] splitName = String.valueOf(val).split("\\.");
        if (splitName.length > 1) {
            // A fraction longer than two digits is capped at two, so the value is rounded to
            // hundredths.
            int fracVal = splitName[1].length() <= 2 ? splitName[1].length() : 2;
            if (fracVal >= 1 && !splitName[1].equals("0")) {
                template = "%." + fracVal + "f";
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(Locale.getDefault(), template, val));

        // Any unit other than the distance constant is shown as minutes.
        if (distType == RunSettings.FeedbackOptions.FEEDBACK_FREQUENCY_UNIT_DISTANCE) {
            builder.append(getString(distanceUnit > 0 ? R.string.km : R.string.mi));
        } else {
            builder.append(getString(R.string.min));
        }
        feedbackFrequency.setDescriptionText(builder.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after onCreate. Later resumes, such as returning from
        // FeedbackFrequencyActivity, fetch settings and units again through UserUtils so the label
        // shows any change made there.
        if (!isCreated) {
            User user = UserSingleton.getInstance().user;
            if (user != null) {
                setFeedbackFrequencyLabel(
                        UserUtils.getRunSettings(this, user.id).getFeedbackOptions(),
                        UserUtils.getUnitsOfMeasure(this, user.id));
            }
        }
        isCreated = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tints the menu's icons white before the superclass handles the menu.
        colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // stop() ends any phrase in progress before shutdown() releases the engine.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

}
