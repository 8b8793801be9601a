/*
 * Connects RunSummaryFragment's annotated view fields to the views of an inflated layout and sends
 * clicks on the cheers button and the history-visibility row to goToCheers and
 * toggleHistoryVisibility. The constructor fills every field from the source view, and unbind
 * reverses it by nulling those fields and removing the two click listeners.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.calrabex.pursuitapp.android.R;

import io.techery.properratingbar.ProperRatingBar;

public class RunSummaryFragment_ViewBinding implements Unbinder {
    private RunSummaryFragment target;

    /**
     * The two clickable views are kept here so unbind can remove their listeners after the
     * fragment's fields are cleared.
     */
    private View view2131296296;
    private View view2131296639;

    @UiThread
    public RunSummaryFragment_ViewBinding(final RunSummaryFragment target, View source) {
        this.target = target;

        target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tvDistance, "field 'tvDistance'", TextView.class);
        target.tvDuration = Utils.findRequiredViewAsType(source, R.id.tvDuration, "field 'tvDuration'", TextView.class);
        target.tvCalories = Utils.findRequiredViewAsType(source, R.id.tvCalories, "field 'tvCalories'", TextView.class);
        target.tvPace = Utils.findRequiredViewAsType(source, R.id.tvPace, "field 'tvPace'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.bCheers, "field 'bCheers' and method 'goToCheers'");
        target.bCheers = Utils.castView(view, R.id.bCheers, "field 'bCheers'", Button.class);
        view2131296296 = view;
        // The debouncing listener suppresses rapid repeat clicks, so a double tap opens the cheers
        // screen only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.goToCheers();
            }
        });
        target.flMapContainer = Utils.findRequiredViewAsType(source, R.id.flMapContainer, "field 'flMapContainer'", FrameLayout.class);
        target.mvMap = Utils.findRequiredViewAsType(source, R.id.mvMap, "field 'mvMap'", MapView.class);
        target.llMapProgress = Utils.findRequiredViewAsType(source, R.id.llMapProgress, "field 'llMapProgress'", LinearLayout.class);
        target.llPrivacyRateContainer = Utils.findRequiredViewAsType(source, R.id.llPrivacyRateContainer, "field 'llPrivacyRateContainer'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.rlHistoryVisibility, "field 'rlHistoryVisibility' and method 'toggleHistoryVisibility'");
        target.rlHistoryVisibility = Utils.castView(view, R.id.rlHistoryVisibility, "field 'rlHistoryVisibility'", RelativeLayout.class);
        view2131296639 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.toggleHistoryVisibility();
            }
        });
        target.tvHistoryVisibility = Utils.findRequiredViewAsType(source, R.id.tvHistoryVisibility, "field 'tvHistoryVisibility'", TextView.class);
        target.prbRatingBar = Utils.findRequiredViewAsType(source, R.id.prbRatingBar, "field 'prbRatingBar'", ProperRatingBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RunSummaryFragment target = this.target;
        // Calling unbind twice throws; target is cleared before the fields so the second call is
        // always caught.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, the fragment's view fields are null, which its async callbacks check before
        // touching views.
        target.tvDistance = null;
        target.tvDuration = null;
        target.tvCalories = null;
        target.tvPace = null;
        target.bCheers = null;
        target.flMapContainer = null;
        target.mvMap = null;
        target.llMapProgress = null;
        target.llPrivacyRateContainer = null;
        target.rlHistoryVisibility = null;
        target.tvHistoryVisibility = null;
        target.prbRatingBar = null;

        view2131296296.setOnClickListener(null);
        view2131296296 = null;
        view2131296639.setOnClickListener(null);
        view2131296639 = null;
    }
}
