/*
 * Defines fixed integer ids for life-situation options and a shared static table that pairs each
 * id with a string resource for its label. Each Item carries an id, a title resource and an active
 * flag, which starts false unless the three-argument constructor sets it. Because items is one
 * static array, any active flag or field changed through an Item's setters is seen by every later
 * reader of MyStory.items for as long as the class stays loaded.
 */
package com.calrabex.pursuitapp.android.utils;

import android.support.annotation.StringRes;

import com.calrabex.pursuitapp.android.R;

public class MyStory {

    /**
     * Ids run from 0 to 23 without gaps, in the same order as the entries in items, so for every
     * entry items[i].getId() equals i; keep ids and array order in step when adding options to
     * preserve that.
     */
    public static final int MYSTORY_IN_RELATIONSHIP = 0;
    public static final int MYSTORY_MARRIED = 1;
    public static final int MYSTORY_SINGLE = 2;
    public static final int MYSTORY_EMPLOYED = 3;
    public static final int MYSTORY_SELF_EMPLOYED = 4;
    public static final int MYSTORY_FULLTIME_JOB = 5;
    public static final int MYSTORY_PARTTIME_JOB = 6;
    public static final int MYSTORY_OFFICE_JOB = 7;
    public static final int MYSTORY_STANDING_JOB = 8;
    public static final int MYSTORY_FREELANCE = 9;
    public static final int MYSTORY_ENTREPRENEUR = 10;
    public static final int MYSTORY_STUDENT = 11;
    public static final int MYSTORY_HOME_OWNER = 12;
    public static final int MYSTORY_RENTING_HOME = 13;
    public static final int MYSTORY_PREGNANT = 14;
    public static final int MYSTORY_1_KID = 15;
    public static final int MYSTORY_2_KIDS = 16;
    public static final int MYSTORY_3_PLUS_KIDS = 17;
    public static final int MYSTORY_HAS_DISABILITY = 18;
    public static final int MYSTORY_BATTLING_ILLNESS = 19;
    public static final int MYSTORY_MENTAL_ILLNESS = 20;
    public static final int MYSTORY_1_PET = 21;
    public static final int MYSTORY_2_PETS = 22;
    public static final int MYSTORY_3_PLUS_PETS = 23;

    /**
     * Entries are grouped in fives by blank lines only for reading; the array is public, static
     * and not final, so it can be replaced or its Items changed from anywhere.
     */
    public static Item[] items = new Item[]{
            new Item(MYSTORY_IN_RELATIONSHIP, R.string.in_relationship),
            new Item(MYSTORY_MARRIED, R.string.married),
            new Item(MYSTORY_SINGLE, R.string.single),
            new Item(MYSTORY_EMPLOYED, R.string.employed),
            new Item(MYSTORY_SELF_EMPLOYED, R.string.self_employed),

            new Item(MYSTORY_FULLTIME_JOB, R.string.fulltime_job),
            new Item(MYSTORY_PARTTIME_JOB, R.string.parttime_job),
            new Item(MYSTORY_OFFICE_JOB, R.string.office_job),
            new Item(MYSTORY_STANDING_JOB, R.string.standing_job),
            new Item(MYSTORY_FREELANCE, R.string.freelance),

            new Item(MYSTORY_ENTREPRENEUR, R.string.entrepreneur),
            new Item(MYSTORY_STUDENT, R.string.student),
            new Item(MYSTORY_HOME_OWNER, R.string.home_owner),
            new Item(MYSTORY_RENTING_HOME, R.string.renting_home),
            new Item(MYSTORY_PREGNANT, R.string.pregnant),

            new Item(MYSTORY_1_KID, R.string.kid_1),
            new Item(MYSTORY_2_KIDS, R.string.kids_2),
            new Item(MYSTORY_3_PLUS_KIDS, R.string.kids_3_plus),
            new Item(MYSTORY_HAS_DISABILITY, R.string.has_disability),
            new Item(MYSTORY_BATTLING_ILLNESS, R.string.battling_illness),

            new Item(MYSTORY_MENTAL_ILLNESS, R.string.mental_illness),
            new Item(MYSTORY_1_PET, R.string.pet_1),
            new Item(MYSTORY_2_PETS, R.string.pets_2),
            new Item(MYSTORY_3_PLUS_PETS, R.string.pets_3_plus)
    };

    public static class Item {
        private int id;
        /**
         * Holds an Android string resource id, not the text, so a Context is needed to turn it
         * into the label.
         */
        private int title;
        private boolean active = false;

        /**
         * Leaves active at its default of false.
         */
        public Item(int id, @StringRes int title) {
            init(id, title);
        }

        /**
         * Setting active before init is harmless, because init writes only id and title.
         */
        public Item(int id, @StringRes int title, boolean active) {
            this.active = active;
            init(id, title);
        }

        private void init(int id, @StringRes int title) {
            this.id = id;
            this.title = title;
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

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

}
