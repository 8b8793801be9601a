/*
 * Holds a friend's profile together with that friend's runs, run statistics and friend ids, each
 * filled in asynchronously and announced by an app-wide broadcast. A non-null user starts the runs
 * load at construction. Friend ids load only when updateFriends is called. Receivers should
 * re-read the public fields after RUNS_CHANGED_ACTION or FRIENDS_CHANGED_ACTION, because callbacks
 * fill or replace both lists.
 */
package com.calrabex.pursuitapp.android.utils;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.User;

import java.util.ArrayList;
import java.util.List;

public class FriendUser
{
	public static final String RUNS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.FRIENDSRUNSCHANGED";
	public static final String FRIENDS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.FRIENDSFRIENDSCHANGED";
	public User user;
	public List<Run> runs = new ArrayList<>();
	public RunsStats runsStats = new RunsStats();
	public List<String> friendsIds = new ArrayList<>();
	private Context context;
	/**
	 * Becomes true only when the first friends read returns, so calls made while that read is
	 * pending each start another read.
	 */
	private boolean friendsUpdated = false;

	public FriendUser(Context context, User user)
	{
		this.context = context;
		this.user = user;

		if (user == null)
		{
			return;
		}

		Run.getList(user.id, runs -> {
			// Stats are computed before the list is replaced, so a receiver of the broadcast finds
			// both already updated.
			runsStats.calculateStats(runs);
			this.runs = runs;

			Intent intent = new Intent();
			intent.setAction(RUNS_CHANGED_ACTION);
			context.sendBroadcast(intent);
		});
	}

	public void updateFriends()
	{
		if (friendsUpdated || user == null)
		{
			return;
		}

		FirebaseDatabase.getInstance().getReference()
			.child("usersRoot")
			.child("friends")
			.child(user.id)
			.addListenerForSingleValueEvent(new SimpleValueEventListener()
			{
				@Override
				public void onDataChange(DataSnapshot dataSnapshot)
				{
					friendsIds.clear();

					if (dataSnapshot.exists())
					{
						for (DataSnapshot item: dataSnapshot.getChildren())
						{
							friendsIds.add(item.getKey());
						}
					}

					Intent intent = new Intent();
					intent.setAction(FRIENDS_CHANGED_ACTION);
					context.sendBroadcast(intent);

					friendsUpdated = true;
				}
			});

	}
}
