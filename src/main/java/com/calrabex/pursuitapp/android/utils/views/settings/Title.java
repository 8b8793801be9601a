/*
 * A settings section heading: inflates a vertical layout with a title, set at construction, and a
 * subtitle that stays hidden until setSubtitle gives it text.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.content.Context;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrabex.pursuitapp.android.R;

public class Title extends ViewAbstract {

    private Context context;
    private LinearLayout llContainer;
    private TextView titleView, tvSubtitle;

    public Title(Context context, String string) {
        init(context, string);
    }

    public Title(Context context, @StringRes int resId) {
        init(context, context.getResources().getString(resId));
    }

    private void init(Context context, String string) {
        this.context = context;
        this.llContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_settings_title, null);
        this.titleView = llContainer.findViewById(R.id.tvTitle);
        this.tvSubtitle = llContainer.findViewById(R.id.tvSubtitle);
        this.titleView.setText(string);
        this.tvSubtitle.setVisibility(View.GONE);
    }

    /**
     * Resolves the id with the context kept by init, then follows the String rule.
     */
    public Title setSubtitle(@StringRes int resId) {
        return setSubtitle(context.getString(resId));
    }

    /**
     * Null hides the subtitle; any non-null string, even an empty one, makes it visible.
     */
    public Title setSubtitle(String string) {
        tvSubtitle.setText(string);
        tvSubtitle.setVisibility(string == null ? View.GONE : View.VISIBLE);

        return this;
    }

    @Override
    public View getView() {
        return llContainer;
    }
}
