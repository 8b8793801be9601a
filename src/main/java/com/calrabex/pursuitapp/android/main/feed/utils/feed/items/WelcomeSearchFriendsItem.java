/*
 * A feed entry that offers a friend search. Its timestamp year is set two hundred years past the
 * current year, one hundred later than WelcomeRunItem's. When the row is bound, the search field's
 * submit action and the button share one path: submitting clicks the button. The button's handler
 * starts SearchFriendsActivity with the typed query passed under "searchQuery". Tapping a
 * suggestion does nothing.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.ListItem;
import com.calrabex.pursuitapp.android.main.profile.SearchFriendsActivity;

import org.joda.time.DateTime;

public class WelcomeSearchFriendsItem extends ListItem {

    public WelcomeSearchFriendsItem() {
        super();
        // If the current year is N, the item's year becomes N+200, and the other fields of the
        // inherited timestamp are kept.
        dateTime = dateTime.withYear(new DateTime().getYear() + 200);
    }

    @Override
    public int getType() {
        return TYPE_WELCOME_SEARCH_FRIENDS;
    }

    public static void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final MainActivity activity) {

        WelcomeSearchFriendsItem.ViewHolder holder = (WelcomeSearchFriendsItem.ViewHolder) viewHolder;

        holder.fsvSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSearchAction(String currentQuery) {
                // The keyboard search action is routed through the button, so both paths launch
                // the same intent with the same query.
                holder.bFindFriends.performClick();
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                /* do nothing */
            }
        });

        holder.bFindFriends.setOnClickListener(view -> {
            // The query is read when the button is tapped, not when the row is bound, so it holds
            // whatever text is in the field at that moment. An empty query is passed on unchanged.
            String searchQuery = holder.fsvSearchView.getQuery();
            Intent intent = new Intent(activity, SearchFriendsActivity.class);
            intent.putExtra("searchQuery", searchQuery);
            activity.startActivity(intent);
        });


    }

    public static class ViewHolder extends ListItem.ViewHolder {

        FloatingSearchView fsvSearchView;
        Button bFindFriends;

        public ViewHolder(View view) {
            super(view);

            fsvSearchView = (FloatingSearchView) view.findViewById(R.id.fsvSearchView);
            bFindFriends = (Button) view.findViewById(R.id.bFindFriends);

        }
    }
}
