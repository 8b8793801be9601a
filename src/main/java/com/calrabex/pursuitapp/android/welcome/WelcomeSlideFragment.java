/*
 * Renders one of the first five welcome pages, chosen by the "position" argument that the pager
 * adapter sets. Position 0 inflates the first-slide layout. Positions 1 to 4 inflate the regular
 * layout and then receive a background color, an image, a text and a highlighted page indicator.
 * The content is padded below the status bar using the host activity's height.
 */
package com.calrabex.pursuitapp.android.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.calrabex.pursuitapp.android.R;

public class WelcomeSlideFragment extends Fragment {

    @BindView(R.id.rlContent)
    RelativeLayout rlContent;
    @BindView(R.id.ivImage)
    ImageView ivImage;
    @BindView(R.id.tvText)
    TextView tvText;
    @BindView(R.id.vIndicator0)
    View vIndicator0;
    @BindView(R.id.vIndicator1)
    View vIndicator1;
    @BindView(R.id.vIndicator2)
    View vIndicator2;
    @BindView(R.id.vIndicator3)
    View vIndicator3;
    @BindView(R.id.vIndicator4)
    View vIndicator4;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The arguments bundle must be present, since it is read without a null check. A missing
        // key falls back to 0, the first slide.
        int position = getArguments().getInt("position", 0);

        int layoutRes = R.layout.fragment_welcome_regular_slide;

        if (position == 0) {
            layoutRes = R.layout.fragment_welcome_first_slide;
        }

        View view = inflater.inflate(layoutRes, container, false);

        // The binding runs before any of the bound fields are used below. Both layouts must
        // therefore contain every bound id, including all five indicators.
        unbinder = ButterKnife.bind(this, view);

        // The color is applied to the root view.
        setViewBackgroundColor(view, position);

        // The top padding becomes the status bar height plus the layout's own top padding, which
        // keeps the content clear of the translucent status bar.
        rlContent.setPadding(rlContent.getLeft(),
                ((WelcomeActivity) getActivity()).getStatusBarHeight() + rlContent.getPaddingTop(),
                rlContent.getRight(), rlContent.getBottom());

        // These stay null for position 0 and for any position above 4. In that case the image and
        // text already defined in the layout are left as they are.
        Integer drawableRes = null;
        Integer stringRes = null;

        // Only the current page's indicator gets the active drawable. The rest keep whatever
        // background the layout gives them. For example, position 3 highlights vIndicator3 and
        // shows onboarding3 with welcome_slide_3.
        switch (position) {
            case 0:
                vIndicator0.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.indicator_active));
                break;

            case 1:
                drawableRes = R.drawable.onboarding1;
                stringRes = R.string.welcome_slide_1;
                vIndicator1.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.indicator_active));
                break;

            case 2:
                drawableRes = R.drawable.onboarding2;
                stringRes = R.string.welcome_slide_2;
                vIndicator2.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.indicator_active));
                break;

            case 3:
                drawableRes = R.drawable.onboarding3;
                stringRes = R.string.welcome_slide_3;
                vIndicator3.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.indicator_active));
                break;

            case 4:
                drawableRes = R.drawable.onboarding4;
                stringRes = R.string.welcome_slide_4;
                vIndicator4.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.indicator_active));
                break;

            default:
                break;
        }

        // stringRes is set in the same cases as drawableRes, so it is non-null whenever this
        // branch runs.
        if (drawableRes != null) {
            ivImage.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
            tvText.setText(stringRes);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Maps positions 1 to 4 to a color resource. -1 marks "no color", so position 0 and
     * out-of-range values keep the layout's background. For example, position 2 resolves
     * slideBlueDark through ContextCompat and paints the root view with it.
     */
    private void setViewBackgroundColor(View view, int position) {
        int colorRes = -1;

        switch (position) {
            case 1:
                colorRes = R.color.slideRed;
                break;

            case 2:
                colorRes = R.color.slideBlueDark;
                break;

            case 3:
                colorRes = R.color.slideYellow;
                break;

            case 4:
                colorRes = R.color.slideBlue;
                break;

            default:
                break;
        }

        if (colorRes != -1) {
            view.setBackgroundColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

}
