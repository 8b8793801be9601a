/*
 * Keeps a fixed catalogue of achievement entries, each pairing a numeric id with title,
 * description and icon resources, and syncs which ids a user has earned with the Firebase Realtime
 * Database under usersRoot/achievements/<userId>. getFirebaseAchievements reads that node once and
 * hands the caller a SparseBooleanArray mapping each id to a flag. prepareAchievementsList then
 * stamps those flags onto the shared static entries and orders them earned-first for display.
 * sendFirebaseAchievement and removeFirebaseAchievement write or delete a single id child, so
 * reads and writes share one path layout keyed by the id constants. The catalogue array and its
 * Achievement objects are global mutable state shared by every caller.
 */
package com.calrabex.pursuitapp.android.utils;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.SparseBooleanArray;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrabex.pursuitapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class Achievements {
    /**
     * These ids are both catalogue keys and child keys in the database; only twenty of the
     * thirty-seven have an entry in the achievements array, so the other seventeen cannot be
     * resolved by getById.
     */
    public static final int ACHIEVEMENT_NIGHTOWL = 1;
    public static final int ACHIEVEMENT_EARLYBIRD = 2;
    public static final int ACHIEVEMENT_BABYSTEPS = 3;
    public static final int ACHIEVEMENT_FIRSTRUN = 4;
    public static final int ACHIEVEMENT_SOCIALBUTTERFLY = 5;
    public static final int ACHIEVEMENT_BETTERWITHFRIENDS = 6;
    public static final int ACHIEVEMENT_EXPANDINGHORIZONS = 7;
    public static final int ACHIEVEMENT_ITSMYPARTY = 8;
    public static final int ACHIEVEMENT_RACEREADY = 9;
    public static final int ACHIEVEMENT_GOINGTHEDISTANCE = 10;
    public static final int ACHIEVEMENT_ROOKIEPOST = 11;
    public static final int ACHIEVEMENT_HEARMEROAR = 12;
    public static final int ACHIEVEMENT_SOCIALITE = 13;
    public static final int ACHIEVEMENT_GROUPIE = 14;
    public static final int ACHIEVEMENT_PAUSECAMERA = 15;
    public static final int ACHIEVEMENT_GIVEMEPROPS = 16;
    public static final int ACHIEVEMENT_GHOSTRUNNER = 17;
    public static final int ACHIEVEMENT_GYMRAT = 18;
    public static final int ACHIEVEMENT_DEDICATEDBRONZE = 19;
    public static final int ACHIEVEMENT_DEDICATEDSILVER = 20;
    public static final int ACHIEVEMENT_DEDICATEDGOLD = 21;
    public static final int ACHIEVEMENT_WHEELNDEAL = 22;
    public static final int ACHIEVEMENT_PUFFERFISH = 23;
    public static final int ACHIEVEMENT_WELLROUNDED = 24;
    public static final int ACHIEVEMENT_WOLFPACK = 25;
    public static final int ACHIEVEMENT_PUMPITUP = 26;
    public static final int ACHIEVEMENT_ACHIEVEMENTHUNTER = 27;
    public static final int ACHIEVEMENT_OVERACHIEVER = 28;
    public static final int ACHIEVEMENT_THEBIGCHEESE = 29;
    public static final int ACHIEVEMENT_HAPPYANNIVERSARY = 30;
    public static final int ACHIEVEMENT_FISTSOFFURY = 31;
    public static final int ACHIEVEMENT_POPULAR = 32;
    public static final int ACHIEVEMENT_CHEETAH = 33;
    public static final int ACHIEVEMENT_LOVEBUG = 34;
    public static final int ACHIEVEMENT_FEELINGLUCKY = 35;
    public static final int ACHIEVEMENT_SANTASHUFFLE = 36;
    public static final int ACHIEVEMENT_CANTSTOP = 37;

    /**
     * Display catalogue whose order prepareAchievementsList keeps within each of its active and
     * inactive groups; the entries are shared instances whose active flag is overwritten on every
     * prepareAchievementsList call.
     */
    public static Achievement[] achievements = {
            new Achievement(ACHIEVEMENT_GHOSTRUNNER, R.string.ghost_runner_title, R.string.ghost_runner_description, R.drawable.ic_achievement_ghost_runner),
            new Achievement(ACHIEVEMENT_BABYSTEPS, R.string.baby_steps_title, R.string.baby_steps_description, R.drawable.ic_achievement_baby_steps),
            new Achievement(ACHIEVEMENT_BETTERWITHFRIENDS, R.string.friendly_title, R.string.friendly_description, R.drawable.ic_achievement_friendly),
            new Achievement(ACHIEVEMENT_HEARMEROAR, R.string.loud_and_clear_title, R.string.loud_and_clear_description, R.drawable.ic_achievement_loud_and_clear),
            new Achievement(ACHIEVEMENT_SOCIALBUTTERFLY, R.string.social_butterfly_title, R.string.social_butterfly_description, R.drawable.ic_achievement_social_butterfly),
            new Achievement(ACHIEVEMENT_EARLYBIRD, R.string.early_bird_title, R.string.early_bird_description, R.drawable.ic_achievement_early_bird),
            new Achievement(ACHIEVEMENT_ROOKIEPOST, R.string.rookie_post_title, R.string.rookie_post_description, R.drawable.ic_achievement_rookie_post),
            new Achievement(ACHIEVEMENT_WOLFPACK, R.string.tagger_title, R.string.tagger_description, R.drawable.ic_achievement_tagger),
            new Achievement(ACHIEVEMENT_CANTSTOP, R.string.cant_stop_wont_stop_title, R.string.cant_stop_wont_stop_description, R.drawable.ic_achievement_cant_stop_wont_stop),
            new Achievement(ACHIEVEMENT_FEELINGLUCKY, R.string.feeling_lucky_title, R.string.feeling_lucky_description, R.drawable.ic_achievement_feeling_lucky),
            new Achievement(ACHIEVEMENT_SANTASHUFFLE, R.string.santa_shuffle_title, R.string.santa_shuffle_description, R.drawable.ic_achievement_santa_shuffle),
            new Achievement(ACHIEVEMENT_LOVEBUG, R.string.love_runner_title, R.string.love_runner_description, R.drawable.ic_achievement_love_runner),
            new Achievement(ACHIEVEMENT_GIVEMEPROPS, R.string.you_get_a_star_title, R.string.you_get_a_star_description, R.drawable.ic_achievement_you_get_a_star),
            new Achievement(ACHIEVEMENT_FISTSOFFURY, R.string.meteor_shower_title, R.string.meteor_shower_description, R.drawable.ic_achievement_meteor_shower),
            new Achievement(ACHIEVEMENT_WELLROUNDED, R.string.well_rounded_title, R.string.well_rounded_description, R.drawable.ic_achievement_well_rounded),
            new Achievement(ACHIEVEMENT_SOCIALITE, R.string.socialite_title, R.string.socialite_description, R.drawable.ic_achievement_socialite),
            new Achievement(ACHIEVEMENT_NIGHTOWL, R.string.night_owl_title, R.string.night_owl_description, R.drawable.ic_achievement_night_owl),
            new Achievement(ACHIEVEMENT_GOINGTHEDISTANCE, R.string.going_the_distance_title, R.string.going_the_distance_description, R.drawable.ic_achievement_going_the_distance),
            new Achievement(ACHIEVEMENT_CHEETAH, R.string.lightning_fast_title, R.string.lightning_fast_description, R.drawable.ic_achievement_lightning_fast),
            new Achievement(ACHIEVEMENT_FIRSTRUN, R.string.first_run_title, R.string.first_run_description, R.drawable.ic_achievement_first_run),
    };

    /**
     * Linear scan returning the first entry with a matching id; an id with no entry, such as
     * ACHIEVEMENT_ITSMYPARTY (8), yields null, so callers must check the result.
     */
    public static Achievement getById(int id) {
        for (Achievement achievement : achievements) {
            if (achievement.getId() == id) {
                return achievement;
            }
        }
        return null;
    }

    /**
     * onFinish is called once per request, with the same kind of map on success and on
     * cancellation.
     */
    public interface GetFirebaseAchievementsListener {
        void onFinish(SparseBooleanArray achievements);
    }

    /**
     * Starts a one-time read and returns at once; the result arrives later through the listener.
     */
    public static void getFirebaseAchievements(@NonNull String userId, @NonNull GetFirebaseAchievementsListener getFirebaseAchievementsListener) {
        // Created empty up front so the cancel path can hand it over unchanged; a failed read
        // therefore looks to the listener like a user with no achievements.
        SparseBooleanArray achievements = new SparseBooleanArray(0);

        FirebaseDatabase
                .getInstance()
                .getReference("usersRoot/achievements/" + userId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // A user who has never earned anything has no node at all, which
                                // gives an empty map rather than an error.
                                if (dataSnapshot.exists()) {
                                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                                        // Each child key is the decimal id written by
                                        // sendFirebaseAchievement, so key 17 with value true
                                        // becomes entry 17 -> true; keys must parse as integers
                                        // and values must be booleans for this line to succeed.
                                        achievements.put(Integer.parseInt(child.getKey()), (Boolean) child.getValue());
                                    }
                                }
                                getFirebaseAchievementsListener.onFinish(achievements);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                getFirebaseAchievementsListener.onFinish(achievements);
                            }
                        }
                );
    }

    /**
     * Marks one achievement earned by writing true at
     * usersRoot/achievements/<userId>/<achievementId>, with no completion handling.
     */
    public static void sendFirebaseAchievement(@NonNull String userId, int achievementId) {
        FirebaseDatabase
                .getInstance()
                .getReference("usersRoot/achievements/" + userId + "/" + achievementId)
                .setValue(true);
    }

    /**
     * Deletes that same child, so a later getFirebaseAchievements leaves the id out of the map
     * entirely instead of reporting it as false.
     */
    public static void removeFirebaseAchievement(@NonNull String userId, int achievementId) {
        FirebaseDatabase
                .getInstance()
                .getReference("usersRoot/achievements/" + userId + "/" + achievementId)
                .removeValue();
    }

    /**
     * Returns the same twenty shared Achievement objects, active ones first and then the rest,
     * each group keeping array order. setActive changes the shared static entries, so the flags
     * from the latest call are seen everywhere; an empty map marks all twenty inactive.
     */
    public static Achievement[] prepareAchievementsList(SparseBooleanArray activityAchievements) {
        List<Achievement> achievements = new ArrayList<>();

        // add active achievements
        for (Achievement achievement : Achievements.achievements) {
            // get with a default of false treats ids missing from the map the same as ids stored
            // as false, so both fall into the inactive group.
            if (activityAchievements.get(achievement.getId(), false)) {
                achievement.setActive(true);
                // Example: with flags {2: true, 17: true}, the result starts with the ghost runner
                // entry (17) and then the early bird entry (2), because catalogue order, not id
                // order, decides position.
                achievements.add(achievement);
            }
        }

        // add inactive achievements
        for (Achievement achievement : Achievements.achievements) {
            // The exact negation of the first test means every entry is added in exactly one of
            // the two passes.
            if (!activityAchievements.get(achievement.getId(), false)) {
                achievement.setActive(false);
                achievements.add(achievement);
            }
        }

        // return it as array
        Achievements.Achievement[] achievementArray = new Achievements.Achievement[achievements.size()];
        for (int i = 0; i < achievements.size(); i++)
            achievementArray[i] = achievements.get(i);

        return achievementArray;
    }

    /**
     * Holds one catalogue entry: title and description are string resource ids and icon is a
     * drawable resource id, all resolved by whatever view displays it.
     */
    public static class Achievement {
        private int id;
        private int title;
        private int description;
        private int icon;
        /**
         * Starts as not earned until setActive or the five-argument constructor changes it.
         */
        private boolean active = false;

        public Achievement(int id, @StringRes int title, @StringRes int description, @DrawableRes int icon) {
            init(id, title, description, icon);
        }

        public Achievement(int id, @StringRes int title, @StringRes int description, @DrawableRes int icon, boolean active) {
            this.active = active;
            init(id, title, description, icon);
        }

        /**
         * Shared by both constructors so the four fields are assigned in one place; it leaves
         * active untouched, which lets the second constructor set that flag first.
         */
        private void init(int id, @StringRes int title, @StringRes int description, @DrawableRes int icon) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.icon = icon;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getTitle() {
            return title;
        }

        public void setTitle(int title) {
            this.title = title;
        }

        public int getDescription() {
            return description;
        }

        public void setDescription(int description) {
            this.description = description;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * Changes the shared catalogue object itself, so the new flag is seen by every holder of
         * the array, not just one list.
         */
        public void setActive(boolean active) {
            this.active = active;
        }
    }
}
