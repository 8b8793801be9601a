/*
 * Lists group members on the group settings screen. The adapter only inflates the row and counts
 * items. Each MemberItem fills its own row through onBind, which receives the holder, the context
 * and the removal listener, so a row's content and actions live in the item rather than here.
 */
package com.calrabex.pursuitapp.android.main.leaders.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.leaders.utils.items.MemberItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class GroupSettingsMemberAdapter extends RecyclerView.Adapter<GroupSettingsMemberAdapter.ViewHolder> {
    private Context context;
    private List<MemberItem> members;
    private OnActionListener listener;

    public GroupSettingsMemberAdapter(Context context, List<MemberItem> members, OnActionListener listener) {
        this.context = context;
        this.members = members;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_leaders_group_settings_item_member, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Delegates the whole bind to the item. How a row looks and whether it can report a
        // removal depend on that MemberItem.
        members.get(position).onBind(holder, context, listener);
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Static, with public fields, so MemberItem code outside this adapter can set the row's views
     * directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.civPhoto) public CircleImageView civPhoto;
        @BindView(R.id.tvFullName) public TextView tvFullName;
        @BindView(R.id.tvName) public TextView tvName;
        @BindView(R.id.ibContextMenu) public ImageButton ibContextMenu;
        @BindView(R.id.llMember) public LinearLayout llMember;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Passed unchanged to every item's onBind. It is called with the MemberItem that is to be
     * removed.
     */
    public interface OnActionListener {
        void onRemoved(MemberItem member);
    }
}
