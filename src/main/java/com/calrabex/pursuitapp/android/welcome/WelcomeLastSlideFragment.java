/*
 * The final welcome page, offering back, create-account and sign-in buttons. It forwards each
 * button to the hosting WelcomeActivity, so it works only inside that activity. Views are bound in
 * onCreateView and unbound in onDestroyView.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.calrabex.pursuitapp.android.R;

public class WelcomeLastSlideFragment extends Fragment {

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_last_slide, container, false);

        // The top padding is increased by the status bar height so the content sits below the
        // translucent status bar the activity enables.
        view.setPadding(view.getLeft(),
                ((WelcomeActivity) getActivity()).getStatusBarHeight() + view.getPaddingTop(),
                view.getRight(), view.getBottom());

        // Kept so onDestroyView can release the bindings made here.
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.bBack)
    public void backToSlides() {
        WelcomeActivity activity = (WelcomeActivity) getActivity();

        // getActivity() is null once the fragment is detached, and vpPager is null after the
        // activity's bindings are cleared. Either case makes the tap do nothing.
        if (activity != null && activity.vpPager != null) {
            activity.vpPager.setCurrentItem(0);
            // The bar has to be shown here because the pager listener only shows it on a 5-to-4
            // move. A jump from 5 straight to 0 would leave it hidden.
            activity.showBottomBar();
        }
    }

    @OnClick(R.id.bCreateAccount)
    public void createAccount() {
        WelcomeActivity activity = (WelcomeActivity) getActivity();

        if (activity != null) {
            activity.signUp();
        }
    }

    @OnClick(R.id.bSignIn)
    public void signIn() {
        WelcomeActivity activity = (WelcomeActivity) getActivity();

        if (activity != null) {
            activity.signIn();
        }
    }

}
