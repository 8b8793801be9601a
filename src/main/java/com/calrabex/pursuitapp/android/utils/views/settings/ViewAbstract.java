/*
 * Common contract for the settings elements: getView returns the root view to place on screen.
 */
package com.calrabex.pursuitapp.android.utils.views.settings;

import android.view.View;

abstract class ViewAbstract {

    public abstract View getView();
}
