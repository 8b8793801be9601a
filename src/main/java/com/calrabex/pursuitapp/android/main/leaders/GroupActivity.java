/*
 * Shows a ranked leaderboard for one of three member sets: the user's friends plus the user, the
 * recipients of a chat group, or the followers of an event. onCreate reads the group kind, loads
 * the saved filter, builds the adapter and then calls the matching display method, which sets the
 * header and starts downloadData. Each member that finishes downloading passes through
 * showMember's filter into membersToDisplay. When every download has reported back,
 * refreshMemberList sorts that list and assigns ranks. onPause stops unfinished downloads and
 * onResume restarts them, and for chat groups a broadcast receiver adds members, removes members
 * or retitles the group while the screen is open.
 */
package com.calrabex.pursuitapp.android.main.leaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.google.firebase.database.DatabaseError;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.api.Event;
import com.calrabex.pursuitapp.android.firebase.EventUtil;
import com.calrabex.pursuitapp.android.firebase.models.ChatGroup;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.events.EventDetailsActivity;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupFilter;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupMember;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupMembersAdapter;
import com.calrabex.pursuitapp.android.main.leaders.utils.GroupType;
import com.calrabex.pursuitapp.android.main.leaders.utils.LeadersFunctions;
import com.calrabex.pursuitapp.android.main.profile.ChatActivity;
import com.calrabex.pursuitapp.android.main.profile.ProfileActivity;
import com.calrabex.pursuitapp.android.utils.Age;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.RunsStats;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class GroupActivity extends AuthActivity {

	/**
	 * Used as leadersGroupId in all-friends mode, so saved filters for that view are stored under
	 * this key.
	 */
	private static final String ALL_FRIENDS_GROUP_ID = "AllFriends";
	@BindView(R.id.ivGroupImage) ImageView ivGroupImage;
	@BindView(R.id.tvGroupTitle) TextView tvGroupTitle;
	@BindView(R.id.tvGroupMembersCount) TextView tvGroupMembersCount;
	@BindView(R.id.bFilterTime) Button bFilterTime;
	@BindView(R.id.rvList) RecyclerView rvList;
	@BindView(R.id.tToolbar) View toolbar;
	private BroadcastReceiver broadcastReceiver;
	private String leadersGroupId;
	private Event event;
	private GroupFilter groupFilter;
	private GroupMembersAdapter listAdapter;
	/**
	 * Stays Integer.MIN_VALUE when the extra is missing; unless a GroupType constant has that
	 * value, no switch in this class takes any case.
	 */
	private int leadersGroupType = Integer.MIN_VALUE;
	/**
	 * Set when a new filter arrives while downloads are paused; downloadData applies it once the
	 * resumed download completes.
	 */
	private boolean filterChanged = false;
	/**
	 * Positions match memberList: memberList.get(i) is downloaded for membersIds.get(i).
	 */
	private List<String> membersIds = new ArrayList<>();
	/**
	 * Every member, whether or not the filter shows it; it is filled with placeholders before
	 * their data arrives.
	 */
	private List<GroupMember> memberList;
	/**
	 * The filtered subset; the adapter receives this same list object, and it is sorted and ranked
	 * in place.
	 */
	private List<GroupMember> membersToDisplay;
	/**
	 * True only when onPause stopped at least one unfinished download.
	 */
	private boolean downloadingPaused = false;
	/**
	 * Counts download callbacks, both successes and failures, and members added later. Ranking
	 * runs once this count reaches memberList.size().
	 */
	private AtomicInteger counterDownloadedItems = new AtomicInteger(0);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_leaders_group);
		ButterKnife.bind(this);

		setStatusBarTranslucent(true, toolbar);
		setToolbar(R.string.leaderboards, true);

		// The wrappers synchronize each single call; they must exist before startRecycler hands
		// membersToDisplay to the adapter.
		memberList = Collections.synchronizedList(new ArrayList<>());
		membersToDisplay = Collections.synchronizedList(new ArrayList<>());

		Bundle passedBundle = getIntent().getExtras();
		leadersGroupType = passedBundle.getInt("leadersGroupType", Integer.MIN_VALUE);
		switch (leadersGroupType) {
			case GroupType.ALL_FRIENDS: // all friends
				leadersGroupId = ALL_FRIENDS_GROUP_ID;
				break;
			case GroupType.GROUP_FRIENDS: // chat group
				leadersGroupId = passedBundle.getString("leadersGroupId");
				findViewById(R.id.ivChatIcon).setVisibility(View.VISIBLE);
				// Only chat groups register the receiver, because only they get membership and
				// title broadcasts.
				startBroadcastReceiver();
				break;
			case GroupType.EVENT: // event
				// The event arrives as JSON; its id serves as the group id for filters.
				event = new Gson().fromJson(passedBundle.getString("leadersEvent"), Event.class);
				leadersGroupId = event.getId();
				break;
		}

		// Order matters: the adapter needs groupFilter, and showMember returns early while
		// listAdapter is null, so the recycler must exist before downloads start.
		loadFilters();
		startRecycler();
		displayMembers();
	}

	private void startBroadcastReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("action");
				String key = intent.getStringExtra("key");
				// An intent with no action extra is dropped before its intent action is checked.
				if (TextUtils.isEmpty(action)) return;
				if (intent.getAction().equals("com.calrabex.pursuitapp.android.RECIPIENTSCHANGED")) {
					processReceivedAction(action, key);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.calrabex.pursuitapp.android.RECIPIENTSCHANGED");
		registerReceiver(broadcastReceiver, intentFilter);
	}

	private void displayMembers() {
		switch (leadersGroupType) {
			case GroupType.ALL_FRIENDS:
				displayAllFriends();
				break;
			case GroupType.GROUP_FRIENDS:
				displayGroupFriends();
				break;
			case GroupType.EVENT:
				displayEvent();
				break;
		}
	}

	private void displayGroupFriends() {

		ChatGroup.getById(leadersGroupId, new ChatGroup.OnGetChatGroupListener() {
			@Override
			public void onChatGroup(ChatGroup chatGroup) {
				// A null group leaves the header and the list empty.
				if (chatGroup == null) return;
				String groupName;
				if (chatGroup.info.title != null && !chatGroup.info.title.isEmpty()) {
					groupName = chatGroup.info.title;
				} else {
					groupName = getString(R.string.pursuit_group);
				}
				setGroupInfo(groupName, chatGroup.recipients.size(), R.drawable.ic_social_pursuit_transparent);
				membersIds = chatGroup.recipients;
				// false marks a first download, so placeholders are appended for every id.
				downloadData(false);
			}

			@Override
			public void onCancelled(DatabaseError error) {
				XLog.e(error);
			}
		});
	}

	private void displayAllFriends() {
		List<String> allFriends = new ArrayList<>();
		// The friend ids are copied and the user's own id is appended, so the user is ranked too;
		// 4 friends give 5 members.
		allFriends.addAll(UserSingleton.getInstance().friendsIds);
		allFriends.add(UserSingleton.getInstance().user.id);

		setGroupInfo(getString(R.string.pursuit_friends), allFriends.size(), R.drawable.ic_social_pursuit_transparent);
		membersIds = allFriends;
		downloadData(false);
	}

	private void displayEvent() {
		// Header and download wait for this callback, since the name, logo and followers are read
		// from the event afterwards.
		EventUtil.loadAdditionalInfo(event, () -> {
			// The Glide signature joins the event id with today's date, so a cached logo is reused
			// within a day and loaded again once the date changes.
			setGroupInfo(event.getAttributes().getName(), event.getFollowers().size(), event.getAttributes().getLogoUrl(), new StringSignature(event.getId() + "_" + LocalDate.now().toString()));
			membersIds = event.getFollowers();
			downloadData(false);
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(R.string.search);
		menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_search));
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem.setOnMenuItemClickListener(menuItem1 -> {
			showSearchBar();
			return true;
		});
		// Settings are offered only for chat groups.
		if (leadersGroupType == GroupType.GROUP_FRIENDS) {
			menuItem = menu.add(R.string.settings);
			menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_settings));
			menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setOnMenuItemClickListener(menuItem1 -> {
				showChatGroupSettings();
				return true;
			});
		}
		colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
		return super.onCreateOptionsMenu(menu);
	}

	@OnClick(R.id.llGroupInfo)
	public void onClickGroupInfo() {
		// In all-friends mode, a tap on the header does nothing.
		switch (leadersGroupType) {
			case GroupType.GROUP_FRIENDS:
				Intent intent = new Intent(this, ChatActivity.class);
				intent.putExtra("chatId", leadersGroupId);
				// If the chat returns RESULT_OK, onActivityResult finishes this screen.
				startActivityForResult(intent, getResources().getInteger(R.integer.REQUEST_CODE_START_CHAT_GROUP));
				break;
			case GroupType.EVENT:
				intent = new Intent(this, EventDetailsActivity.class);
				intent.putExtra("event", new Gson().toJson(event));
				startActivity(intent);
				break;
		}
	}

	@OnClick(R.id.bFilterTime)
	public void showFilterByTime() {
		Intent intent = new Intent(this, GroupFilterByTimeActivity.class);
		// Both filter screens use the same request code, so either result reloads the saved
		// filter.
		intent.putExtra("leadersGroupId", leadersGroupId);
		startActivityForResult(intent, getResources().getInteger(R.integer.LEADER_GROUP_FILTER_REQUEST));
	}

	@OnClick(R.id.ibFilterStories)
	public void showFilterByStories() {
		Intent intent = new Intent(this, GroupFilterByStoriesActivity.class);
		intent.putExtra("leadersGroupId", leadersGroupId);
		startActivityForResult(intent, getResources().getInteger(R.integer.LEADER_GROUP_FILTER_REQUEST));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == getResources().getInteger(R.integer.LEADER_GROUP_FILTER_REQUEST) && resultCode == RESULT_OK) {
			loadFilters();
			// While paused, rebuilding the list now would miss the stopped members, so the change
			// is deferred to the re-download.
			if (downloadingPaused) {
				filterChanged = true;
			} else {
				notifyFilterChanged();
			}
		} else if ((requestCode == getResources().getInteger(R.integer.REQUEST_CODE_START_LEADERS_SETTINGS) ||
				requestCode == getResources().getInteger(R.integer.REQUEST_CODE_START_CHAT_GROUP)) && resultCode == RESULT_OK) {
			// A RESULT_OK from group settings or from the chat closes the leaderboard.
			finish();
		}
	}

	private void showSearchBar() {
		loadSearchBar(FloatingSearchView.LEFT_ACTION_MODE_SHOW_HOME, (field, filter) -> {
			// An empty query restores membersToDisplay; otherwise memberList is searched, so
			// results are not limited by the group filter.
			listAdapter.setMembers(TextUtils.isEmpty(filter) ? membersToDisplay : getSearchFilteredMemberList(filter));
			listAdapter.notifyDataSetChanged();
		});
		setSearchVisibility(true);
	}

	/**
	 * A member matches when every whitespace-separated word occurs in displayID, fname or lname,
	 * ignoring case; "ann smi" matches fname "Anna" with lname "Smith". A query of only spaces
	 * trims to one empty word, which every field contains, so every member matches.
	 */
	private List<GroupMember> getSearchFilteredMemberList(String search) {
		List<GroupMember> result = new ArrayList<>();
		for (GroupMember member : memberList) {
			boolean contains = false;
			for (String word : search.trim().toLowerCase().split("\\s+")) {
				if (!member.user.displayID.toLowerCase().contains(word) &&
						!member.user.fname.toLowerCase().contains(word) &&
						!member.user.lname.toLowerCase().contains(word)) {
					contains = false;
					break;
				}
				contains = true;
			}
			if (contains) result.add(member);
		}

		return result;
	}

	/**
	 * Loads a remote logo with rounded corners of radius 10 and margin 0; the signature controls
	 * when Glide's cached copy is reused.
	 */
	private void setGroupInfo(String title, int membersCount, String logoUrl, StringSignature signature) {
		tvGroupTitle.setText(title);
		updateNumberOfMembers(membersCount);
		try {
			// Clearing first cancels any earlier request on the view, so an older load cannot
			// replace the new image.
			Glide.clear(ivGroupImage);
			Glide.with(this)
					.load(logoUrl)
					.bitmapTransform(new RoundedCornersTransformation(this, 10, 0))
					.signature(signature)
					.into(ivGroupImage);
		} catch (IllegalArgumentException e) {
			XLog.e(e);
		}
	}

	/**
	 * Loads a bundled drawable without rounding; the all-friends and chat group views use this
	 * overload.
	 */
	private void setGroupInfo(String title, int membersCount, @DrawableRes int logoResId) {
		tvGroupTitle.setText(title);
		updateNumberOfMembers(membersCount);
		try {
			Glide.clear(ivGroupImage);
			Glide.with(this)
					.load(logoResId)
					.into(ivGroupImage);
		} catch (IllegalArgumentException e) {
			XLog.e(e);
		}
	}

	private void loadFilters() {
		User user = UserSingleton.getInstance().user;
		// With no signed-in user, groupFilter stays as it was.
		if (user == null) return;

		String groupFilterString = UserUtils.getFiltersForLeadersGroup(this, user.id, leadersGroupId);
		// No stored filter means the GroupFilter defaults; the Gson branch also falls back to
		// defaults when parsing yields null.
		if (groupFilterString.isEmpty()) {
			groupFilter = new GroupFilter();
			// The button shows "timeline, leaderboard type", built from the same filter in both
			// branches.
			bFilterTime.setText(String.format(Locale.getDefault(), "%s, %s", groupFilter.getTimelineName(this), groupFilter.getLeaderboardTypeName(this)));
		} else {
			groupFilter = new Gson().fromJson(groupFilterString, GroupFilter.class);
			groupFilter = groupFilter != null ? groupFilter : new GroupFilter();
			bFilterTime.setText(String.format(Locale.getDefault(), "%s, %s", groupFilter.getTimelineName(this), groupFilter.getLeaderboardTypeName(this)));
		}
	}

	private void startRecycler() {
		listAdapter = new GroupMembersAdapter(this, membersToDisplay, groupFilter);
		rvList.setAdapter(listAdapter);
		rvList.setItemAnimator(new DefaultItemAnimator());
		((SimpleItemAnimator) rvList.getItemAnimator()).setSupportsChangeAnimations(false);
		listAdapter.setListener(userId -> {
			// The user's own row opens their profile; any other row opens a comparison with that
			// member.
			if (userId.equals(UserSingleton.getInstance().user.id)) {
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, MemberCompareActivity.class);
				intent.putExtra("competitorId", userId);
				startActivity(intent);
			}
		});
	}

	/**
	 * isReDownload is false on first load and true after onPause stopped downloads.
	 */
	public void downloadData(boolean isReDownload) {
		// One placeholder per id is appended, so position i in memberList lines up with
		// membersIds[i].
		if (!isReDownload) {
			for (int i = 0; i < membersIds.size(); i++) {
				memberList.add(new GroupMember());
			}
		} else {
			// The counter restarts at the number already complete, so each remaining callback adds
			// one and the last reaches memberList.size(); with 10 members and 7 complete, three
			// callbacks bring it to 10.
			int downloaded = 0;
			for (GroupMember member : memberList) {
				if (member.fullyDownloaded) downloaded++;
			}
			counterDownloadedItems.set(downloaded);
		}

		for (int i = 0; i < membersIds.size(); i++) {
			if (memberList.get(i).fullyDownloaded) continue;
			// A final copy of i for the anonymous listener.
			int position = i;
			memberList.get(position).getGroupMemberById(membersIds.get(position), new GroupMember.OnGetUserListener() {
				@Override
				public void onUser(User user) {
				}

				@Override
				public void onDownloadingCompleteDataFinished() {
					// Each member is shown as soon as it completes, but ranks are set only by the
					// final refresh.
					showMember(memberList.get(position));
					int progress = counterDownloadedItems.incrementAndGet();
					// Only the callback that brings the count to memberList.size() sorts and
					// ranks.
					if (progress != memberList.size()) return;
					// A filter chosen during the pause is applied now that every member is
					// present; notifyFilterChanged rebuilds the list before the final ranking.
					if (isReDownload && filterChanged) {
						notifyFilterChanged();
						filterChanged = false;
					}
					refreshMemberList();
				}

				@Override
				public void onDownloadFailed() {
					// A failed download still counts toward the total, so the list is ranked even
					// if some members never load, but the failed member is not shown.
					int progress = counterDownloadedItems.incrementAndGet();
					if (progress != memberList.size()) return;
					refreshMemberList();
				}

				@Override
				public void onCancelled() {
					Toast.makeText(GroupActivity.this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
					// A cancelled download ends the screen after the error toast.
					finish();
				}
			});
		}
	}

	private void showMember(GroupMember member) {
		if (listAdapter == null) return;

		// Age comes from the dob string parsed as an ISO date.
		int age = getUserAge(LocalDate.parse(member.user.dob));
		boolean canShow;
		// A public member must carry every story tag in the filter and match age, gender and
		// employment field.
		if (member.story.isPublic) { // public story
			canShow = member.storyTags.containsAll(groupFilter.getStories()) &&
					isMatchFilterAge(age) &&
					isMatchFilterGender(member.user.gender) &&
					isMatchFilterEmploymentField(member.story.field);
		} else { // private story
			// A private member is shown only when the filter selects no stories and no employment
			// category, and age and gender match.
			canShow =
					groupFilter.getStories().isEmpty() && // if filter contains any stories, then all private will be filter out
							groupFilter.getEmploymentCategory() == 0 && // if employment field is specifies, then all private will be filter out
							isMatchFilterAge(age) &&
							isMatchFilterGender(member.user.gender);
		}
		if (!canShow) return;
		membersToDisplay.add(member);
		// The whole list is redrawn, because the new member is appended unsorted.
		listAdapter.notifyDataSetChanged();
	}

	private int getUserAge(LocalDate birthDay) {
		// Counts whole years only: the day before a birthday, the age is one less than after it.
		return Years.yearsBetween(birthDay, LocalDate.now()).getYears();
	}

	private boolean isMatchFilterAge(int age) {
		Age.Range ageRange = Age.getRange(groupFilter.getAgeRange());
		// Age range 0 means no age filter; otherwise both bounds are inclusive.
		return groupFilter.getAgeRange() == 0 || age >= ageRange.getLowerLimit() && age <= ageRange.getUpperLimit();
	}

	private boolean isMatchFilterGender(String userGender) {
		String[] genderOptionsKeys = getResources().getStringArray(R.array.gender_options_keys);
		// The gender option is an index into gender_options_keys; the last index means any gender,
		// otherwise keys are compared ignoring case.
		String filterGender = genderOptionsKeys[groupFilter.getGenderOption()];
		return groupFilter.getGenderOption() == genderOptionsKeys.length - 1 || filterGender.toLowerCase().equals(userGender.toLowerCase());
	}

	private boolean isMatchFilterEmploymentField(int userEmploymentField) {
		// Category 0 means any field; otherwise the category is one above the field, so category 3
		// matches field 2.
		return groupFilter.getEmploymentCategory() == 0 || userEmploymentField == groupFilter.getEmploymentCategory() - 1;
	}

	/**
	 * Is needed if the data or the filter is changed
	 */
	private void refreshMemberList() {
		// Sorts by the filtered stat, highest first; an unknown leaderboard type or timeline makes
		// the comparator throw UnsupportedOperationException out of the sort.
		Collections.sort(membersToDisplay, (user1, user2) -> {
			Integer result;
			if (groupFilter.getLeaderboardType().equals(GroupFilter.LEADERBOARD_TYPE_DISTANCE_ID)) { // distance
				result = sortDistance(user1, user2);
			} else if (groupFilter.getLeaderboardType().equals(GroupFilter.LEADERBOARD_TYPE_TIME_ID)) { // time
				result = sortTime(user1, user2);
			} else {
				result = null;
			}
			if (result == null) throw new UnsupportedOperationException();

			return result;
		});
		// Equal stats share a rank and the next distinct value gets the previous rank plus one:
		// stats 12, 12, 9 rank 1, 1, 2. Equality here uses getRunStatByFilter.
		for (int i = 0; i < membersToDisplay.size(); i++) {
			if (i == 0) {
				membersToDisplay.get(i).rankingPosition = 1;
			} else {
				double current = membersToDisplay.get(i).runsStats.getRunStatByFilter(groupFilter);
				double previous = membersToDisplay.get(i - 1).runsStats.getRunStatByFilter(groupFilter);
				membersToDisplay.get(i).rankingPosition =
						(current == previous) ? (membersToDisplay.get(i - 1).rankingPosition) : (membersToDisplay.get(i - 1).rankingPosition + 1);
			}
		}
		if (listAdapter != null) listAdapter.notifyDataSetChanged();
	}

	/**
	 * Orders larger distance first: this week 5 against 8 returns 1, so the member with 8 comes
	 * first.
	 */
	private Integer sortDistance(GroupMember m1, GroupMember m2) {
		RunsStats stats1 = m1.runsStats;
		RunsStats stats2 = m2.runsStats;
		switch (groupFilter.getTimeline()) {
			case GroupFilter.TIMELINE_WEEKLY_ID: // week
				if (stats1.thisWeekDistance < stats2.thisWeekDistance) return 1;
				if (stats1.thisWeekDistance == stats2.thisWeekDistance) return 0;
				return -1;
			case GroupFilter.TIMELINE_MONTHLY_ID: // month
				if (stats1.thisMonthDistance < stats2.thisMonthDistance) return 1;
				if (stats1.thisMonthDistance == stats2.thisMonthDistance) return 0;
				return -1;
			case GroupFilter.TIMELINE_YEARLY_ID: // year
				if (stats1.thisYearDistance < stats2.thisYearDistance) return 1;
				if (stats1.thisYearDistance == stats2.thisYearDistance) return 0;
				return -1;
			default:
				// null makes refreshMemberList's comparator throw.
				return null;
		}
	}

	/**
	 * Same descending order as sortDistance, applied to run time.
	 */
	private Integer sortTime(GroupMember m1, GroupMember m2) {
		RunsStats stats1 = m1.runsStats;
		RunsStats stats2 = m2.runsStats;
		switch (groupFilter.getTimeline()) {
			case GroupFilter.TIMELINE_WEEKLY_ID: // week
				if (stats1.thisWeekTime < stats2.thisWeekTime) return 1;
				if (stats1.thisWeekTime == stats2.thisWeekTime) return 0;
				return -1;
			case GroupFilter.TIMELINE_MONTHLY_ID: // month
				if (stats1.thisMonthTime < stats2.thisMonthTime) return 1;
				if (stats1.thisMonthTime == stats2.thisMonthTime) return 0;
				return -1;
			case GroupFilter.TIMELINE_YEARLY_ID: // year
				if (stats1.thisYearTime < stats2.thisYearTime) return 1;
				if (stats1.thisYearTime == stats2.thisYearTime) return 0;
				return -1;
			default:
				return null;
		}
	}

	/**
	 * This must be called after this.groupFilter is updated with user selected filter
	 */
	public void notifyFilterChanged() {
		// Hands the new filter to the adapter, then rebuilds the visible list from every member in
		// memberList and ranks it again.
		listAdapter.setGroupFilter(groupFilter);
		membersToDisplay.clear();
		for (GroupMember member : memberList) {
			showMember(member);
		}
		refreshMemberList();
	}

	private void processReceivedAction(String action, String key) {
		switch (action) {
			case "onAddedRecipient":
			case "onRemovedRecipient":
				// The key must split into exactly two parts, the chat id and a user id, and the
				// chat id must be this group's; any other key is ignored.
				String[] ids = LeadersFunctions.splitKeys(key);
				if (ids.length != 2 || !ids[0].equals(leadersGroupId)) return;
				if (action.equals("onAddedRecipient")) {
					addMember(ids[1]);
				} else if (action.equals("onRemovedRecipient")) {
					removeMember(ids[1]);
				}
				break;
			case "onTitleUpdated":
				// For title updates the key is the group id itself.
				if (!key.equals(leadersGroupId)) return;
				updateTitle();
				break;
		}
	}

	/**
	 * The new member downloads on its own and joins memberList only once complete.
	 */
	private void addMember(String newUserId) {
		GroupMember groupMember = new GroupMember();
		groupMember.getGroupMemberById(newUserId, new GroupMember.OnGetUserListener() {
			@Override
			public void onUser(User user) {
			}

			@Override
			public void onDownloadingCompleteDataFinished() {
				// An id that is already present is dropped, so repeated add broadcasts cannot list
				// a member twice.
				for (GroupMember member : memberList) {
					if (member.user.id.equals(newUserId)) return;
				}
				memberList.add(groupMember);
				// Adding one to the counter keeps it equal to memberList.size(), so completion
				// checks in downloadData still agree.
				counterDownloadedItems.incrementAndGet();
				showMember(groupMember);
				refreshMemberList();
				updateNumberOfMembers(memberList.size());
			}

			@Override
			public void onDownloadFailed() {
				// A failed add only re-ranks the current list; no member is added.
				refreshMemberList();
			}

			@Override
			public void onCancelled() {
				Toast.makeText(GroupActivity.this, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
				finish();
			}
		});

	}

	/**
	 * Removes the first member with this id from memberList, membersIds and membersToDisplay, then
	 * re-ranks and updates the count.
	 */
	private void removeMember(String removedUserId) {
		for (int i = 0; i < memberList.size(); i++) {
			if (!memberList.get(i).user.id.equals(removedUserId)) continue;
			GroupMember groupMember = memberList.remove(i);
			// Removes by value, not by index, so the entry whose id matches is dropped.
			membersIds.remove(removedUserId);
			membersToDisplay.remove(groupMember);
			refreshMemberList();
			updateNumberOfMembers(memberList.size());
			break;
		}
	}

	/**
	 * Fetches the group again and changes only the title; the member count is left as it is.
	 */
	private void updateTitle() {
		ChatGroup.getById(leadersGroupId, new ChatGroup.OnGetChatGroupListener() {
			@Override
			public void onChatGroup(ChatGroup chatGroup) {
				if (chatGroup == null) return;

				String title = TextUtils.isEmpty(chatGroup.info.title) ? getString(R.string.pursuit_group) : chatGroup.info.title;
				tvGroupTitle.setText(title);
			}

			@Override
			public void onCancelled(DatabaseError error) {
				XLog.e(error);
			}
		});
	}

	private void updateNumberOfMembers(int totalMembers) {
		// The count picks the plural form and is also the formatting argument.
		tvGroupMembersCount.setText(getResources().getQuantityString(R.plurals.number_of_members, totalMembers, totalMembers));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every unfinished member is stopped; if all were already complete, downloadingPaused
		// stays false.
		for (int i = 0; i < memberList.size(); i++) {
			if (memberList.get(i).fullyDownloaded) continue;
			memberList.get(i).stopDownloading();
			downloadingPaused = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause, only the stopped members are fetched again; otherwise the rows are just
		// redrawn.
		if (downloadingPaused) {
			downloadingPaused = false;
			downloadData(true);
		} else {
			if (listAdapter != null) listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// listAdapter is cleared so that late download callbacks return early in showMember and
		// skip the notify in refreshMemberList.
		if (listAdapter != null) {
			listAdapter.onDestroy();
			listAdapter = null;
		}
		// Only chat group views registered a receiver, so the null check covers the other modes.
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	private void showChatGroupSettings() {
		// If settings return RESULT_OK, onActivityResult closes this screen.
		Intent intent = new Intent(this, GroupSettingsActivity.class);
		intent.putExtra("leadersGroupId", leadersGroupId);
		startActivityForResult(intent, getResources().getInteger(R.integer.REQUEST_CODE_START_LEADERS_SETTINGS));
	}

}
