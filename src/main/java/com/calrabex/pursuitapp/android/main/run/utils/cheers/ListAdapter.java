/*
 * Shows a list of cheers, picking a layout per cheer type and resolving each sender asynchronously
 * (local map first, then a remote lookup) before filling in the name, photo and text. Recorded
 * cheers get a play/stop button. Pressing it loads the bytes if needed, writes them to a temporary
 * cache file and plays them through one shared MediaPlayer. playingCheerPosition tracks the
 * playing row so that the next press can reset it. onPause, onResume and onDestroy let the owner
 * pause, restart and release that player. A cheer whose sender lookup returns null is removed from
 * the list.
 */
package com.calrabex.pursuitapp.android.main.run.utils.cheers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.Utils;
import com.calrabex.pursuitapp.android.firebase.models.Cheer;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
	
	/**
	 * ibPlay and pwLoading are only touched for recorded cheers, through updateButton and the play
	 * click listener.
	 */
	class ViewHolder extends RecyclerView.ViewHolder {
		CircleImageView civPhoto;
		TextView tvFullName;
		TextView tvName;
		ImageButton ibPlay;
		ProgressWheel pwLoading;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			civPhoto = itemView.findViewById(R.id.civPhoto);
			tvFullName = itemView.findViewById(R.id.tvFullName);
			tvName = itemView.findViewById(R.id.tvName);
			ibPlay = itemView.findViewById(R.id.ibPlay);
			pwLoading = itemView.findViewById(R.id.pwLoading);
		}
	}
	
	private Context context;
	private List<Cheer> cheers;
	private Map<String, User> userMap = new HashMap<>();	// Contains only current user
	
	private MediaPlayer mediaPlayer;
	/**
	 * -1 means nothing is playing. It is set only after MediaPlayer.start succeeds, and reset on
	 * completion or when any play button is pressed.
	 */
	private int playingCheerPosition = -1;	// Position of playing recorded Cheer
	/**
	 * Set when onPause actually pauses a playing player. onResume checks it before restarting.
	 */
	private boolean isPaused = false;
	
	public ListAdapter(Context context, List<Cheer> cheers) {
		this.context = context;
		this.cheers = cheers;
		// Add current user to the local list for optimization
		User user = UserSingleton.getInstance().user;
		// Seeding the map lets getUser answer the current user's own cheers synchronously without
		// a database read. UserSingleton must hold a non-null user when the adapter is built.
		userMap.put(user.id, user);
	}
	
	@Override
	public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 0 is a recorded Cheer
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType == Cheer.TYPE_RECORDED ? R.layout.activity_main_run_cheers_item_recorded : R.layout.activity_main_run_cheers_item_text, parent, false);
		return new ViewHolder(view);
	}
	
	@Override
	public int getItemViewType(int position) {
		// The cheer's own type field serves as the view type, so it decides which layout
		// onCreateViewHolder inflates.
		return cheers.get(position).type;
	}
	
	@Override
	public void onBindViewHolder(final ListAdapter.ViewHolder holder, int position) {
		final Cheer cheer = cheers.get(position);
		// The tag is later compared with ==, so it identifies this exact Cheer object, not an
		// equal one.
		holder.itemView.setTag(cheer);
		// The callback may arrive after the holder was recycled for another position, so the late
		// bind is skipped unless the holder still shows this cheer.
		getUser(cheer, new User.OnGetUserListener() {
			@Override
			public void onUser(User user) {
				if (user == null) {
					// User has been removed, so we remove Cheer from the list
					int position = cheers.indexOf(cheer);
					if (position > -1) {
						cheers.remove(position);
						notifyItemRemoved(position);
					}
				} else if (holder.itemView.getTag() == cheer) {
					onBindViewHolder(holder, cheer, user);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {
				XLog.e(databaseError.getMessage(), databaseError.toException());
				// On a failed lookup the row gets the default picture, blank names and no click
				// handlers, so a recycled holder keeps nothing from its previous cheer.
				if (holder.itemView.getTag() == cheer) {
					loadDefaultProfilePic(holder.civPhoto);
					holder.tvName.setText("");
					holder.tvFullName.setText("");
					holder.civPhoto.setOnClickListener(null);
					holder.tvName.setOnClickListener(null);
				}
			}
		});
	}
	
	public void onResume() {
		if (mediaPlayer != null && isPaused) {
			mediaPlayer.start();
		}
	}
	
	public void onPause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			isPaused = true;
		}
	}
	
	/**
	 * Dropping the reference after release makes later onPause and onResume calls see null and do
	 * nothing.
	 */
	public void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	private void loadDefaultProfilePic(CircleImageView profilePic) {
		profilePic.setImageDrawable(ContextCompat.getDrawable(profilePic.getContext(), R.drawable.default_picture_74dp));
	}
	
	/**
	 * After getting User instance bind other information
	 */
	private void onBindViewHolder(final ViewHolder holder, final Cheer cheer, final User user) {
		// For example, displayID "runner" is shown as "@runner".
		holder.tvName.setText("@" + user.displayID);
		
		try {
			StorageReference ref = FirebaseStorage.getInstance().getReference().child("images").child("users").child(user.id);
			// Only the current user's picture passes a last-update value from UserUtils. For any
			// other user null is passed.
			Functions.setFirebaseUserImage(
					context,
					ref,
					holder.civPhoto,
					false,
					TextUtils.equals(user.id, UserSingleton.getInstance().user.id) ? UserUtils.getLastProfilePictureUpdate(context, user.id) : null
			);
		} catch (IllegalArgumentException | RejectedExecutionException ex) {
			// On these two exception types the row falls back to the default picture rather than
			// keeping the previous row's photo.
			XLog.e(ex.getMessage(), ex);
			FirebaseCrash.report(ex);
			loadDefaultProfilePic(holder.civPhoto);
		}
		
		// Photo and name share one listener, which opens ProfileActivity with the user's id under
		// the "userId" extra.
		View.OnClickListener onClickListener = v -> {
			Intent intent = new Intent(context, ProfileActivity.class);
			intent.putExtra("userId", user.id);
			context.startActivity(intent);
		};
		holder.civPhoto.setOnClickListener(onClickListener);
		holder.tvName.setOnClickListener(onClickListener);
		
		// Only TYPE_RECORDED gets the play button binding. Every other type is bound as text.
		if (cheer.type == Cheer.TYPE_RECORDED)
			onBindViewHolderRecorded(holder, cheer, user);
		else
			onBindViewHolderText(holder, cheer, user);
	}
	
	/**
	 * After getting User instance bind RecordedCheer information
	 */
	private void onBindViewHolderRecorded(final ViewHolder holder, final Cheer cheer, final User user) {
		holder.tvFullName.setText(String.format(Locale.getDefault(), context.getString(R.string.sent_you_a_voice_clip_format), user.fname));
		// Rebinding sets the click listener and the button state from the cheer's own isPlaying
		// and isLoading flags, so a recycled holder reflects the cheer it now shows.
		holder.ibPlay.setOnClickListener(v -> playCheer(holder, cheer));
		updateButton(holder, cheer);
	}
	
	/**
	 * After getting User instance bind TextCheer information
	 */
	private void onBindViewHolderText(ViewHolder holder, Cheer cheer, User user) {
		// Two format arguments: the sender's first name, then the cheer text.
		holder.tvFullName.setText(String.format(Locale.getDefault(), context.getString(R.string.wrote_format), user.fname, cheer.text));
	}
	
	/**
	 * Play and pause on click play button (only for recorded Cheers)
	 */
	private void playCheer(final ViewHolder holder, final Cheer cheer) {
		// Captured before the reset below, because that reset clears this same cheer's flag when
		// it is the one playing.
		boolean wasPlaying = cheer.isPlaying;
		
		// If any other cheer playing then stop it
		if (playingCheerPosition > -1) {
			// When the playing row is this cheer, this reset plus wasPlaying turns the press into
			// a stop.
			cheers.get(playingCheerPosition).isPlaying = false;
			notifyItemChanged(playingCheerPosition);
			playingCheerPosition = -1;
		}
		
		// Stopping and releasing here before any new playback means one playing MediaPlayer at a
		// time.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (wasPlaying) {
			// That cheer was playing so we have nothing to update
		} else {
			// The spinner replaces the button while the bytes are fetched.
			cheer.isLoading = true;
			updateButton(holder, cheer);
			// getBytes calls back at once when the cheer already holds its bytes, otherwise after
			// loadVoiceRecording finishes.
			getBytes(cheer, () -> playCheerFinal(holder, cheer));
		}
	}
	
	/**
	 * Last step of cheer playing
	 */
	private void playCheerFinal(final ViewHolder holder, final Cheer cheer) {
		cheer.isLoading = false;
		
		// Still null after getBytes means no recording was obtained, so the row goes back to the
		// play icon.
		if (cheer.voiceRecording == null) {
			cheer.isPlaying = false;
			updateButton(holder, cheer);
			return;
		}
		
		FileInputStream fis = null;
		File tempMp3 = null;
		try {
			// The player is given a file descriptor, so the bytes go to a temp file in the cache
			// dir. The file is deleted in finally, after the player has been prepared from it.
			tempMp3 = File.createTempFile("cheer", "m4a", context.getCacheDir());
			tempMp3.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempMp3);
			try {
				fos.write(cheer.voiceRecording);
			} finally {
				fos.close();
			}
			
			fis = new FileInputStream(tempMp3);
			
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(fis.getFD());
			mediaPlayer.prepare();
			mediaPlayer.start();
			
			mediaPlayer.setOnCompletionListener(mp -> {
				// After release the reference is cleared, and notifyItemChanged rebinds the row so
				// updateButton shows the play icon again.
				mediaPlayer.release();
				mediaPlayer = null;
				cheer.isPlaying = false;
				cheer.isLoading = false;
				if (playingCheerPosition > -1)
					notifyItemChanged(playingCheerPosition);
				playingCheerPosition = -1;
			});
			
			// Stored so that a later press on any row can find and reset this one. It is -1 if the
			// cheer is no longer in the list.
			playingCheerPosition = cheers.indexOf(cheer);
			
			cheer.isPlaying = true;
		} catch (IOException ex) {
			// A write or prepare failure releases any partly built player and leaves the cheer not
			// playing.
			XLog.e(ex.getMessage(), ex);
			FirebaseCrash.report(ex);
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			cheer.isPlaying = false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
					XLog.e(ioe.getMessage(), ioe);
				}
			}
			if (tempMp3 != null) {
				tempMp3.delete();
			}
		}
		// Runs after both success and failure. It swaps the spinner back for the button, showing
		// the icon for the current isPlaying.
		updateButton(holder, cheer);
	}
	
	/**
	 * Update state of container play button
	 */
	private void updateButton(final ViewHolder holder, final Cheer cheer) {
		// Button and spinner are shown one at a time, chosen by isLoading. For example, isLoading
		// false with isPlaying true shows the stop icon.
		holder.ibPlay.setImageDrawable(ContextCompat.getDrawable(context, cheer.isPlaying ? R.drawable.ic_stop_circle_blue_36dp : R.drawable.ic_play_circle_blue_36dp));
		holder.ibPlay.setVisibility(cheer.isLoading ? View.GONE : View.VISIBLE);
		holder.pwLoading.setVisibility(cheer.isLoading ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Get byte[] of Cheer
	 */
	private void getBytes(@NonNull Cheer cheer, @NonNull Utils.OnAnyActionListener onAnyActionListener) {
		// Bytes the cheer already holds are reused without another fetch.
		if (cheer.voiceRecording != null) {
			onAnyActionListener.onAnyAction();
		} else {
			cheer.loadVoiceRecording(onAnyActionListener);
		}
	}
	
	/**
	 * Get User instance, first try to get from local map then from remote database
	 */
	private void getUser(@NonNull Cheer cheer, @NonNull User.OnGetUserListener onGetUserListener) {
		// Only the constructor adds to userMap, so every other sender goes through User.getById on
		// each bind.
		if (userMap.containsKey(cheer.userID)) {
			onGetUserListener.onUser(userMap.get(cheer.userID));
		} else {
			User.getById(cheer.userID, onGetUserListener);
		}
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return cheers == null ? 0 : cheers.size();
	}
}
