/*
 * Holds the views of one event card in a RecyclerView list, so an adapter can fill the card by
 * reading these fields instead of looking each view up on every bind.
 */
package com.calrabex.pursuitapp.android.main.events.utils.items;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.utils.views.PursuitFollowersView;

public class EventViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.cvCard)
    public CardView cvCard;
    @BindView(R.id.followersView)
    public PursuitFollowersView followersView;
    @BindView(R.id.ivThumbnail)
    public ImageView ivThumbnail;
    @BindView(R.id.tvName)
    public TextView tvName;
    @BindView(R.id.tvAddress)
    public TextView tvAddress;
    @BindView(R.id.tvDate)
    public TextView tvDate;
    @BindView(R.id.tvNumOfFollowers)
    public TextView tvNumOfFollowers;
    @BindView(R.id.btnFollowing)
    public Button btnFollowing;
    @BindView(R.id.tvBadge)
    public TextView tvBadge;

    public EventViewHolder(View itemView) {
        super(itemView);
        // Fills every @BindView field from itemView once, when the holder is created. A missing id
        // or a view of the wrong class fails here rather than later, while the card is being
        // filled.
        ButterKnife.bind(this, itemView);
    }
}
