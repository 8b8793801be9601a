/*
 * Drives photo capture by camera and photo pick from the gallery for an activity or fragment. On
 * API 23 and up each action first requests any missing permissions and stops. The host must
 * forward its permission results to onPermissionsResult, which retries the action once everything
 * is granted. The host must also forward its activity results to onActivityResult, which turns the
 * capture or pick into a Bitmap. Between takePicture and its result the temp file path is held on
 * the activity through setTempFilePath.
 */
package com.calrabex.pursuitapp.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetPhoto
{
	private BaseActivity activity;
	private Resources resources;
	/**
	 * Null with the single-argument constructor. When set, permission requests and activity starts
	 * go through the fragment, so results return to the fragment rather than the activity.
	 */
	private Fragment fragment;

	public GetPhoto(BaseActivity activity)
	{
		this.activity = activity;
		resources = activity.getResources();
	}

	public GetPhoto(BaseActivity activity, Fragment fragment)
	{
		this.activity = activity;
		resources = activity.getResources();
		this.fragment = fragment;
	}

	public void takePicture()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Only ungranted permissions are requested. If the list stays empty, execution falls
			// through to launching the camera.
			List<String> permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(Manifest.permission.CAMERA);
			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (permissions.size() > 0)
			{
				if (fragment != null) fragment.requestPermissions(permissions.toArray(new String[permissions.size()]), resources.getInteger(R.integer.PERMISSION_REQUEST_TAKE_PHOTO));
				else activity.requestPermissions(permissions.toArray(new String[permissions.size()]), resources.getInteger(R.integer.PERMISSION_REQUEST_TAKE_PHOTO));

				return;
			}
		}

		try
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// resolveActivity confirms that an app can handle the capture intent; if none can, a
			// toast is shown instead.
			if (intent.resolveActivity(activity.getPackageManager()) != null)
			{
				// The path is stored before launch, because onActivityResult reads the photo back
				// from it.
				File imageFile = Functions.getTempFile(activity);
				activity.setTempFilePath(imageFile.getPath());

				// The authority package name plus ".fileprovider" must match a provider declared
				// in the manifest. EXTRA_OUTPUT makes the camera write the full image into the
				// temp file.
				Uri photoFile = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);

				if (fragment != null)
				{
					fragment.startActivityForResult(intent, resources.getInteger(R.integer.REQUEST_TAKE_PHOTO));
				}
				else
				{
					activity.startActivityForResult(intent, resources.getInteger(R.integer.REQUEST_TAKE_PHOTO));
				}
			}
			else
			{
				Toast.makeText(activity, R.string.get_photo_no_camera, Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
			XLog.e(ex.getMessage(), ex);
			FirebaseCrash.report(ex);
		}
	}

	public void selectPicture()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> permissions = new ArrayList<String>();
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (permissions.size() > 0)
			{
				if (fragment != null) fragment.requestPermissions(permissions.toArray(new String[permissions.size()]), resources.getInteger(R.integer.PERMISSION_REQUEST_SELECT_PHOTO));
				else activity.requestPermissions(permissions.toArray(new String[permissions.size()]), resources.getInteger(R.integer.PERMISSION_REQUEST_SELECT_PHOTO));

				return;
			}
		}

		try
		{
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);

			if (fragment != null)
			{
				fragment.startActivityForResult(Intent.createChooser(intent, "Select File"), resources.getInteger(R.integer.REQUEST_SELECT_PHOTO));
			}
			else
			{
				activity.startActivityForResult(Intent.createChooser(intent, "Select File"), resources.getInteger(R.integer.REQUEST_SELECT_PHOTO));
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
			XLog.e(ex.getMessage(), ex);
			FirebaseCrash.report(ex);
		}
	}

	/**
	 * Returns true when the code belongs to one of this class's requests, so the caller can stop
	 * its own handling. Otherwise it returns false.
	 */
	public boolean onPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (requestCode == resources.getInteger(R.integer.PERMISSION_REQUEST_TAKE_PHOTO))
			{
				// Every permission starts as granted, so permissions left out of the request
				// because they were already granted still pass. If only CAMERA was asked and
				// denied, the map holds CAMERA as denied and the toast appears.
				Map<String, Integer> perms = new HashMap<>();

				// Initial
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

				// Fill with results
				for (int i = 0; i<permissions.length; i++)
				{
					perms.put(permissions[i], grantResults[i]);
				}

				// Check for camera and storage permissions
				if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					// All Permissions Granted
					takePicture();
				}
				else
				{
					// Permission Denied
					Toast.makeText(activity, R.string.get_photo_no_camera_premissions, Toast.LENGTH_SHORT).show();
				}

				return true;
			}

			if (requestCode == resources.getInteger(R.integer.PERMISSION_REQUEST_SELECT_PHOTO))
			{
				Map<String, Integer> perms = new HashMap<>();

				// Initial
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

				// Fill with results
				for (int i = 0; i<permissions.length; i++)
				{
					perms.put(permissions[i], grantResults[i]);
				}

				// Check for READ_EXTERNAL_STORAGE
				if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					// All Permissions Granted
					selectPicture();
				}
				else
				{
					// Permission Denied
					Toast.makeText(activity, R.string.get_photo_no_external_storage_premissions, Toast.LENGTH_SHORT).show();
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null when the result is not OK, when the request code is not one of this class's,
	 * when no data came back from a pick, or when decoding fails.
	 */
	public Bitmap onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bitmap bitmap = null;
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == resources.getInteger(R.integer.REQUEST_TAKE_PHOTO))
			{
				File img = null;
				try
				{
					img = new File(activity.getTempFilePath());
					// The bitmap is decoded from the stored path before the temp file is deleted,
					// because the photo exists only in that file.
					bitmap = BitmapFactory.decodeFile(activity.getTempFilePath());
					if (img.exists())
					{
						//noinspection ResultOfMethodCallIgnored
						img.delete();
					}
				}
				catch (OutOfMemoryError | Exception ex)
				{
					Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
					XLog.e(ex.getMessage(), ex);
					FirebaseCrash.report(ex);
				}
				finally
				{
					// If the file still exists after an error or a failed delete, it is marked for
					// deletion when the JVM exits.
					if (img != null && img.exists())
					{
						img.deleteOnExit();
					}
				}
			}
			else if (requestCode == resources.getInteger(R.integer.REQUEST_SELECT_PHOTO))
			{
				if (data != null)
				{
					try
					{
						// The chosen image's content URI comes from data.getData() and is read
						// through the content resolver.
						bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), data.getData());
					}
					catch (IOException e)
					{
						Toast.makeText(activity, R.string.unexpected_error_occured, Toast.LENGTH_LONG).show();
						XLog.e(e.getMessage(), e);
						FirebaseCrash.report(e);
					}
				}
			}
		}

		return bitmap;
	}
}
