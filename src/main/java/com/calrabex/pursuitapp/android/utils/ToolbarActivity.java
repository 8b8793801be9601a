/*
 * Makes the layout's toolbar the support action bar and offers helpers for its title, home-as-up
 * arrow, tabs, logo, a floating search bar and icon tinting. setToolbar must run after the content
 * view is set, because it looks up R.id.toolbar; most other helpers do nothing while there is no
 * action bar or matching view. The home drawable and the up flag are kept in fields, so
 * setHomeDrawable, setDisplayHomeAsUpEnabled and colorizeMenuIcons all use the same icon. The
 * keyboard is hidden against the toolbar on back, pause and destroy.
 */
package com.calrabex.pursuitapp.android.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.calrabex.pursuitapp.android.R;

public class ToolbarActivity extends BaseActivity {

    Toolbar toolbar;
    /**
     * Stored even while there is no action bar, so setHomeDrawable can tell whether to apply a new
     * icon straight away.
     */
    private boolean displayHomeAsUpEnabled = false;
    private int homeDrawable = R.drawable.ic_action_arrow_back;
    /**
     * Set once the first search bar is added; after that every loadSearchBar variant returns
     * early, so an activity instance adds at most one search view.
     */
    private boolean searchBarLoaded = false;

    protected void setToolbar(@StringRes int title, boolean displayHomeAsUpEnabled) {
        setToolbar(displayHomeAsUpEnabled);
        setToolbarTitle(title);
    }

    protected void setToolbar(String title, boolean displayHomeAsUpEnabled) {
        setToolbar(displayHomeAsUpEnabled);
        setToolbarTitle(title);
    }

    public void setToolbar(boolean displayHomeAsUpEnabled) {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled);
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean displayHomeAsUpEnabled) {
        this.displayHomeAsUpEnabled = displayHomeAsUpEnabled;
        if (getSupportActionBar() == null) return;
        // Only enabling installs the icon; disabling leaves the earlier indicator in place and
        // just hides it.
        if (this.displayHomeAsUpEnabled) {
            Drawable d = ContextCompat.getDrawable(this, homeDrawable);
            getSupportActionBar().setHomeAsUpIndicator(d);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(this.displayHomeAsUpEnabled);
    }

    public void setHomeDrawable(@DrawableRes int homeRes) {
        // The resource is stored first, so a later setDisplayHomeAsUpEnabled(true) uses it even
        // while the arrow is hidden.
        this.homeDrawable = homeRes;
        if (!displayHomeAsUpEnabled) return;
        if (getSupportActionBar() == null) return;
        Drawable d = ContextCompat.getDrawable(this, homeDrawable);
        getSupportActionBar().setHomeAsUpIndicator(d);
    }

    public void setToolbarTitle(@StringRes int title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
    }

    public String getToolbarTitle() {
        if (getSupportActionBar() != null) return (String) getSupportActionBar().getTitle();
        return null;
    }

    public void setToolbarVisibility(boolean visibility) {
        if (getSupportActionBar() == null) return;
        if (visibility) getSupportActionBar().show();
        else getSupportActionBar().hide();
    }

    public void setTabsVisibility(boolean visibility) {
        View tabs = findViewById(R.id.toolbar_tabs);
        if (tabs == null) return;
        tabs.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void showToolbarLogo(boolean visibility) {
        ImageView logo = (ImageView) findViewById(R.id.toolbar_logo);
        if (logo == null) return;
        logo.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void loadSearchBar(Integer action, FloatingSearchView.OnSearchListener onSearchListener) {
        loadSearchBar(action, onSearchListener, null, null);
    }

    public void loadSearchBar(FloatingSearchView.OnSearchListener onSearchListener, Integer menuResId, FloatingSearchView.OnMenuItemClickListener onMenuItemClickListener) {
        loadSearchBar(null, onSearchListener, menuResId, onMenuItemClickListener);
    }

    public void loadSearchBar(Integer action, FloatingSearchView.OnSearchListener onSearchListener, Integer menuResId, FloatingSearchView.OnMenuItemClickListener onMenuItemClickListener) {
        if (searchBarLoaded) return;
        // Inflated with no parent; the container gives it default layout params when addView runs
        // below.
        FloatingSearchView searchView =
                (FloatingSearchView) getLayoutInflater().inflate(R.layout.view_floating_search, null);

        if (menuResId != null) searchView.inflateOverflowMenu(menuResId);
        if (onSearchListener != null) searchView.setOnSearchListener(onSearchListener);
        if (onMenuItemClickListener != null)
            searchView.setOnMenuItemClickListener(onMenuItemClickListener);
        if (action != null) {
            searchView.setLeftActionMode(action);
            // For LEFT_ACTION_MODE_SHOW_HOME only, tapping the home action hides the search
            // container through setSearchVisibility(false).
            if (action.equals(FloatingSearchView.LEFT_ACTION_MODE_SHOW_HOME)) {
                searchView.setOnHomeActionClickListener(() -> ToolbarActivity.this.setSearchVisibility(false));
            }
        }
        // Requires R.id.llSearchContainer in the current layout, and the loaded flag is set only
        // after the view has been added.
        LinearLayout container = (LinearLayout) findViewById(R.id.llSearchContainer);
        container.addView(searchView);
        searchBarLoaded = true;
    }

    /**
     * Follows the same steps as the four-argument variant, but wires a query-change listener
     * instead of search and menu listeners, and shares the same once-only flag.
     */
    public void loadSearchBar(Integer action, FloatingSearchView.OnQueryChangeListener onQueryChangeListener) {
        if (searchBarLoaded) return;
        FloatingSearchView searchView =
                (FloatingSearchView) getLayoutInflater().inflate(R.layout.view_floating_search, null);

        if (onQueryChangeListener != null) searchView.setOnQueryChangeListener(onQueryChangeListener);
        if (action != null) {
            searchView.setLeftActionMode(action);
            if (action.equals(FloatingSearchView.LEFT_ACTION_MODE_SHOW_HOME)) {
                searchView.setOnHomeActionClickListener(() -> ToolbarActivity.this.setSearchVisibility(false));
            }
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.llSearchContainer);
        container.addView(searchView);
        searchBarLoaded = true;
    }

    public void setSearchVisibility(boolean visibility) {
        // Toggles the container, not the search view itself, so all of llSearchContainer's
        // children are shown or hidden together.
        LinearLayout searchContainer = (LinearLayout) findViewById(R.id.llSearchContainer);
        if (searchContainer == null) return;
        searchContainer.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public TabLayout getTabLayout() {
        return findViewById(R.id.toolbar_tabs);
    }

    /**
     * Tints the home indicator from homeDrawable even when the up arrow is not shown, then every
     * menu icon; mutate() gives each drawable its own state, so the color filter does not reach
     * other drawables loaded from the same resource.
     */
    public void colorizeMenuIcons(Menu menu, int color) {
        if (getSupportActionBar() != null) {
            Drawable d = ContextCompat.getDrawable(this, homeDrawable);
            d.mutate();
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(d);
        }

        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A null item ends the loop and skips the remaining items, while a null icon skips
            // only that item.
            if (item == null) break;
            Drawable icon = item.getIcon();
            if (icon == null) continue;
            icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            item.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so the keyboard is hidden too; true is returned for
        // every item, so all selections are reported as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Each exit path hides the keyboard first, using the toolbar as the view, and only when
        // setToolbar found one.
        if (toolbar != null) Functions.hideKeyboard(this, toolbar);
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        if (toolbar != null) Functions.hideKeyboard(this, toolbar);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (toolbar != null) Functions.hideKeyboard(this, toolbar);
        super.onDestroy();
    }
}
