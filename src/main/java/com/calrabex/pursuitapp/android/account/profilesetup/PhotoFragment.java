/*
 * The last profile-setup page, where the user picks or takes a profile picture and then enters the
 * main screen. GetPhoto does the picking and capturing. The fragment forwards its permission and
 * activity results to GetPhoto. A bitmap that GetPhoto returns goes to SetPictureTask, which crops
 * it off the main thread, shows it in civPhoto and uploads it to Firebase Storage under the user's
 * id. GetPhoto is created in onCreateView, so those result callbacks expect the view to have been
 * created first.
 */
package com.calrabex.pursuitapp.android.account.profilesetup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.User;
import com.calrabex.pursuitapp.android.main.MainActivity;
import com.calrabex.pursuitapp.android.utils.GetPhoto;
import com.calrabex.pursuitapp.android.utils.UserSingleton;
import com.calrabex.pursuitapp.android.utils.UserUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;

public class PhotoFragment extends Fragment
{
    private Unbinder unbinder;
    private GetPhoto getPhoto;

    @BindView(R.id.civPhoto)
    CircleImageView civPhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_profilesetup_photo, container, false);
        // The Unbinder is kept so that onDestroyView can release the bound views and their click
        // listeners.
        unbinder = ButterKnife.bind(this, view);
        // The cast expects ProfileSetupActivity as the host activity; any other host makes it
        // throw ClassCastException.
        getPhoto = new GetPhoto((ProfileSetupActivity) getActivity(), this);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // GetPhoto gets the answer to its own permission prompt here, so it can go on with the
        // pick or capture it started.
        getPhoto.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-null bitmap starts the crop-and-upload task; a null result leaves the current
        // picture and the stored image unchanged.
        Bitmap bitmap = getPhoto.onActivityResult(requestCode, resultCode, data);
        if (bitmap != null) new SetPictureTask().execute(bitmap);
    }

    @OnClick(R.id.bLetsGo)
    public void letsGo()
    {
        ProfileSetupActivity activity = (ProfileSetupActivity) getActivity();
        if (activity != null) {
            startActivity(new Intent(activity, MainActivity.class));
            // finishAffinity closes this activity and the ones beneath it in the task with the
            // same affinity, so Back from the main screen does not return to setup.
            activity.finishAffinity();
        }
    }

    @OnClick(R.id.llEditPhoto)
    public void editPhoto()
    {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.pick_a_method)
                .negativeText(R.string.cancel)
                .items(R.array.picture_methods)
                .itemsColorRes(R.color.blackTransparent)
                .itemsCallback((dialog, view, which, text) -> {
                    // Index 0 of picture_methods calls selectPicture; any higher index calls
                    // takePicture.
                    if (which > 0) getPhoto.takePicture();
                    else getPhoto.selectPicture();
                }).show();
    }

    /**
     * Only doInBackground runs off the main thread; onPostExecute runs on the main thread, where
     * the view is updated and the upload starts.
     */
    private class SetPictureTask extends AsyncTask<Bitmap, Void, Bitmap>
    {
        protected Bitmap doInBackground(Bitmap... images) {
            // Returns the first non-null bitmap, scaled and center-cropped to 640x640; for
            // example, a 3000x2000 photo loses strips on both sides to become square. Returns null
            // when every input is null.
            for (Bitmap image: images)
                if (image != null) return ThumbnailUtils.extractThumbnail(image, 640, 640);
            return null;
        }

        protected void onPostExecute(Bitmap image){
            super.onPostExecute(image);
            if (image == null) return;
            // civPhoto is null once the view has been unbound, and in that case the upload still
            // goes ahead.
            if (civPhoto != null) civPhoto.setImageBitmap(image);
            User user = UserSingleton.getInstance().user;
            // Without a loaded user there is no id for the storage path, so nothing is uploaded.
            if (user == null) return;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 85 keeps the upload small at some cost in detail.
            image.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            byte[] bytes = bos.toByteArray();
            // The path depends only on the user id, so each new picture replaces the previous one
            // at the same location.
            StorageReference picturesReference = FirebaseStorage.getInstance().getReference().child("images/users/" + user.id);
            StorageMetadata metadata = new StorageMetadata.Builder().setContentType("application/octet-stream").build();
            // The profile change is recorded only once the upload has succeeded.
            Context context = getContext();
            // The Context is read before the upload because the success callback can run after the
            // fragment has left its activity.
            picturesReference.putBytes(bytes, metadata).addOnSuccessListener(taskSnapshot ->
                    UserUtils.updateUserProfilePictureChange(context, user.id));
        }
    }
}
