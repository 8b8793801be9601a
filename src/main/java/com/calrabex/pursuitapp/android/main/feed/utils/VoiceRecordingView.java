/*
 * Drives a voice-cheer panel with record, play and send buttons, owned by a LiveBroadcastActivity.
 * A record tap checks the RECORD_AUDIO permission (requested at runtime on M and later), then
 * startRecordingFinal writes microphone audio to a temp file while a Handler ticks a timer each
 * second and stops the recording at ten seconds. Stopping fades the play and send buttons in: play
 * replays the file through a MediaPlayer, and send uploads it with CheersUtils and reports the
 * result to the caller's listener. The flags isRecording, isButtonDown and isWaveVisible keep each
 * show, hide and slide step from running twice. The activity must forward
 * onRequestPermissionsResult and call onDestroy.
 */
package com.calrabex.pursuitapp.android.main.feed.utils;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.CheersUtils;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.main.feed.LiveBroadcastActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.scalified.uitools.convert.DensityConverter;
import com.scalified.viewmover.configuration.MovingParams;
import com.scalified.viewmover.movers.ViewMoverFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceRecordingView
{
	private LiveBroadcastActivity activity;

	private Button bRecordButton;
	private Button bPlayButton;
	private Button bSendButton;
	private TextView tvTimer;
	private LottieAnimationView lavWave;
	private TextView tvRecordButtonLabel;
	private LinearLayout llRecordButtonContainer;
	private LinearLayout llPlayButtonContainer;
	private LinearLayout llSendButtonContainer;
	private View vSizeDonor;		// use that view as size donor
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	/**
	 * Holds the latest recording. It stays null until the first recording starts, is deleted and
	 * replaced on each new recording, and is removed in onDestroy.
	 */
	private File recordFile;

	/**
	 * Stores the slide distance in dp as computed at slide-down, so slide-up can move the
	 * container back by exactly the same amount.
	 */
	private float recordButtonYDelta;
	/**
	 * While true, send shows a toast and uploads nothing.
	 */
	private boolean runFinished = false;
	private boolean isButtonDown = false;
	private boolean isRecording = false;
	private boolean isWaveVisible = false;

	/**
	 * The no-argument Handler is tied to the looper of the thread that constructs this object, so
	 * the ticks run on that thread.
	 */
	private Handler timeCounterHandler = new Handler();
	private long time = 0;
	private Runnable timeCounterRunnable = new Runnable() {
		@Override
		public void run() {
			// The timer is posted one second after recording starts, so time counts elapsed
			// seconds. The ticks at 1 through 9 repost themselves, and the tick at 10 stops the
			// recording, which caps a recording at about ten seconds.
			time++;
			tvTimer.setText(Functions.secondsToHoursStringFormat(time));

			if (time < 10)
				timeCounterHandler.postDelayed(timeCounterRunnable, 1000);
			else
				stopRecording();
		}
	};

	public VoiceRecordingView(@NonNull LiveBroadcastActivity activity, @NonNull View view, @NonNull String liveRunId, @NonNull final Utils.OnCompleteListener listener)
	{
		this.activity = activity;

		// The views must be looked up before the listeners are attached and before reset touches
		// them.
		getViews(view);

		bRecordButton.setOnClickListener(v -> {
			if (!isRecording) {
				startRecording();
			} else {
				stopRecording();
			}
		});

		bPlayButton.setOnClickListener(v -> {
			if (recordFile == null)
				return;

			try {
				// The previous player is released on each tap, and a new one replays the file from
				// the start. prepare() runs synchronously before start().
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(recordFile.getPath());
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				XLog.e(e.getMessage(), e);
				FirebaseCrash.report(e);
			}
		});

		bSendButton.setOnClickListener(v -> {
			if (runFinished) {
				Toast.makeText(activity, R.string.finished_broadcast, Toast.LENGTH_LONG).show();
				return;
			}

			// Disabled while the upload is pending to block duplicate sends. The callback below
			// does not re-enable it, but a later recording or a reset does.
			bSendButton.setEnabled(false);
			CheersUtils.sendRecordedCheer(liveRunId, recordFile, success -> {
				if (!success)
					Toast.makeText(activity, R.string.unexpected_error_occured_cheer, Toast.LENGTH_LONG).show();

				listener.onComplete(success);
			});
		});

		// Here isRecording and isButtonDown are both false, so the slide and the stop inside reset
		// do nothing, and only the idle hiding of views takes effect.
		reset();
	}

	/************************************* Public functions ***************************************/
	public void setRunFinished(boolean runFinished)
	{
		this.runFinished = runFinished;
	}

	/**
	 * Returns the panel to idle: the button is moved back up, any recording is stopped, the timer
	 * is zeroed, and the play, send and wave views are hidden and disabled.
	 */
	public void reset()
	{
		recordButtonSlideUp();
		stopRecording();

		time = 0;
		tvRecordButtonLabel.setText(R.string.record);
		llPlayButtonContainer.setAlpha(0);
		llSendButtonContainer.setAlpha(0);
		tvTimer.setAlpha(0);
		tvTimer.setText(Functions.secondsToHoursStringFormat(time));
		lavWave.setImageAlpha(0);
		lavWave.cancelAnimation();
		bPlayButton.setEnabled(false);
		bSendButton.setEnabled(false);
	}

	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Before M, permissions are granted at install time, and results for other request codes
		// belong to other features.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || requestCode != activity.getResources().getInteger(R.integer.PERMISSION_REQUEST_RECORD_AUDIO))
			return;

		// RECORD_AUDIO starts out as denied, so an empty or partial result array counts as a
		// refusal. This also means the lookup below never returns null.
		Map<String, Integer> perms = new HashMap<>();
		perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);

		for (int i = 0; i < permissions.length; i++)
			perms.put(permissions[i], grantResults[i]);

		// The permission was just granted, so the permission check in startRecording is skipped.
		if (perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			startRecordingFinal();
		else
			Toast.makeText(activity, R.string.no_record_audio_permissions, Toast.LENGTH_SHORT).show();
	}

	public void onDestroy()
	{
		// reset stops any active recording and releases its recorder before the player and the
		// file are cleaned up.
		reset();

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// delete temp recording file
		if (recordFile != null && recordFile.exists())
			recordFile.delete();
	}

	/*************************************** Private functions ************************************/
	private void getViews(@NonNull View view)
	{
		vSizeDonor = view.findViewById(R.id.vSizeDonor);
		llRecordButtonContainer = (LinearLayout) view.findViewById(R.id.llRecordButtonContainer);
		llPlayButtonContainer = (LinearLayout) view.findViewById(R.id.llPlayButtonContainer);
		llSendButtonContainer = (LinearLayout) view.findViewById(R.id.llSendButtonContainer);
		bRecordButton = (Button) view.findViewById(R.id.bRecordButton);
		bPlayButton = (Button) view.findViewById(R.id.bPlayButton);
		bSendButton = (Button) view.findViewById(R.id.bSendButton);
		tvTimer = (TextView) view.findViewById(R.id.tvTimer);
		tvRecordButtonLabel = (TextView) view.findViewById(R.id.tvRecordButtonLabel);
		lavWave = (LottieAnimationView) view.findViewById(R.id.lavWave);
	}

	private void startRecording()
	{
		// The permission result comes back through the activity, which must pass it to
		// onRequestPermissionsResult to start the recording.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			List<String> permissionsList = new ArrayList<>();
			permissionsList.add(Manifest.permission.RECORD_AUDIO);
			activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), activity.getResources().getInteger(R.integer.PERMISSION_REQUEST_RECORD_AUDIO));
		} else {
			startRecordingFinal();
		}
	}

	@SuppressLint("NewApi")
	private void startRecordingFinal()
	{
		// Repeated calls, such as a late permission result, cannot start a second recorder.
		if (isRecording)
			return;

		isRecording = true;
		time = 0;
		tvTimer.setText(Functions.secondsToHoursStringFormat(time));
		bRecordButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_stop_button_56dp));
		tvRecordButtonLabel.setText(R.string.stop_recording);

		hidePlaySendButtons();
		showWave();
		showTimer();

		// slide down only one time
		if (!isButtonDown) {
			recordButtonSlideDown();
		}

		try {
			// Deleting the previous recording keeps only one temp file at a time.
			if (recordFile != null && recordFile.exists())
				recordFile.delete();

			recordFile = Functions.getTempFile(activity);
			mediaRecorder = new MediaRecorder();
			// MediaRecorder requires this order: audio source, then output format, then encoder
			// and encoding settings, then prepare, then start. The result is mono HE-AAC at 16 kHz
			// in an MPEG-4 container.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
			mediaRecorder.setAudioSamplingRate(16000);
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.setOutputFile(recordFile.getPath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException e) {
			XLog.e(e.getMessage(), e);
			FirebaseCrash.report(e);
			// isRecording is still true here, so reset's stopRecording restores the idle UI.
			// Because mediaRecorder is null, it skips the stop calls.
			if (mediaRecorder != null)
				mediaRecorder.release();
			mediaRecorder = null;
			reset();
			return;
		}

		// The timer starts only after the recorder has started successfully.
		timeCounterHandler.postDelayed(timeCounterRunnable, 1000);
	}

	@SuppressLint("NewApi")
	private void stopRecording()
	{
		if (!isRecording)
			return;

		isRecording = false;
		bRecordButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_record_button_56dp));
		tvRecordButtonLabel.setText(R.string.re_record);

		showPlaySendButtons();
		hideWave();

		// Removes any pending tick. When the tenth tick itself calls this method, nothing is
		// pending.
		timeCounterHandler.removeCallbacks(timeCounterRunnable);

		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.reset();
			mediaRecorder.release();
		}
	}

	private void recordButtonSlideDown()
	{
		if (isButtonDown)
			return;

		isButtonDown = true;
		// The move equals half the height difference between donor and container. For example,
		// with a 200 px donor and a 60 px container: 100 - 30 = 70 px is subtracted from 140 px,
		// which also gives 70 px. Measured heights are zero until layout, which would give no
		// movement.
		int containerAdditionalOffset = vSizeDonor.getMeasuredHeight() / 2;

		int oneLineOffset = vSizeDonor.getMeasuredHeight() - llRecordButtonContainer.getMeasuredHeight();
		int centerOffet = containerAdditionalOffset - (llRecordButtonContainer.getMeasuredHeight() / 2);

		recordButtonYDelta = DensityConverter.pxToDp(activity, oneLineOffset - centerOffet);

		// Moves the container down by the computed dp distance over 500 ms.
		ViewMoverFactory.createInstance(llRecordButtonContainer).move(new MovingParams(activity, 0, recordButtonYDelta, 500));
	}

	private void recordButtonSlideUp()
	{
		if (!isButtonDown)
			return;

		isButtonDown = false;
		// Moves back by the stored delta in 1 ms, which is effectively instant.
		ViewMoverFactory.createInstance(llRecordButtonContainer).move(new MovingParams(activity, 0, -1 * recordButtonYDelta, 1));
	}

	private void showPlaySendButtons()
	{
		if (isRecording && !isButtonDown)
			return;

		// anim
		startPlaySendButtonsAnimation(ValueAnimator.ofFloat(llPlayButtonContainer.getAlpha(), 1));

		// The fade starts from the play container's current alpha, so an interrupted fade
		// continues from where it stopped.
		bPlayButton.setEnabled(true);
		bSendButton.setEnabled(true);
	}

	private void hidePlaySendButtons()
	{
		if (!isRecording && !isButtonDown)
			return;

		// anim
		startPlaySendButtonsAnimation(ValueAnimator.ofFloat(llPlayButtonContainer.getAlpha(), 0));

		bPlayButton.setEnabled(false);
		bSendButton.setEnabled(false);
	}

	private void startPlaySendButtonsAnimation(@NonNull ValueAnimator animator)
	{
		// A hardware layer is used only while the fade runs and is removed in onAnimationEnd.
		llPlayButtonContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		llSendButtonContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		animator.setDuration(500);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> {
			float value = (Float) animation.getAnimatedValue();

			llPlayButtonContainer.setAlpha(value);
			// Both containers take the same value, so they fade together.
			llSendButtonContainer.setAlpha(value);
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@SuppressLint("NewApi")
			@Override
			public void onAnimationEnd(Animator animation)
			{
				llPlayButtonContainer.setLayerType(View.LAYER_TYPE_NONE, null);
				llSendButtonContainer.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});
		animator.start();
	}

	private void showWave()
	{
		if (isWaveVisible)
			return;

		isWaveVisible = true;
		// The Lottie wave starts playing before its image alpha rises from its current value to
		// 255 (fully opaque).
		lavWave.playAnimation();
		startWaveAnimation(ValueAnimator.ofInt(lavWave.getImageAlpha(), 255), null);
	}

	private void hideWave()
	{
		if (!isWaveVisible)
			return;

		isWaveVisible = false;
		// The Lottie animation is cancelled only after the fade-out ends, so the wave keeps moving
		// while it disappears.
		Utils.OnAnyActionListener onAnimationEnd = () -> lavWave.cancelAnimation();
		startWaveAnimation(ValueAnimator.ofInt(lavWave.getImageAlpha(), 0), onAnimationEnd);
	}

	private void startWaveAnimation(@NonNull ValueAnimator animator, @Nullable final Utils.OnAnyActionListener endAnimationListener)
	{
		lavWave.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		animator.setDuration(500);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> {
			int value = (Integer) animation.getAnimatedValue();

			lavWave.setImageAlpha(value);
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@SuppressLint("NewApi")
			@Override
			public void onAnimationEnd(Animator animation)
			{
				lavWave.setLayerType(View.LAYER_TYPE_NONE, null);

				// Only hideWave passes a listener; showWave passes null.
				if (endAnimationListener != null)
					endAnimationListener.onAnyAction();
			}
		});
		animator.start();
	}

	private void showTimer()
	{
		// After the first recording the button is already down and the timer already visible, so
		// re-recording skips this fade.
		if (isButtonDown)
			return;

		tvTimer.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		ValueAnimator animator = ValueAnimator.ofFloat(tvTimer.getAlpha(), 1);
		animator.setDuration(500);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> {
			float value = (Float) animation.getAnimatedValue();

			tvTimer.setAlpha(value);
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@SuppressLint("NewApi")
			@Override
			public void onAnimationEnd(Animator animation)
			{
				tvTimer.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});
		animator.start();
	}
}
