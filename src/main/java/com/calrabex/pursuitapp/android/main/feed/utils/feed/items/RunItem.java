/*
 * Binds a run post to a feed card. It shows the post text, kept live from the Realtime Database;
 * either a single legacy map image or a pager of images with dot indicators; a coloured overlay
 * with distance, duration, pace and date; and click targets that open RunDetailsActivity.
 * onBindViewHolder stores the holder and activity in fields that the later callbacks and
 * setUnitsOfMeasure rely on. For another user's run, the Run is fetched through getRun, which
 * caches results in runHashMap. That map is shared with ImagesAdapter, so the card and its pages
 * reuse one lookup.
 */
package com.calrabex.pursuitapp.android.main.feed.utils.feed.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.elvishew.xlog.XLog;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.SimpleValueEventListener;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.firebase.models.RunPost;
import com.calrabex.pursuitapp.android.main.feed.utils.feed.items.utils.CommentsPostItemAbstract;
import com.calrabex.pursuitapp.android.main.profile.RunDetailsActivity;
import com.calrabex.pursuitapp.android.utils.BaseActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.UserSingleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class RunItem extends CommentsPostItemAbstract {
    /**
     * Set on each bind and read by asynchronous callbacks, so those callbacks act on whichever
     * holder this item was last bound to.
     */
    private ViewHolder holder;
    private BaseActivity activity;
    private RunPost runPost = new RunPost();
    /**
     * Parses runPost.runDate as stored. simpleDateFormat below only supplies the user's long-date
     * pattern for display.
     */
    private SimpleDateFormat jsonSimpleDateFormat = Functions.getTorontoDateFormat();
    private SimpleDateFormat simpleDateFormat;
    /**
     * Cache of fetched runs keyed by runID. It can be replaced through setRunHashMap so that
     * several items share one map.
     */
    private HashMap<String, Run> runHashMap = new HashMap<>();
    /**
     * Zero, the default, selects mile labels. Any positive value selects kilometre labels and is
     * passed to the conversion and pace helpers.
     */
    private int unitsOfMeasure = 0;

    public RunItem(Context context, RunPost runPost) {
        super(runPost);
        this.runPost = runPost;
        simpleDateFormat = (SimpleDateFormat) DateFormat.getLongDateFormat(context);//specific for user locale
    }

    public void setRunHashMap(HashMap<String, Run> runHashMap) {
        this.runHashMap = runHashMap;
    }

    /**
     * The order matters. setContentMessage shows the cached text at once, listenContentMessage
     * then keeps it current, and setRunStats runs last because it reads the holder and activity
     * stored just above.
     */
    public void onBindViewHolder(final ViewHolder holder, final BaseActivity activity) {
        super.onBindViewHolder(holder, activity);
        this.holder = holder;
        this.activity = activity;
        setContentMessage(runPost.content);
        listenContentMessage();
        setClickListener();
        setMapImage();
        setRunStats();
    }

    /**
     * May be called before any bind. setRunStats then returns early, and the stored unit is
     * applied on the next bind.
     */
    public void setUnitsOfMeasure(int unitsOfMeasure) {
        this.unitsOfMeasure = unitsOfMeasure;
        setRunStats();
    }

    /**
     * The database reference and listener live on the holder, not on the item, so a recycled
     * holder can detach the listener of the post it showed before. Without that, updates for the
     * old post would keep overwriting this card's text.
     */
    private void listenContentMessage() {
        DatabaseReference contentReference = FirebaseDatabase.getInstance()
                .getReference("postsRoot/posts/" + postId + "/content");
        // Keeps this path synced in the local cache, so the listener can deliver a value quickly
        // on later binds.
        contentReference.keepSynced(true);
        if (holder.contentReference != null) {
            holder.contentReference.removeEventListener(holder.contentListener);
        }
        holder.contentReference = contentReference;
        holder.contentListener = new SimpleValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String content = dataSnapshot.getValue(String.class);
                setContentMessage(content);
            }
        };
        contentReference.addValueEventListener(holder.contentListener);
    }

    /**
     * Also writes the value back into runPost, so a rebind shows the latest text received. Null or
     * empty text hides the view instead of leaving an empty gap.
     */
    private void setContentMessage(String content) {
        runPost.content = content;
        if (TextUtils.isEmpty(runPost.content)) {
            holder.tvContent.setVisibility(View.GONE);
            return;
        }
        holder.tvContent.setText(runPost.content);
        holder.tvContent.setVisibility(View.VISIBLE);
    }

    private void setClickListener() {
        // Clears the listeners from a previous bind first. Otherwise a recycled holder would keep
        // opening the run of the post it showed before.
        holder.rlDateContainer.setOnClickListener(null);
        holder.lRunStats.setOnClickListener(null);
        // Without a picture and without a stats overlay there is nothing to tap, so no listener is
        // set.
        if (!runPost.picFlag && !runPost.overlayVisible) {
            return;
        }
        final Intent intent = new Intent(activity, RunDetailsActivity.class);
        intent.putExtra("runId", runPost.runID);
        // For the signed-in user's own run, the runId extra alone is passed. Other users' runs
        // also need the run data, which must be fetched first.
        if (UserSingleton.getInstance().user != null && TextUtils.equals(runPost.userID, UserSingleton.getInstance().user.id)) {
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(intent);
                }
            };
            holder.ivMap.setOnClickListener(onClickListener);
            holder.rlDateContainer.setOnClickListener(onClickListener);
            holder.lRunStats.setOnClickListener(onClickListener);
            return;
        }
        getRun(runHashMap, runPost, new Run.OnSingleGetListener() {
            @Override
            public void onGet(final Run run) {
                // If the run cannot be found, the card stays without click listeners rather than
                // opening an empty details screen.
                if (run == null) {
                    return;
                }
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same Intent is reused for every tap. putExtra overwrites these two
                        // keys, so repeated taps do not pile up extras.
                        intent.putExtra("otherUserId", runPost.userID);
                        intent.putExtra("otherUserRun", new Gson().toJson(run));
                        activity.startActivity(intent);
                    }
                };
                holder.ivMap.setOnClickListener(onClickListener);
                holder.rlDateContainer.setOnClickListener(onClickListener);
                holder.lRunStats.setOnClickListener(onClickListener);
            }
        });
    }

    /**
     * Calls the listener at once when a non-null run for this runID is cached; otherwise it
     * fetches with Run.getById.
     */
    private static void getRun(@NonNull final HashMap<String, Run> runHashMap,
                               @NonNull final RunPost runPost,
                               @NonNull final Run.OnSingleGetListener onGetListener) {
        if (runHashMap.containsKey(runPost.runID) && runHashMap.get(runPost.runID) != null) {
            onGetListener.onGet(runHashMap.get(runPost.runID));
            return;
        }

        Run.getById(runPost.userID, runPost.runID, new Run.OnSingleGetListener() {
            @Override
            public void onGet(Run run) {
                if (run != null) {
                    // Only non-null results are cached, so a run that was not found is asked for
                    // again on the next lookup.
                    runHashMap.put(runPost.runID, run);
                }
                // The listener still gets null when nothing was found, so callers must handle a
                // missing run.
                onGetListener.onGet(run);
            }
        });
    }

    private void setMapImage() {
        // Resets the indicator and watermark first, because a recycled holder may still show them
        // from another post.
        holder.llDotsContainer.setVisibility(View.GONE);
        holder.ivWatermark.setVisibility(View.GONE);
        // A post with no image list falls back to the single map image loaded by setMapImageOld.
        if (runPost.images.isEmpty()) {
            holder.vpImages.setVisibility(View.GONE);
            setMapImageOld();
            return;
        }
        // Dots appear only when there is more than one image, with the first dot active to match
        // page 0.
        if (runPost.images.size() > 1) {
            holder.llDotsContainer.setBackgroundColor(Color.parseColor(runPost.overlayColour));
            holder.llDotsContainer.setVisibility(View.VISIBLE);
            generateImageIndicators(0);
        }

        holder.ivMap.setVisibility(View.GONE);
        holder.vpImages.setVisibility(View.VISIBLE);
        // Gives the pager an id derived from this RunPost's hash, so pagers bound to different
        // posts do not share one view id.
        holder.vpImages.setId(runPost.hashCode());
        // Deferred until after layout, because the measured width is zero before then.
        holder.vpImages.post(new Runnable() {
            @Override
            public void run() {
                // The height is three quarters of the width, a 4:3 frame. For example, a width of
                // 1080 px gives a height of 810 px.
                holder.vpImages.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        (int) (holder.vpImages.getMeasuredWidth() * 0.75f)
                ));
                holder.vpImages.requestLayout();
                holder.vpImages.setAdapter(new ImagesAdapter(activity, runHashMap, runPost, runPost.images));
                // Removes listeners left from earlier binds of a recycled pager, so the dots are
                // redrawn by one listener only.
                holder.vpImages.clearOnPageChangeListeners();
                holder.vpImages.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    private int position = 0;

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // Records the last scrolled position. Once the pager stops at IDLE, that
                        // value is the page it settled on.
                        this.position = position;
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        switch (state) {
                            case ViewPager.SCROLL_STATE_IDLE:
                                generateImageIndicators(position);
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds every dot on each call instead of updating them in place. For example, 3 images
     * with position 1 gives three dots, of which only the second gets the active background.
     */
    private void generateImageIndicators(int position) {
        holder.llDotsContainer.removeAllViews();

        for (int i = 0; i < runPost.images.size(); i++) {
            View dot = LayoutInflater.from(activity).inflate(R.layout.fragment_main_feed_run_image_indicator, holder.llDotsContainer, false);
            if (i == position) {
                dot.setBackgroundResource(R.drawable.post_image_indicator_active);
            }
            holder.llDotsContainer.addView(dot);
        }
    }

    /**
     * Loads a single map image stored under this post's id. When picFlag is false, the map view is
     * hidden and nothing is loaded.
     */
    private void setMapImageOld() {
        if (!runPost.picFlag) {
            holder.ivMap.setVisibility(View.GONE);
            return;
        }
        holder.ivMap.setVisibility(View.VISIBLE);
        StorageReference mapImageStorageReference = FirebaseStorage.getInstance().getReference("images/posts/" + postId);
        // Cancels any load still running into this recycled ImageView, so an older post's image
        // cannot land here later.
        Glide.clear(holder.ivMap);
        Glide.with(activity)
                .using(new FirebaseImageLoader())
                .load(mapImageStorageReference)
                .asBitmap()
                .fitCenter()
                .listener(new RequestListener<StorageReference, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, StorageReference model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, StorageReference model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // The watermark is shown only once the bitmap is ready. Returning false in
                        // both callbacks lets Glide apply the result to the view as usual.
                        holder.ivWatermark.setVisibility(View.VISIBLE);
                        return false;
                    }
                })
                .into(holder.ivMap);
    }

    private void setRunStats() {
        // Guards against setUnitsOfMeasure being called before the first bind.
        if (holder == null) {
            return;
        }
        holder.lRunStats.setVisibility(View.GONE);
        if (runPost.overlayVisible) {
            holder.lRunStats.setVisibility(View.VISIBLE);
            holder.lRunStats.setBackgroundColor(Color.parseColor(runPost.overlayColour));
            // runPost.distance is multiplied by 1000 before conversion, so the helper receives
            // metres.
            double distanceKmOrMi = Functions.convertDistanceToKmOrMi(runPost.distance * 1000, unitsOfMeasure);
            // Speed in metres per second. For example, a distance of 5 and a time of 1500 give
            // 5000 / 1500 ≈ 3.33 m/s, which calculatePace turns into seconds per unit.
            double speedMeterPerSecond = runPost.distance * 1000 / runPost.time;
            String formattedValue = Functions.formatValue(distanceKmOrMi);
            // Any comma in the formatted distance is replaced by a dot.
            holder.tvDistance.setText(formattedValue.replace(',' ,'.') + " " +
                    activity.getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi));
            holder.tvDuration.setText(Functions.secondsToHoursStringFormat(runPost.time));
            holder.tvPace.setText(String.format(Locale.getDefault(), "%1$s/%2$s",
                    Functions.secondsToHoursStringFormat(Functions.calculatePace(unitsOfMeasure, speedMeterPerSecond)),
                    activity.getString(unitsOfMeasure > 0 ? R.string.km : R.string.mi)
            ));
        }
        // Reformats the stored date into the locale's long-date pattern through Joda LocalDate. If
        // parsing fails, the error is logged and reported, and the raw string is shown instead.
        try {
            holder.tvDate.setText(LocalDate.fromDateFields(jsonSimpleDateFormat.parse(runPost.runDate))
                    .toString(simpleDateFormat.toPattern(), Locale.getDefault()));
        } catch (final ParseException err) {
            XLog.e(err.getMessage(), err);
            FirebaseCrash.report(err);
            holder.tvDate.setText(runPost.runDate);
        }
        holder.rlDateContainer.setBackgroundColor(Color.parseColor(runPost.overlayColour));

        holder.ivWhiteWatermark.setImageDrawable(Functions.getDrawableWithColor(activity, R.drawable.ic_pursuit_horizontal_gray_24dp, android.R.color.white));
    }

    @Override
    public int getType() {
        return TYPE_RUN;
    }

    public static class ViewHolder extends CommentsPostItemAbstract.ViewHolder {
        ImageView ivMap;
        ViewPager vpImages;
        ImageView ivWatermark;
        ImageView ivWhiteWatermark;
        TextView tvContent;
        TextView tvDistance;
        TextView tvPace;
        TextView tvDuration;
        TextView tvDate;
        RelativeLayout rlDateContainer;
        LinearLayout llDotsContainer;
        View lRunStats;
        /**
         * Kept on the holder so that the next bind of this view can remove the listener from the
         * post it showed before.
         */
        DatabaseReference contentReference;
        SimpleValueEventListener contentListener;

        public ViewHolder(View itemView) {
            super(itemView);

            ivMap = (ImageView) itemView.findViewById(R.id.ivMap);
            vpImages = (ViewPager) itemView.findViewById(R.id.vpImages);
            ivWatermark = (ImageView) itemView.findViewById(R.id.ivWatermark);
            ivWhiteWatermark = (ImageView) itemView.findViewById(R.id.ivWhiteWatermark);
            tvContent = (TextView) itemView.findViewById(R.id.tvContent);
            tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
            tvPace = (TextView) itemView.findViewById(R.id.tvPace);
            tvDuration = (TextView) itemView.findViewById(R.id.tvDuration);
            tvDate = (TextView) itemView.findViewById(R.id.tvDate);
            rlDateContainer = (RelativeLayout) itemView.findViewById(R.id.rlDateContainer);
            llDotsContainer = (LinearLayout) itemView.findViewById(R.id.llDotsContainer);
            lRunStats = itemView.findViewById(R.id.lRunStats);
            // Starts hidden. Binding turns the watermark on only after a legacy map image loads,
            // and the dots only when there are several images.
            ivWatermark.setVisibility(View.GONE);
            llDotsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Pager adapter with one page per image. Each page view is also its own key object, which is
     * why isViewFromObject compares by identity and destroyItem removes that same view.
     */
    private static class ImagesAdapter extends PagerAdapter {
        private HashMap<String, Run> runHashMap = new HashMap<>();
        private BaseActivity activity;
        private List<RunPost.Image> images = new ArrayList<>();
        private RunPost runPost;

        ImagesAdapter(BaseActivity activity, HashMap<String, Run> runHashMap, RunPost runPost, List<RunPost.Image> images) {
            this.activity = activity;
            this.runHashMap = runHashMap;
            this.runPost = runPost;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_main_feed_run_image_view, container, false);
            final ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);

            // The Storage path is built from the image's key, not from the post id as in the
            // legacy map path.
            final RunPost.Image image = images.get(position);
            StorageReference imageStorageReference = FirebaseStorage.getInstance().getReference("images/posts/" + image.key);

            // type 1: run map image, type 0: plain photo
            if (image.type == RunPost.Image.TYPE_MAP) {
                final Intent intent = new Intent(activity, RunDetailsActivity.class);
                intent.putExtra("runId", runPost.runID);
                if (UserSingleton.getInstance().user != null && TextUtils.equals(runPost.userID, UserSingleton.getInstance().user.id)) {
                    ivImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.startActivity(intent);
                        }
                    });
                } else {
                getRun(runHashMap, runPost, new Run.OnSingleGetListener() {
                    @Override
                    public void onGet(final Run run) {
                        if (run == null) {
                            return;
                        }
                        ivImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                intent.putExtra("otherUserId", runPost.userID);
                                intent.putExtra("otherUserRun", new Gson().toJson(run));
                                activity.startActivity(intent);
                            }
                        });
                    }
                });
                }
            } else if (image.type == RunPost.Image.TYPE_IMAGE) {
                // Photo pages open an enlarged view of the image already shown in ivImage.
                ivImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Functions.showLargeImage(activity, ivImage);
                    }
                });
            }

            // Pages can be created again for the same position, so any pending load into this view
            // is cancelled before a new one starts.
            Glide.clear(ivImage);
            Glide.with(container.getContext())
                    .using(new FirebaseImageLoader())
                    .load(imageStorageReference)
                    .asBitmap()
                    .fitCenter()
                    .into(ivImage);

            // The page must be added to the container here, because this adapter's destroyItem
            // removes that same view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
