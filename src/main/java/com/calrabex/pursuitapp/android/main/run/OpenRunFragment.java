/*
 * Shows the open-run layout as a fragment with no state or arguments of its own.
 */
package com.calrabex.pursuitapp.android.main.run;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrabex.pursuitapp.android.R;

public class OpenRunFragment extends Fragment {

    public static Fragment newInstance(Context context) {

        Bundle bundle = new Bundle();
        // Built through Fragment.instantiate with an empty Bundle, so the arguments are set but
        // empty.
        return instantiate(context, OpenRunFragment.class.getName(), bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_main_run_open_run, container, false);
    }

}
