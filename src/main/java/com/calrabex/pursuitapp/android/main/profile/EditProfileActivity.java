/*
 * Lets a signed-in user edit their profile. onCreate reads the user from UserSingleton, and
 * updateProfile copies its fields into this activity's fields and builds cards of labels. Each
 * label's dialog writes edits back into those fields. Nothing is stored until the save menu item
 * runs saveData, which first checks whether the display ID is taken, then writes each field to the
 * User, saves the units choice, broadcasts UNITS_CHANGED_ACTION when it changed and uploads any
 * new photo. A picked or captured photo comes back through GetPhoto in onActivityResult and is
 * cropped off the main thread by SetPictureTask before it is shown and held for saving.
 */
package com.calrabex.pursuitapp.android.main.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.firebase.models.UserDisplayIDs;
import com.calrabex.pursuitapp.android.utils.AuthActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.GetPhoto;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;
import com.calrabex.pursuitapp.android.utils.views.HeightPickerDialog;
import com.calrabex.pursuitapp.android.utils.views.MeasureUnitsPickerDialog;
import com.calrabex.pursuitapp.android.utils.views.WeightPickerDialog;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.LocalDate;

public class EditProfileActivity extends AuthActivity {

  /**
   * Broadcast action that saveData sends only when the saved units of measure differ from those
   * loaded in updateProfile.
   */
  public static final String UNITS_CHANGED_ACTION = "com.calrabex.pursuitapp.android.UNITSCHANGED";

  //
  // Widgets
  //
  @BindView(R.id.lToolbar) public View lToolbar;
  @BindView(R.id.llContent) LinearLayout llContent;
  @BindView(R.id.civPhoto) CircleImageView civPhoto;

  //
  // Labels
  //
  private Label heightLabel, weightLabel;

  private GetPhoto getPhoto;

  private SimpleDateFormat simpleDateFormat;

  /**
   * Filled from string arrays in onCreate. genderOptions and genderOptionsKeys share the index
   * genderInt, the first for display and the second for matching and saving, and measureOptions is
   * indexed by measure.
   */
  private String[] measureOptions, genderOptions, genderOptionsKeys;

  //
  // Avoid ceremony of null checks and resizing images unless user edits profile picture
  //
  private Bitmap profilePhoto = null;

  //
  // User input
  //
  private String firstName = "John";
  private String lastName = "Doe";
  private String displayName = "@displayname";
  /**
   * Holds the lowercased display ID text between the two passes of the display-ID input callback,
   * and is empty between edits.
   */
  private String storedDisplayStr = "";
  /**
   * Kept as the birth date when the user has no dob.
   */
  private LocalDate birthDate = new LocalDate("1970-01-01");
  private String gender = "Undisclosed";
  /**
   * Index into measureOptions; 0 shows feet/inches and pounds, and any higher value shows
   * centimetres and kilograms.
   */
  private int measure;

  /**
   * Snapshot taken in updateProfile so that saveData can tell whether to broadcast a units change.
   */
  private int initialMeasure;

  /**
   * Height and weight are each kept in both units. Every picker callback sets one and converts the
   * other, so each pair stays in step whichever unit is shown.
   */
  private int heightCm = 162;
  private int heightInch = 63;

  private int weightKg = 70;
  private int weightLbs = 154;

  /**
   * Set once a new photo arrives, so that updateProfile does not load the stored photo into
   * civPhoto.
   */
  private boolean profilePhotoIsNew = false;

  /**
   * Index into the gender arrays; stays 0 when the user's gender matches no key.
   */
  private int genderInt;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_profile_edit_profile);

    measureOptions = getResources().getStringArray(R.array.measure_options);
    genderOptions = getResources().getStringArray(R.array.gender_options);
    genderOptionsKeys = getResources().getStringArray(R.array.gender_options_keys);

    // Comes after setContentView because binding looks up lToolbar, llContent and civPhoto in the
    // inflated layout.
    ButterKnife.bind(this);

    //
    // StatusBar translucent
    //
    setStatusBarTranslucent(true, lToolbar);

    //
    // Setup ActionBar
    //
    setToolbar(R.string.edit_profile, true);
    setHomeDrawable(R.drawable.ic_action_clear);

    // Created before any result can arrive, since onActivityResult and onRequestPermissionsResult
    // hand their data to it.
    getPhoto = new GetPhoto(this);

    // The medium date format is cast to SimpleDateFormat only to reuse its pattern with Joda's
    // LocalDate.toString.
    simpleDateFormat = (SimpleDateFormat) DateFormat.getMediumDateFormat(this);

    User user = UserSingleton.getInstance().user;
    // Without a cached user no cards are built and the page stays empty.
    if(user != null) {
      updateProfile(user);
    }
  }

  /**
   * Copies a User into the edit fields and adds three cards to llContent. Each Label's click
   * listener opens a dialog that updates both the field and that Label's text.
   */
  private void updateProfile(final User user) {

    if(!profilePhotoIsNew) {
      getUserPhoto(user.id);
    }

    // Units come from a per-user setting, not from the User record.
    measure = UserUtils.getUnitsOfMeasure(this, user.id);
    initialMeasure = measure;
    firstName = user.fname.trim();
    lastName = user.lname.trim();

    displayName = user.displayID.trim();

    gender = user.gender;
    // user.height is kept in metres and is rounded to whole centimetres here. For example, 1.15
    // becomes 115.
    heightCm = (int) Math.round(user.height * 100);
    // The imperial values are derived from the metric ones, which are what the User holds.
    heightInch = Functions.cm2inch(heightCm);
    weightKg = user.weight;
    weightLbs = Functions.kg2lbs(weightKg);
    if(!TextUtils.isEmpty(user.dob)) {
      // dob is read as an ISO date, the same form saveData writes with birthDate.toString().
      birthDate = LocalDate.parse(user.dob);
    }

    //
    // Find gender int from string
    //
    for(int i = 0; i < genderOptionsKeys.length; i++) {
      // Case-insensitive match, so a stored gender that differs from a key only in letter case
      // still selects that key.
      if(genderOptionsKeys[i].toLowerCase().equals(gender.toLowerCase())) {
        genderInt = i;
        break;
      }
    }

    llContent.addView(new Card(this).addViews(
            new Title(this, R.string.details).getView(),
            new Label(this, R.string.first_name_u).setDescriptionText(firstName).setOnClickListener(label -> new MaterialDialog.Builder(this)
                    .title(R.string.first_name_u)
                    .alwaysCallInputCallback()
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                    .inputRange(1, -1)
                    .onPositive((dialog, which) -> {
                      // Both name dialogs save the trimmed text, and only when the positive button
                      // is pressed.
                      if(dialog.getInputEditText() == null) return;
                      firstName = dialog.getInputEditText().getText().toString().trim();
                      label.setDescriptionText(firstName);
                    })
                    .input(getString(R.string.first_name_u), firstName, (dialog, input) -> {
                      String text = input.toString().trim();
                      // Runs on every change because of alwaysCallInputCallback. Whitespace-only
                      // input such as two spaces trims to length 0 and keeps the positive button
                      // disabled.
                      dialog.getActionButton(DialogAction.POSITIVE).setEnabled(text.length() >= 1);
                    })
                    .show(), false).getView(true),
            new Label(this, R.string.last_name_u).setDescriptionText(lastName).setOnClickListener(label -> new MaterialDialog.Builder(this)
                    .title(R.string.last_name_u)
                    .alwaysCallInputCallback()
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                    .inputRange(1, -1)
                    .onPositive((dialog, which) -> {
                      if(dialog.getInputEditText() == null) return;
                      lastName = dialog.getInputEditText().getText().toString().trim();
                      label.setDescriptionText(lastName);
                    })
                    .input(getString(R.string.last_name_u), lastName, (dialog, input) -> {
                      String text = input.toString().trim();
                      dialog.getActionButton(DialogAction.POSITIVE).setEnabled(text.length() >= 1);
                    })
                    .show(), false).getView(true),
            new Label(this, R.string.display_id).setDescriptionText("@" + displayName).setOnClickListener(label -> new MaterialDialog.Builder(this)
                    .title(R.string.display_id)
                    .alwaysCallInputCallback()
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
                    .inputRange(3, 15)
                    .onPositive((dialog, which) -> {
                      if(dialog.getInputEditText() == null) return;
                      // Display IDs are saved lowercased and shown with a leading @ that is not
                      // stored.
                      displayName = dialog.getInputEditText().getText().toString().trim().toLowerCase();
                      label.setDescriptionText("@" + displayName);
                    })
                    .input(getString(R.string.display_name_u), displayName, (dialog, input) -> {
                      if(dialog.getInputEditText() == null) return;
                      // Lowercasing works in two passes. A changed text is stored lowercased and
                      // the field is cleared, and the empty-text pass then puts the stored text
                      // back. For example, typing "Bob" stores "bob", clears the field and then
                      // appends "bob".
                      String text = input.toString();
                      if(text.isEmpty()) {
                        dialog.getInputEditText().append(storedDisplayStr);
                        // The positive button stays off until the availability check reports the
                        // name free. Names shorter than 3 characters or failing isDisplayIdValid
                        // are never checked, so the button stays off for them.
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        if(storedDisplayStr.length() >= 3 && Functions.isDisplayIdValid(storedDisplayStr)) {
                          final String checkedDisplayStr = storedDisplayStr;
                          User.checkIfDisplayNameInUse(checkedDisplayStr, new User.OnCheckDisplayNameInUseListener() {
                            @Override
                            public void onCheckDisplayNameInUse(boolean existing) {
                              // An answer for a name no longer in the field is ignored.
                              if(!existing && checkedDisplayStr.equals(dialog.getInputEditText().getText().toString())) {
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                              }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                          });
                        }
                        // Cleared after the text is restored, so the next edit counts as a change.
                        storedDisplayStr = "";
                      } else if(!text.equals(storedDisplayStr)) {
                        storedDisplayStr = String.valueOf(text).toLowerCase().trim();

                        //
                        // Trigger edittext to be emptied
                        //
                        dialog.getInputEditText().setText("");
                      }
                    })
                    .show(), false).getView()
    ).getView());

    llContent.addView(new Card(this).addViews(
            new Title(this, R.string.metrics).getView(),
            new Label(this, R.string.units_of_measure).setDescriptionText(measureOptions[measure]).setOnClickListener(label -> new MeasureUnitsPickerDialog(this, measure, heightCm, heightInch, weightKg, weightLbs,
                    (newMeasure, measureDescription, heightDescription, weightDescription) -> {
                      // The picker returns ready-made descriptions for all three labels, so
                      // switching units also rewrites the height and weight text. heightLabel and
                      // weightLabel are assigned further down in this method, before any click can
                      // reach here.
                      measure = newMeasure;
                      label.setDescriptionText(measureDescription);
                      heightLabel.setDescriptionText(heightDescription);
                      weightLabel.setDescriptionText(weightDescription);
                    }), false).getView()
    ).getView());

    // Index 0 fills the feet slot and index 1 the inches slot of the imperial height format.
    int[] feetsInches = Functions.getFeetsInchesFromInches(heightInch);
    heightLabel = new Label(this, R.string.height)
            .setDescriptionText(measure > 0 ? String.format(getString(R.string.cm_format), heightCm) : String.format(getString(R.string.feets_inches_format), feetsInches[0], feetsInches[1]))
            .setOnClickListener(label -> new HeightPickerDialog(this, measure, heightCm, heightInch, new HeightPickerDialog.OnChangeListener() {
              @Override
              public void onCm(int cm) {
                // The centimetre reading is the source and the inch value is recomputed from it;
                // onInch does the reverse.
                heightCm = cm;
                heightInch = Functions.cm2inch(cm);
                label.setDescriptionText(String.format(getString(R.string.cm_format), cm));
              }

              @Override
              public void onInch(int inch, int feets, int remainderInches) {
                heightInch = inch;
                heightCm = Functions.inch2cm(inch);
                label.setDescriptionText(String.format(getString(R.string.feets_inches_format), feets, remainderInches));
              }
            }), false);

    weightLabel = new Label(this, R.string.weight)
            .setDescriptionText(measure > 0 ? String.format(getString(R.string.kg_format), weightKg) : String.format(getString(R.string.lbs_format), weightLbs))
            .setOnClickListener(label -> new WeightPickerDialog(this, measure, weightKg, weightLbs, new WeightPickerDialog.OnChangeListener() {
              @Override
              public void onKg(int kg) {
                // Same pairing as height: the unit the picker reports is kept exactly and the
                // other unit is converted from it.
                weightKg = kg;
                weightLbs = Functions.kg2lbs(kg);
                label.setDescriptionText(String.format(getString(R.string.kg_format), kg));
              }

              @Override
              public void onLbs(int lbs) {
                weightLbs = lbs;
                weightKg = Functions.lbs2kg(lbs);
                label.setDescriptionText(String.format(getString(R.string.lbs_format), lbs));
              }
            }), false);
    llContent.addView(new Card(this).addViews(
            new Title(this, R.string.measurements).getView(),
            heightLabel.getView(true),
            weightLabel.getView(true),
            new Title(this, R.string.other).getView(),
            new Label(this, R.string.date_of_birth)
                    .setDescriptionText(birthDate.toString(simpleDateFormat.toPattern(), Locale.getDefault()))
                    .setOnClickListener(label -> DatePickerDialog.newInstance((view, year, month, day) -> {
                      // The picker's month is zero-based and Joda's is one-based, hence +1 here
                      // and -1 when opening. March is passed in as 2 and comes back as 2 + 1 = 3.
                      birthDate = new LocalDate(year, month + 1, day);
                      label.setDescriptionText(birthDate.toString(simpleDateFormat.toPattern(), Locale.getDefault()));
                    }, birthDate.getYear(), birthDate.getMonthOfYear() - 1, birthDate.getDayOfMonth()).show(getFragmentManager(), "Datepickerdialog"), false)
                    .getView(true),
            new Label(this, R.string.gender).setDescriptionText(genderOptions[genderInt]).setOnClickListener(label -> new MaterialDialog.Builder(this)
                    .title(R.string.gender)
                    .items((CharSequence[]) genderOptions)
                    .itemsColorRes(R.color.blackTransparent)
                    .itemsCallbackSingleChoice(genderInt, (dialog, itemView, which, text) -> {

                      label.setDescriptionText(text.toString());
                      // The display text also goes into gender, but saveData writes
                      // genderOptionsKeys[genderInt], so only the index matters for storage.
                      genderInt = which;
                      gender = text.toString();
                      return true;
                    })
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .show(), false).getView()
    ).getView());
  }

  /**
   * Loads the stored picture from images/users/<id> into civPhoto, passing along the per-user
   * value from getLastProfilePictureUpdate. Failures while building the reference or scheduling
   * the load are logged and reported instead of crashing the screen.
   */
  private void getUserPhoto(String userId) {
    try {
      StorageReference storageReference = FirebaseStorage.getInstance().getReference("images/users/" + userId);
      Functions.setFirebaseUserImage(this, storageReference, civPhoto, false, UserUtils.getLastProfilePictureUpdate(this, userId));
    } catch (IllegalArgumentException | RejectedExecutionException e) {
      XLog.e(e.getMessage(), e);
      FirebaseCrash.report(e);
    }
  }

  /**
   * Does nothing without a cached user. All writes wait for the display-ID check, so a taken ID
   * leaves every field unsaved and the screen open.
   */
  private void saveData() {
    final User user = UserSingleton.getInstance().user;
    if(user == null) return;

    User.checkIfDisplayNameInUse(displayName, new User.OnCheckDisplayNameInUseListener() {
      @Override
      public void onCheckDisplayNameInUse(boolean isInUse) {
        if(isInUse) {
          Toast.makeText(EditProfileActivity.this, R.string.display_id_in_use, Toast.LENGTH_LONG).show();
        } else {

          // Read before displayID is overwritten, so the ID mapping can be moved from the old
          // value to the new one.
          String oldDisplayId = user.displayID;

          user.updateField("fname", firstName);
          user.updateField("lname", lastName);
          user.updateField("displayID", displayName);
          // Converted back to metres; for example, 162 becomes 1.62. The 100D forces
          // floating-point division, which keeps the centimetres that integer division would drop.
          user.updateField("height", heightCm / 100D);
          user.updateField("weight", weightKg);
          user.updateField("dob", birthDate.toString());
          // Saves the key, not the label shown to the user.
          user.updateField("gender", genderOptionsKeys[genderInt]);

          UserUtils.saveUnitsOfMeasure(EditProfileActivity.this, user.id, measure);
          if(initialMeasure != measure) {
            Intent intent = new Intent();
            intent.setAction(UNITS_CHANGED_ACTION);
            sendBroadcast(intent);
          }

          if(!oldDisplayId.equals(displayName)) {
            //
            // Update related display-id field for user
            //
            UserDisplayIDs.updateForUser(oldDisplayId, displayName, user.id);
          }

          // Only set once SetPictureTask has finished, so a save made before the crop completes
          // uploads no photo.
          if(profilePhoto != null) {

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // JPEG at quality 85. The bitmap is recycled and the field cleared right afterwards,
            // so only the bytes in data remain and a second save will not upload again.
            profilePhoto.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
            profilePhoto.recycle();
            profilePhoto = null;
            byte[] data = byteArrayOutputStream.toByteArray();

            StorageMetadata metadata = new StorageMetadata.Builder()
                    .setContentType("application/octet-stream")
                    .build();

            final StorageReference storageReferenceParent = FirebaseStorage.getInstance().getReference();
            final StorageReference imageRef = storageReferenceParent.child("images/users/" + user.id);
            // finish() runs straight away. Once the upload has succeeded, the timestamp update
            // marks the image as changed so cached copies get refreshed.
            imageRef.putBytes(data, metadata).addOnSuccessListener(taskSnapshot ->
                    UserUtils.updateUserProfilePictureChange(getApplicationContext(), user.id));
          }

          finish();
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // A failed check shows the database message and keeps the screen open with nothing saved.
        Toast.makeText(EditProfileActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The save action is added in code rather than from a menu resource. Its listener returns
    // false, leaving the click unconsumed.
    MenuItem menuItem = menu.add(R.string.save);
    menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_check));
    menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menuItem.setOnMenuItemClickListener(item -> {
      saveData();
      return false;
    });
    colorizeMenuIcons(menu, ContextCompat.getColor(this, android.R.color.white));
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Each permission result is passed on to GetPhoto after the default handling.
    getPhoto.onPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Bitmap bm = getPhoto.onActivityResult(requestCode, resultCode, data);
    // Only a non-null bitmap starts the crop.
    if(bm != null) {
      // Set before the crop starts.
      profilePhotoIsNew = true;
      new SetPictureTask().execute(bm);
    }
  }

  @OnClick(R.id.llEditPhoto)
  public void editPhoto() {
    new MaterialDialog.Builder(this)
            .title(R.string.pick_a_method)
            .negativeText(R.string.cancel)
            .items(R.array.picture_methods)
            .itemsColorRes(R.color.blackTransparent)
            .itemsCallback((dialog, itemView, which, text) -> {
              // Item 0 selects an existing picture, and any later item takes a new one.
              if(which > 0) {
                getPhoto.takePicture();
              } else {
                getPhoto.selectPicture();
              }
            }).show();
  }

  /**
   * Crops on a background thread, then on the main thread shows the result and keeps it for
   * saveData.
   */
  private class SetPictureTask extends AsyncTask<Bitmap, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
      for(Bitmap bitmap : params) {
        // extractThumbnail scales and centre-crops to exactly 640 by 640. Only the first non-null
        // bitmap passed in is used.
        if(bitmap != null) return ThumbnailUtils.extractThumbnail(bitmap, 640, 640);
      }
      // A null result leaves civPhoto and profilePhoto unchanged.
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      super.onPostExecute(bitmap);
      if(bitmap != null) {
        profilePhoto = bitmap;
        civPhoto.setImageBitmap(bitmap);
      }
    }
  }
}
