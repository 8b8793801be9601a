/*
 * Static helpers shared across the app: soft keyboard control, input validation against patterns
 * kept in PursuitApplication, unit conversions, time and number formatting, drawable tinting, file
 * creation and reading, network checks, and Firebase Storage image loading through Glide. Most
 * methods are self-contained. Several overloads funnel into one core method, for example float and
 * double values passed through getFormatForValue into formatValue. Distance and pace helpers share
 * one convention: a measurement greater than zero selects metric units, and any other value
 * selects imperial.
 */
package com.calrabex.pursuitapp.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.elvishew.xlog.XLog;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.github.andreilisun.swipedismissdialog.SwipeDismissDialog;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.StorageReference;
import com.calrabex.pursuitapp.android.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class Functions
{

	/**
	 * Posting to the view's queue runs the request on the UI thread after work already queued for
	 * that view.
	 */
	public static void showKeyboard(Context context, View view)
	{
		view.post(() -> {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		});
	}

	/**
	 * Asks for the keyboard at once and again after 60 ms on the UI thread, so a second attempt is
	 * made if the view was not ready for input the first time. The delayed call still runs when
	 * the sleep is interrupted, because it sits in finally.
	 */
	public static void showKeyboard(final BaseActivity activity, final View view)
	{
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (view != null)
		{
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					sleep(60);
				}
				catch (InterruptedException e)
				{
					XLog.e(this.getClass().getSimpleName() + ": " + "showKeyboard", e);
					FirebaseCrash.report(e);
				}
				finally
				{
					activity.runOnUiThread(() -> {
						if (view != null)
						{
							imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
						}
					});
				}
			}
		};
		th.start();
	}

	/**
	 * Like showKeyboard, the hide request is posted to the view's queue, so it runs on the UI
	 * thread.
	 */
	public static void hideKeyboard(Context context, View view)
	{
		view.post(() -> {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		});
	}

	/**
	 * Hides at once and again after 60 ms on the UI thread. The delayed call sits in finally, so
	 * it runs even if the sleep is interrupted.
	 */
	static void hideKeyboard(final BaseActivity activity, final View view)
	{
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (view != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					sleep(60);
				}
				catch (InterruptedException e)
				{
					XLog.e(this.getClass().getSimpleName() + ": " + "hideKeyboard", e);
					FirebaseCrash.report(e);
				}
				finally
				{
					activity.runOnUiThread(() -> {
						if (view != null)
						{
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					});
				}
			}
		};
		th.start();
	}

	public static boolean isEmailValid(String email)
	{
		return PursuitApplication.EMAIL_PATTERN.matcher(email).matches();
	}

	public static boolean isDisplayIdValid(String displayId)
	{
		return PursuitApplication.DISPLAY_ID_PATTERN.matcher(displayId).matches();
	}

	public static int kg2lbs(int kg)
	{
		// 0.45359237 kg per pound; 70 kg gives 154.32, rounded to 154.
		return (int)Math.round(kg/0.45359237);
	}

	public static int lbs2kg(int lbs)
	{
		// 154 lbs gives 69.85, rounded to 70.
		return (int)Math.round(lbs*0.45359237);
	}

	public static int cm2inch(int cm)
	{
		// 2.54 cm per inch; 180 cm gives 70.87, rounded to 71.
		return (int)Math.round(cm/2.54);
	}

	public static int inch2cm(int inches)
	{
		return (int)Math.round(inches*2.54);
	}

	/**
	 * Splits total inches into whole feet and the remaining inches, e.g. 71 gives {5, 11}.
	 */
	public static int[] getFeetsInchesFromInches(int inches)
	{
		int feets = inches/12;
		inches -= feets*12;
		int[] outputValues = new int[]{feets, Math.round(inches)};

		return outputValues;
	}

	/**
	 * The file lives under the app's private files dir in "temp", named TMP_ plus the current
	 * second, so two calls within the same second return the same existing file.
	 */
	@NonNull
	public static File getTempFile(Context context) throws IOException
	{
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "TMP_" + timeStamp;

		File storageDir = new File(context.getFilesDir(), "temp");
		File image = new File(storageDir, imageFileName);
		image.getParentFile().mkdirs();
		if (!image.exists())
		{
			//noinspection ResultOfMethodCallIgnored
			image.createNewFile();
		}

		return image;
	}

	public static File createPublicImageFile(String name) throws IOException
	{
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File image = new File(storageDir, name);

		// Delete previous file if exists
		if (image.exists())
		{
			//noinspection ResultOfMethodCallIgnored
			image.delete();
		}

		// Returns null when the file could not be created, so callers must check the result.
		if (!image.createNewFile())
		{
			return null;
		}

		return image;
	}

	public static double convertDistanceToKmOrMi(long distance, int measurement)
	{
		return convertDistanceToKmOrMi((double)distance, measurement);
	}

	/**
	 * Distance is in metres: a measurement above zero divides by 1000 for km, otherwise by
	 * 1609.344 for miles, e.g. 5000 gives 5.0 or about 3.107.
	 */
	public static double convertDistanceToKmOrMi(double distance, int measurement)
	{
		if (measurement > 0)
		{
			return distance/1000;
		}
		else
		{
			return distance/1609.344;
		}
	}

	public static boolean isMockLocationOn(Context context)
	{
		// From API 18 the method returns false without reading any setting; below that, any value
		// other than "0" counts as on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return false;
		}

		String mockEnabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

		return !mockEnabled.equals("0");
	}

	/**
	 * Hours appear only when non-zero, and then minutes are zero-padded: 3725 s gives "1:02:05",
	 * while 125 s gives "2:05".
	 */
	public static String secondsToHoursStringFormat(long timeInSeconds)
	{
		int[] hhmmss = secondsToHoursMinutesSeconds(timeInSeconds);
		StringBuilder formattedTime = new StringBuilder();
		if (hhmmss[0] > 0){
			formattedTime.append(hhmmss[0]).append(":");
		}
		String format = "%d";
		if (hhmmss[0] > 0)
		{
			format = "%02d";
		}
		formattedTime.append(String.format(Locale.getDefault(), format, hhmmss[1])).append(":");
		formattedTime.append(String.format(Locale.getDefault(), "%02d", hhmmss[2]));

		return formattedTime.toString();
	}

	/**
	 * Plain integer division and remainder: 3725 gives {1, 2, 5}.
	 */
	public static int[] secondsToHoursMinutesSeconds(long timeInSeconds)
	{
		int h = (int)(timeInSeconds/3600);
		timeInSeconds = timeInSeconds%3600;

		int m = (int)(timeInSeconds/60);
		timeInSeconds = timeInSeconds%60;

		int s = (int)timeInSeconds;

		return new int[]{h, m, s};
	}

	public static Drawable getDrawableWithColor(Context context, @DrawableRes int drawableResId, @ColorRes int colorResId)
	{
		Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
		return changeDrawableColor(context, drawable, colorResId);
	}

	public static Drawable changeDrawableColor(Context context, Drawable drawable, @ColorRes int colorResId)
	{
		return changeDrawableColor(drawable, ContextCompat.getColor(context, colorResId));
	}

	public static Drawable changeDrawableColor(Drawable drawable, @ColorInt int color)
	{
		// mutate() keeps the tint from spreading to other drawables that share this resource's
		// state. SRC_ATOP recolours only the opaque pixels, so the shape keeps its transparency.
		drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

		return drawable;
	}

	/**
	 * The view must already be laid out, since Bitmap.createBitmap rejects zero width or height.
	 * The background is drawn first and the view on top of it.
	 */
	public static Bitmap getBitmapFromView(View view)
	{
		//Define a bitmap with the same size as the view
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		//Bind a canvas to it
		Canvas canvas = new Canvas(returnedBitmap);
		//Get the view's background
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null)
		{
			//has background drawable, then draw it on the canvas
			bgDrawable.draw(canvas);
		}
		else
		{
			//does not have background drawable, then draw transparent background on the canvas
			canvas.drawColor(Color.TRANSPARENT);
		}

		view.draw(canvas);

		return returnedBitmap;
	}

	public static String getFormatForValue(float f)
	{
		return getFormatForValue(String.valueOf(f));
	}

	public static String getFormatForValue(double d)
	{
		return getFormatForValue(String.valueOf(d));
	}

	/**
	 * Picks up to two decimals from the digits after the dot in the string form: "3.14159" gives
	 * "%.2f", "2.5" gives "%.1f", and "4.0" or a string without a dot gives "%.0f".
	 */
	public static String getFormatForValue(String value)
	{
		String format = "%.0f";
		String parts[] = value.split("\\.");
		if (parts.length > 1 && parts[1].length() >= 1 && !parts[1].equals("0"))
		{
			format = "%." + (parts[1].length() <= 2 ? parts[1].length() : 2) + "f";
		}

		return format;
	}

	public static String formatValue(float f)
	{
		return formatValue(Double.valueOf(f).doubleValue());
	}

	public static String formatValue(double d)
	{
		String format = getFormatForValue(d);
		String result = String.format(Locale.getDefault(), format, d);
		// Strips a trailing all-zero fraction for both comma and dot decimal locales; 2.999
		// formats with "%.2f" to "3.00", which is returned as "3".
		if (result.endsWith(",0") || result.endsWith(",00"))
		{
			return result.split(",")[0];
		}
		else if (result.endsWith(".0") || result.endsWith(".00"))
		{
			return result.split("\\.")[0];
		}

		return result;
	}

	/**
	 * True only when the active network is Wi-Fi or mobile. No active network, any other type, or
	 * any exception gives false.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		try
		{
			ConnectivityManager connectivityManager
				= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo == null)
			{
				return false;
			}

			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return true;
			}
			else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (Exception e)
		{
			return false;
		}

	}

	/**
	 * Multiplies by screen density and rounds, e.g. 16 dp at density 2.625 gives 42 px.
	 */
	public static int densityPixelsToPixels(Context context, int densityPixels)
	{
		float scale = context.getResources().getDisplayMetrics().density;
		int pixels = Math.round(densityPixels*scale);

		return pixels;
	}

	/**
	 * The dialog shows the same drawable as the given ImageView inside a full-size layout over a
	 * dark overlay, and is dismissed by swiping.
	 */
	public static void showLargeImage(Activity activity, ImageView ivImage)
	{
		LinearLayout layout = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.view_large_image_dialog, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		ImageView iView = (ImageView)layout.findViewById(R.id.ivImage);
		iView.setImageDrawable(ivImage.getDrawable());

		SwipeDismissDialog swipeDismissDialog = new SwipeDismissDialog.Builder(activity)
			.setView(layout)
			.setOverlayColor(ContextCompat.getColor(activity, R.color.black87Transparent))
			.build();

		swipeDismissDialog.show();
	}

	/**
	 * Formats in the Toronto zone whatever the device zone is, so times from different devices
	 * line up.
	 */
	public static SimpleDateFormat getTorontoDateFormat()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("America/Toronto"));

		return sdf;
	}

	public static String convertToTorontoDateTime(LocalDateTime dateTime)
	{
		return dateTime
			.toDateTime()
			.withZone(DateTimeZone.forID("America/Toronto"))
			.toString("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Milliseconds become negative seconds, e.g. 1,500,000 ms gives -1500.0, so ascending order of
	 * the results lists later dates first.
	 */
	public static Double convertToNegativeDoubleTimestamp(Date date)
	{
		return date.getTime()/-1000.0;
	}

	public static void setFirebaseUserImage(Context context, StorageReference imgRef, final ImageView imageView, boolean useSimpleTarget, String placeholderUrl)
	{
		if (imageView == null)
		{
			return;
		}

		// Cancels any earlier load into this view, so an older request cannot overwrite the new
		// image.
		Glide.clear(imageView);

		BitmapRequestBuilder<StorageReference, Bitmap> req = Glide.with(context)
			.using(new FirebaseImageLoader())
			.load(imgRef)
			.asBitmap()
			.fitCenter()
			.signature(new StringSignature(imgRef.toString() + "_" + LocalDate.now().toString("yyyy-MM") + "_" + placeholderUrl))
			.placeholder(R.drawable.default_picture_74dp)
			.error(R.drawable.default_picture_74dp);

		// With a SimpleTarget, Glide only hands over the bitmap and this code sets it on the view;
		// otherwise Glide binds the load to the view directly.
		if (useSimpleTarget)
		{
			SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>()
			{
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
				{
					imageView.setImageBitmap(resource);
				}
			};

			req.into(target);
		}
		else
		{
			req.into(imageView);
		}
	}

	/**
	 * A null file gives an empty array rather than an error. The file handle is closed in finally,
	 * even when reading fails.
	 */
	public static byte[] getByteArrayOfFile(@Nullable File file) throws IOException
	{
		if (file == null)
		{
			return new byte[0];
		}

		RandomAccessFile f = new RandomAccessFile(file, "r");
		byte[] b;
		try
		{
			long longlength = f.length();
			int length = (int)longlength;
			// The cast loses high bits when the length does not fit in an int, so such a mismatch
			// is rejected before the array is allocated.
			if (length != longlength)
			{
				throw new IOException("File size >= 2 GB");
			}
			b = new byte[length];
			f.readFully(b);
		}
		finally
		{
			f.close();
		}

		return b;
	}

	/**
	 * Speed is in metres per second. It is turned into km/h (×3.6) or mph (×2.2369), and 3600
	 * divided by that gives seconds per km or mile; 2.5 m/s metric gives 3600/9 = 400. A speed of
	 * zero or less gives 0.
	 */
	public static long calculatePace(int measurement, double speed)
	{
		long pace = 0;
		if (speed > 0)
		{
			pace = (long)(3600/(speed*(measurement > 0 ? 3.6 : 2.2369)));
		}

		return pace;
	}
}
