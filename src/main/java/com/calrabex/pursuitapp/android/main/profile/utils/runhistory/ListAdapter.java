/*
 * Shows run history as one card per RunsGroup. Each bound row builds a fresh Card holding the
 * group's title and one Label per run, then replaces whatever the row's FrameLayout held. A label
 * shows the run's date in the device's long date style, its distance with a km or mi unit, a text
 * for its run type, and an icon when the run is hidden. Tapping a label passes its Run to the
 * AdapterListener, which is read at click time and so can be set after binding.
 */
package com.calrabex.pursuitapp.android.main.profile.utils.runhistory;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvishew.xlog.XLog;
import com.google.firebase.crash.FirebaseCrash;
import com.calrabex.pursuitapp.android.R;
import com.calrabex.pursuitapp.android.firebase.models.Run;
import com.calrabex.pursuitapp.android.main.profile.RunHistoryActivity;
import com.calrabex.pursuitapp.android.utils.Functions;
import com.calrabex.pursuitapp.android.utils.views.settings.Card;
import com.calrabex.pursuitapp.android.utils.views.settings.Label;
import com.calrabex.pursuitapp.android.utils.views.settings.Title;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.LocalDate;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    private Context context;
    /**
     * The empty list is replaced by the constructor argument; getItemCount uses it without a null
     * check.
     */
    private List<RunHistoryActivity.RunsGroup> runsGroups = new ArrayList<>();
    private AdapterListener listener;
    /**
     * Any value above 0 shows the km label, and 0 or below shows mi; the same value is passed to
     * the distance conversion.
     */
    private int unitsOfMeasure = 0;

    /**
     * Parses the stored run.date strings; simpleDateFormat supplies only the output pattern.
     */
    private SimpleDateFormat dateFormat = Functions.getTorontoDateFormat();
    private SimpleDateFormat simpleDateFormat;

    public ListAdapter(Context context, List<RunHistoryActivity.RunsGroup> runsGroups, int unitsOfMeasure) {
        this.context = context;
        this.runsGroups = runsGroups;
        this.unitsOfMeasure = unitsOfMeasure;
        // The long date format is taken once, when the adapter is built, and its pattern is reused
        // for every label.
        this.simpleDateFormat = (SimpleDateFormat) DateFormat.getLongDateFormat(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.view_main_profile_run_history_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        RunHistoryActivity.RunsGroup runsGroup = runsGroups.get(i);
        Card card = new Card(context)
                .addView(new Title(context, runsGroup.title).getView());
        for (int j = 0; j < runsGroup.runs.size(); j++) {
            Run run = runsGroup.runs.get(j);
            // The stored distance is multiplied by 1000 before conversion, so 5.0 is passed as
            // 5000.0; the converted value is formatted and followed by the unit label.
            String rightText = Functions.formatValue(
                    Functions.convertDistanceToKmOrMi(run.distance * 1000, unitsOfMeasure))
                    + " " + context.getString(unitsOfMeasure > 0
                    ? R.string.km : R.string.mi);
            String title = run.date;
            // If the date cannot be parsed, the error is logged and reported and the raw stored
            // string stays as the label title.
            try {
                title = LocalDate.fromDateFields(
                        dateFormat.parse(run.date))
                        .toString(simpleDateFormat.toPattern(), Locale.getDefault());
            } catch (ParseException e) {
                XLog.e(e.getMessage(), e);
                FirebaseCrash.report(e);
            }
            // The manual-run text is the fallback; an unrecognised type keeps it and reports an
            // exception.
            int descriptionText = R.string.manual_run;
            switch (run.type.intValue()) {
                case Run.TYPE_MANUAL:
                    descriptionText = R.string.manual_run;
                    break;
                case Run.TYPE_TIMED:
                    descriptionText = R.string.timed_run;
                    break;
                case Run.TYPE_DISTANCE:
                    descriptionText = R.string.distance_run;
                    break;
                case Run.TYPE_OPEN:
                    descriptionText = R.string.open_run;
                    break;
                case Run.TYPE_CROSS:
                    descriptionText = R.string.cross_run;
                    break;
                default:
                    FirebaseCrash.report(new Exception("Unexpected type"));
                    break;
            }
            Label label = new Label(context, title)
                    .setRightText(rightText)
                    .setDescriptionText(descriptionText)
                    .setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onItemClick(run);
                        }
                    });
            if (run.hidden) {
                label.setExtraRightIcon(R.drawable.ic_eye_crossed_17dp);
            } else {
                label.setExtraRightIcon(null);
            }
            // The flag is true for every run but the last; with three runs it is true, true,
            // false.
            card.addView(label.getView(j < (runsGroup.runs.size() - 1)));
        }
        // Earlier children of flListItem are removed before the card is added, so a recycled
        // holder shows only this group's card.
        holder.flListItem.removeAllViews();
        holder.flListItem.addView(card.getView());
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return runsGroups.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        FrameLayout flListItem;

        public ViewHolder(View v) {
            super(v);
            flListItem = (FrameLayout) v.findViewById(R.id.flListItem);
        }
    }

    public interface AdapterListener {
        void onItemClick(Run run);
    }


}
