package com.calrabex.pursuitapp.android.main.run.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Queues statistics and cheers and plays them one at a time, through TextToSpeech and, for
 * recorded cheers, through MediaPlayer after a spoken intro.
 */
class SpeechHelper {
	private interface OnSpeakListener {
		void onDone();
		void onError();
	}
	
	private static final String TEXT_TO_SPEECH_UNIQUE_ID = "com.calrabex.pursuitapp.android.TTS";
	
	private Context context;
	private boolean isTextToSpeechReady = false;	// Is TextToSpeech initialized
	/**
	 * While true, playFirstSpeechItem starts nothing, because TextToSpeech is idle while the
	 * recording plays.
	 */
	private boolean playingVoiceRecording = false;	// Set to true while a recorded cheer is being announced and played
	
	private TextToSpeech textToSpeech;
	
	private List<SpeechItem> speechItems = new ArrayList<>();
	
	SpeechHelper(Context context) {
		this.context = context;
		init();
	}
	
	/**
	 * TextToSpeech is shut down here, so this instance cannot speak again afterwards.
	 */
	synchronized void stop() {
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		speechItems.clear();
	}
	
	synchronized void addStatisticsToSpeech(@NonNull String text) {
		SpeechItem item = new SpeechItem(text, SpeechItem.TYPE_STATISTICS);
		
		// Add item right before other SpeechItem.TYPE_CHEER
		int position = speechItems.size();
		// Finds the first non-statistics item. If none is found the position stays at the end, so
		// with only statistics queued the new one goes after them.
		for (int i = 0; i < speechItems.size(); i++) {
			if (speechItems.get(i).type != SpeechItem.TYPE_STATISTICS) {
				position = i;
				break;
			}
		}
		// Inserting at 0 while item 0 is already playing is harmless: items are removed by
		// reference when they finish, not by index.
		speechItems.add(position, item);
		
		playFirstSpeechItem();
	}
	
	synchronized void addCheerToSpeech(Cheer cheer) {
		// Cheer type 0 - recorded, 1 - text
		if (cheer.type == Cheer.TYPE_RECORDED && (cheer.voiceRecording == null || cheer.voiceRecording.length == 0)
				|| cheer.type == Cheer.TYPE_TEXT && (TextUtils.isEmpty(cheer.text) || cheer.user == null)) {
			return;
		}
		// Cheers go to the end of the queue, after every statistics item.
		SpeechItem item = new SpeechItem(cheer, SpeechItem.TYPE_CHEER);
		
		speechItems.add(item);
		playFirstSpeechItem();
	}
	
	/**
	 * Initialize textToSpeech
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		// The callback can run after items were queued, so it starts the queue itself once the
		// engine is ready.
		textToSpeech = new TextToSpeech(context, status -> {
			isTextToSpeechReady = status == TextToSpeech.SUCCESS;
			
			// setSpeechRate and setLanguage run even when initialization failed. Nothing is played
			// in that case, because isTextToSpeechReady stays false.
			textToSpeech.setSpeechRate(0.85f);
			int result = textToSpeech.setLanguage(Locale.US);
			if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// This language is not supported
			} else {
				if (isTextToSpeechReady) {
					playFirstSpeechItem();
				}
			}
		});
	}
	
	/**
	 * Read text by TextToSpeech
	 * @param text what read
	 */
	@SuppressWarnings("deprecation")
	private void speak(String text, OnSpeakListener listener) {
		// When the engine is not ready, the listener is never called. The item stays queued until
		// the init callback replays the queue.
		if (!isTextToSpeechReady)
			return;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bundle bundle = new Bundle();
			bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "");
			// QUEUE_FLUSH drops any utterance still queued in the engine. playFirstSpeechItem only
			// calls this when the engine is not speaking.
			textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, TEXT_TO_SPEECH_UNIQUE_ID);
		} else {
			HashMap<String, String> map = new HashMap<>();
			map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TEXT_TO_SPEECH_UNIQUE_ID);
			textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
		}
		
		// The listener is replaced on every call, so only the most recent OnSpeakListener receives
		// done and error events.
		textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {		}
			
			@Override
			public void onDone(String utteranceId) {
				XLog.i("onDone " + utteranceId);
				listener.onDone();
			}
			
			@Override
			public void onError(String utteranceId) {
				XLog.e("TextToSpeech onError");
				listener.onError();
			}
		});
	}
	
	/**
	 * Get first SpeechItem from the list and play it
	 */
	private synchronized void playFirstSpeechItem() {
		// Until TextToSpeech is ready the init callback plays the queue
		if (!isTextToSpeechReady || speechItems.size() <= 0 || textToSpeech.isSpeaking() || playingVoiceRecording)
			return;
		
		// The head item stays in the list while it plays. It is removed only when it finishes, so
		// the emptiness check above also stops a second item from starting.
		final SpeechItem speechItem = speechItems.get(0);
		
		if (speechItem.type == SpeechItem.TYPE_CHEER) {
			if (speechItem.cheer.type == Cheer.TYPE_TEXT)
				speakText(speechItem, speechItem.cheer.getText(context));
			else
				speakCheerAndVoiceRecording(speechItem);
		} else {
			speakText(speechItem, speechItem.text);
		}
	}
	
	/**
	 * Speak simple text
	 * @param speechItem SpeechItem instance
	 * @param text text for speaker
	 */
	private void speakText(SpeechItem speechItem, String text) {
		speak(text, new OnSpeakListener() {
			@Override
			public void onDone() {
				removeSpeechItemAndPlayNext(speechItem);
			}
			
			@Override
			public void onError() {
				removeSpeechItemAndPlayNext(speechItem);
			}
		});
	}
	
	/**
	 * Speak text for new cheer and play voice recording
	 * @param speechItem SpeechItem instance
	 */
	private void speakCheerAndVoiceRecording(SpeechItem speechItem) {
		// Set before speaking, so the gap between the intro ending and the recording starting
		// cannot start the next item.
		playingVoiceRecording = true;
		speak(speechItem.cheer.getText(context), new OnSpeakListener() {
			@Override
			public void onDone() {
				playVoiceRecording(speechItem);
			}
			
			@Override
			public void onError() {
				playingVoiceRecording = false;
				removeSpeechItemAndPlayNext(speechItem);
			}
		});
	}
	
	/**
	 * Voice recording saved in cache folder and played by MediaPlayer
	 * @param speechItem SpeechItem instance
	 */
	private void playVoiceRecording(SpeechItem speechItem) {
		FileInputStream fis = null;
		File tempMp3 = null;
		MediaPlayer mp = null;
		try {
			// The recording bytes are written to a file because MediaPlayer is given a file
			// descriptor, not a byte array.
			tempMp3 = File.createTempFile("cheer", "m4a", context.getCacheDir());
			tempMp3.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempMp3);
			try {
				fos.write(speechItem.cheer.voiceRecording);
			} finally {
				fos.close();
			}
			
			fis = new FileInputStream(tempMp3);
			
			mp = new MediaPlayer();
			mp.setDataSource(fis.getFD());
			mp.prepare();
			mp.start();
			
			mp.setOnCompletionListener(mp1 -> {
				XLog.i("MediaPlayer onCompletionListener");
				mp1.release();
				playingVoiceRecording = false;
				removeSpeechItemAndPlayNext(speechItem);
			});
		} catch (IOException ex) {
			XLog.e(ex);
			FirebaseCrash.report(ex);
			if (mp != null) {
				mp.release();
			}
			playingVoiceRecording = false;
			// On failure the flag is cleared and the item is dropped, so the queue keeps moving
			// instead of stalling on this cheer.
			removeSpeechItemAndPlayNext(speechItem);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					XLog.e(e);
				}
			}
			if (tempMp3 != null) {
				tempMp3.delete();
			}
		}
	}
	
	/**
	 * Remove SpeechItem from the list and play first item that remains
	 * @param speechItem which removed
	 */
	private synchronized void removeSpeechItemAndPlayNext(SpeechItem speechItem) {
		speechItems.remove(speechItem);
		playFirstSpeechItem();
	}
	
	/**
	 * Statistics items carry text only and cheer items carry a Cheer only; the other field stays
	 * null.
	 */
	private static class SpeechItem {
		static final int TYPE_STATISTICS = 1;
		static final int TYPE_CHEER = 2;
		
		String text;
		Cheer cheer;
		int type;
		
		/**
		 * Create SpeechItem with text
		 */
		SpeechItem(@NonNull String text, int type) {
			this.text = text;
			this.type = type;
		}
		
		/**
		 * Create SpeechItem using Cheer instance
		 */
		SpeechItem(@NonNull Cheer cheer, int type) {
			this.cheer = cheer;
			this.type = type;
		}
	}
}
