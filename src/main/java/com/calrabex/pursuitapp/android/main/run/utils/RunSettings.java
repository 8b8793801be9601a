/*
 * Holds a run's user preferences with their defaults, plus nested FeedbackOptions for spoken
 * progress updates; save passes the whole object and the run id to UserUtils.saveRunSettings.
 * Every getter returns its plain field except isPauseRunForCalls, which also checks the
 * phone-state permission at call time.
 */
package com.calrabex.pursuitapp.android.main.run.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.calrabex.pursuitapp.android.utils.UserUtils;

public class RunSettings {
    /**
     * Defaults: pause for calls, auto-pause and audio cheers on; pausing music when the run pauses
     * off.
     */
    private boolean pauseRunForCalls = true;
    private boolean autoPauseRun = true;
    private boolean pauseMusicIfRunIsPaused = false;
    private boolean allowAudioCheersWhileRunning = true;
    private FeedbackOptions feedbackOptions = new FeedbackOptions();

    public boolean isPauseRunForCalls(Context context) {
        // On API 23 and above without READ_PHONE_STATE this returns false whatever is stored; the
        // stored flag is not changed, so granting the permission later brings it back. Below API
        // 23 the stored value is returned directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return pauseRunForCalls;
    }

    public void setPauseRunForCalls(boolean pauseRunForCalls) {
        this.pauseRunForCalls = pauseRunForCalls;
    }

    public boolean isAutoPauseRun() {
        return autoPauseRun;
    }

    public void setAutoPauseRun(boolean autoPauseRun) {
        this.autoPauseRun = autoPauseRun;
    }

    public boolean isPauseMusicIfRunIsPaused() {
        return pauseMusicIfRunIsPaused;
    }

    public void setPauseMusicIfRunIsPaused(boolean pauseMusicIfRunIsPaused) {
        this.pauseMusicIfRunIsPaused = pauseMusicIfRunIsPaused;
    }

    public boolean isAllowAudioCheersWhileRunning() {
        return allowAudioCheersWhileRunning;
    }

    public void setAllowAudioCheersWhileRunning(boolean allowAudioCheersWhileRunning) {
        this.allowAudioCheersWhileRunning = allowAudioCheersWhileRunning;
    }

    public FeedbackOptions getFeedbackOptions() {
        return feedbackOptions;
    }

    public void setFeedbackOptions(FeedbackOptions feedbackOptions) {
        this.feedbackOptions = feedbackOptions;
    }

    /**
     * Persists this object under the given run id, so each run can keep its own settings.
     */
    public void save(Context context, String runId) {
        UserUtils.saveRunSettings(context, runId, this);
    }

    /**
     * Audio feedback settings; voice type and frequency unit are plain int codes defined by the
     * constants below.
     */
    public static class FeedbackOptions {
        /**
         * Allowed values for voiceType; the default is VOICE_TYPE_MALE.
         */
        public final static int VOICE_TYPE_MALE = 0;
        public final static int VOICE_TYPE_FEMALE = 1;

        /**
         * Allowed values for feedbackFrequencyUnit, which chooses whether feedbackFrequencyValue
         * is read as a distance or as a time.
         */
        public final static int FEEDBACK_FREQUENCY_UNIT_DISTANCE = 0;
        public final static int FEEDBACK_FREQUENCY_UNIT_TIME = 1;

        private boolean audioFeedback = true;
        private int voiceType = VOICE_TYPE_MALE;
        private boolean feedbackTime = true;
        private boolean feedbackDistance = true;
        private boolean feedbackPace = true;
        private int feedbackFrequencyUnit = FEEDBACK_FREQUENCY_UNIT_DISTANCE;
        /**
         * The default is a value of 1 in the default unit, FEEDBACK_FREQUENCY_UNIT_DISTANCE.
         */
        private float feedbackFrequencyValue = 1f;

        public boolean isAudioFeedback() {
            return audioFeedback;
        }

        public void setAudioFeedback(boolean audioFeedback) {
            this.audioFeedback = audioFeedback;
        }

        public int getVoiceType() {
            return voiceType;
        }

        /**
         * No range check: any int is stored, including values outside the two voice constants.
         */
        public void setVoiceType(int voiceType) {
            this.voiceType = voiceType;
        }

        public boolean isFeedbackTime() {
            return feedbackTime;
        }

        public void setFeedbackTime(boolean feedbackTime) {
            this.feedbackTime = feedbackTime;
        }

        public boolean isFeedbackDistance() {
            return feedbackDistance;
        }

        public void setFeedbackDistance(boolean feedbackDistance) {
            this.feedbackDistance = feedbackDistance;
        }

        public boolean isFeedbackPace() {
            return feedbackPace;
        }

        public void setFeedbackPace(boolean feedbackPace) {
            this.feedbackPace = feedbackPace;
        }

        public int getFeedbackFrequencyUnit() {
            return feedbackFrequencyUnit;
        }

        /**
         * Any int is accepted here as well; only the two unit constants have meaning.
         */
        public void setFeedbackFrequencyUnit(int feedbackFrequencyUnit) {
            this.feedbackFrequencyUnit = feedbackFrequencyUnit;
        }

        public float getFeedbackFrequencyValue() {
            return feedbackFrequencyValue;
        }

        public void setFeedbackFrequencyValue(float feedbackFrequencyValue) {
            this.feedbackFrequencyValue = feedbackFrequencyValue;
        }
    }
}
