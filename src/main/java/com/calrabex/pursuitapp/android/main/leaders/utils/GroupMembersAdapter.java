/*
 * Shows a ranked list of group members. Each row holds a rank, full name, handle, photo and one
 * stat. The stat is a distance or a time, chosen by the leaderboard type of the current
 * GroupFilter. The constructor reads the current user's unit setting. The first onCreateViewHolder
 * registers a receiver that refreshes the unit and its label when a units-changed broadcast
 * arrives, so the owner must call onDestroy to unregister it. Clicking a row passes that member's
 * user id to the listener.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.RunsStats;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.ViewHolder> {
    private UserSingleton userSingleton;
    private Context context;
    private List<GroupMember> members;
    private AdapterListener listener;
    private GroupFilter groupFilter;
    /**
     * A value above zero selects kilometres and the km label. Zero or below selects miles.
     */
    private int unitsOfMeasure = 0;
    private String distanceUnitString;
    private BroadcastReceiver unitsBroadcastReceiver;

    public GroupMembersAdapter(Context context, List<GroupMember> members, GroupFilter groupFilter) {
        this.context = context;
        this.members = members;
        this.groupFilter = groupFilter;
        userSingleton = UserSingleton.getInstance();
        // Requires UserSingleton to already hold a user. Unlike the receiver below, this line does
        // not check for null.
        unitsOfMeasure = UserUtils.getUnitsOfMeasure(context, userSingleton.user.id);
        distanceUnitString = context.getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_leaders_group_item_member, parent, false);
        // The receiver is registered only on the first row creation, against the adapter's own
        // context. Later holders reuse it.
        if (unitsBroadcastReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.calrabex.pursuitapp.android.UNITSCHANGED");
            unitsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context contextReceiver, Intent intent) {
                    // Falls back to 0, which gives the miles label, when the singleton has no
                    // user.
                    unitsOfMeasure = UserSingleton.getInstance().user != null ? UserUtils.getUnitsOfMeasure(contextReceiver, UserSingleton.getInstance().user.id) : 0;
                    // Nothing here notifies the adapter. Rows already on screen keep the old unit
                    // until they are bound again.
                    distanceUnitString = contextReceiver.getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi);
                }
            };
            context.registerReceiver(unitsBroadcastReceiver, intentFilter);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RunsStats stats = members.get(position).runsStats;
        if (stats != null) {
            // 1 = distance leaderboard, 2 = time leaderboard
            if (groupFilter.getLeaderboardType().equals(GroupFilter.LEADERBOARD_TYPE_DISTANCE_ID)) {
                // The filtered stat is multiplied by 1000 before conversion. For example, a stat
                // of 5.2 becomes 5200.0, which is passed on as statMeters.
                double statMeters = stats.getRunStatByFilter(groupFilter) * 1000d;
                double distanceValue = Functions.convertDistanceToKmOrMi(statMeters, unitsOfMeasure);
                holder.tvDistance.setText(Functions.formatValue(distanceValue) +
                        " " + distanceUnitString);
            } else if (groupFilter.getLeaderboardType().equals(GroupFilter.LEADERBOARD_TYPE_TIME_ID)) {
                // The cast truncates the stat to whole seconds. For example, 3725.9 becomes 3725
                // before formatting.
                long statValue = (long) stats.getRunStatByFilter(groupFilter);
                holder.tvDistance.setText(Functions.secondsToHoursStringFormat(statValue));
            }
        } else {
            // A recycled row must not keep another member's stat.
            holder.tvDistance.setText(null);
        }
        try {
            User user = members.get(position).user;
            if (user != null) {
                holder.tvNumber.setText(String.valueOf(members.get(position).rankingPosition));
                holder.tvFullName.setText(String.format(Locale.getDefault(), "%s %s", user.fname, user.lname));
                holder.tvName.setText("@" + user.displayID);
                StorageReference storageReference = FirebaseStorage.getInstance()
                        .getReference("images/users/" + user.id);

                // Only the current user's own row passes its last profile picture update value.
                // Every other member's row passes null.
                if (user.id.equals(userSingleton.user.id)) {
                    Functions.setFirebaseUserImage(context, storageReference, holder.civPhoto, false,
                            UserUtils.getLastProfilePictureUpdate(context, userSingleton.user.id));
                } else
                    Functions.setFirebaseUserImage(context, storageReference, holder.civPhoto, false, null);
            }

            // The spinner stays visible until the member's fullyDownloaded flag is set.
            holder.pbLoading.setVisibility(members.get(position).fullyDownloaded ? View.GONE : View.VISIBLE);
        } catch (IllegalArgumentException | RejectedExecutionException e) {
            XLog.e(e.getMessage(), e);
            FirebaseCrash.report(e);
        }
    }

    /**
     * Call this once when the list is torn down. It unregisters only if a row was ever created.
     */
    public void onDestroy() {
        if (unitsBroadcastReceiver != null)
            context.unregisterReceiver(unitsBroadcastReceiver);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * The adapter is not refreshed here. The caller must notify it so rows rebind with the new
     * leaderboard type.
     */
    public void setGroupFilter(GroupFilter groupFilter) {
        this.groupFilter = groupFilter;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Like setGroupFilter, this only swaps the reference. The caller must notify the adapter of
     * the change.
     */
    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tvNumber) TextView tvNumber;
        @BindView(R.id.civPhoto) CircleImageView civPhoto;
        @BindView(R.id.tvFullName) TextView tvFullName;
        @BindView(R.id.tvName) TextView tvName;
        @BindView(R.id.tvDistance) TextView tvDistance;
        @BindView(R.id.pbLoading) ProgressBar pbLoading;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // getLayoutPosition is read at click time, so the click resolves against the current
            // members list.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(members.get(getLayoutPosition()).user.id);
                }
            });
        }
    }

    public interface AdapterListener {
        void onItemClick(String userID);
    }
}
