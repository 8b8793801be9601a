package com.calrabex.pursuitapp.android.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calrabex.pursuitapp.android.StandIns;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.shawnlin.numberpicker.NumberPicker;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the start (RunApp) and the account tests: what the apps that this app hands over to give back
 * (Facebook's login screen: an access token for an identity that the Auth stand-in finds in
 * facebook.json; the camera and the gallery: an image file), and what a user does on dialogs.
 */
public final class AccountSupport {
    private AccountSupport() {
    }

    /**
     * The result of Facebook's login screen for the login intent that LoginManager started: the
     * identity behind TOKEN (Facebook id and name made from the address) is written into
     * facebook.json, and the result carries the token with the permissions the app asked for.
     */
    public static Intent facebookLogin(Intent loginIntent, String token, String email) throws Exception {
        String facebookId = facebookIdentity(token, email);
        // LoginManager puts its LoginClient.Request in the intent; the result hands it back with the token.
        Bundle extras = loginIntent.getBundleExtra("com.facebook.LoginFragment:Request");
        extras.setClassLoader(AccountSupport.class.getClassLoader());
        Object request = extras.getParcelable("request");
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        @SuppressWarnings("unchecked")
        Collection<String> granted = (Collection<String>) permissions.invoke(request);
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), facebookId,
                granted, null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000), new Date(), null);
        Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) createTokenResult.invoke(null, request, accessToken));
    }

    /** Facebook's record of the person behind an access token, in facebook.json; returns the Facebook id. */
    public static String facebookIdentity(String token, String email) throws Exception {
        File file = new File(System.getProperty("standin.data.dir", "target/standin-data"), "facebook.json");
        JsonObject identities = file.exists()
                ? new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject()
                : new JsonObject();
        JsonObject identity = new JsonObject();
        identity.addProperty("id", Long.toString(email.toLowerCase(Locale.ROOT).hashCode() & 0xffffffffL));
        identity.addProperty("email", email);
        identity.addProperty("name", email.substring(0, email.indexOf('@')));
        identities.add(token, identity);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new GsonBuilder().setPrettyPrinting().create().toJson(identities).getBytes(StandardCharsets.UTF_8));
        return identity.get("id").getAsString();
    }

    /** What the number picker's wheel does when it comes to rest on a value. */
    public static void turn(View numberPicker, int value) throws Exception {
        Method setValue = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        setValue.setAccessible(true);
        setValue.invoke(numberPicker, value, true);
    }

    /**
     * The camera's or the gallery's answer with this image file: the camera writes it to the
     * EXTRA_OUTPUT address it was given; the gallery returns the file's address.
     */
    public static Intent photo(Intent asked, File image) throws Exception {
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())) {
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(image.toPath()));
            }
            return null;
        }
        return new Intent().setData(Uri.fromFile(image));
    }

    /** Installs a camera app, so that the app finds one to take a picture with. */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Allows the permissions that the activity asked for last, as the permission screen does: it
     * answers the request the activity started, which ends it, so a later request is asked anew.
     */
    public static void allow(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(asked.requestedPermissions),
                Activity.RESULT_OK, answer);
        StandIns.settle();
    }

    /** The dialog on screen, or null. */
    public static MaterialDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && dialog.isShowing() ? (MaterialDialog) dialog : null;
    }

    /** Taps row N of the dialog's list, then its OK button. */
    public static void choose(int row) throws InterruptedException {
        MaterialDialog dialog = dialog();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
        StandIns.settle();
        if (dialog.isShowing()) ok();
    }

    /** Taps the OK button of the dialog on screen. */
    public static void ok() throws InterruptedException {
        StandIns.click(dialog().getActionButton(DialogAction.POSITIVE));
    }

    /** The value at that database path, read through the app's FirebaseDatabase API. */
    public static Object read(String path) throws InterruptedException {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        StandIns.settle();
        return value[0];
    }

    /** An email account made earlier (signed out again); returns its uid. */
    public static String account(String email, String password) {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).getResult().getUser().getUid();
        FirebaseAuth.getInstance().signOut();
        return uid;
    }
}
