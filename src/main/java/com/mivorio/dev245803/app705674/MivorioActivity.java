package com.mivorio.dev245803.app705674;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content view and toolbar, and takes Up back to
 * the screen's parent. The screens say through the hooks below what they have and need.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent can be opened, so that Up is shown in the given style: a
     * parent class named in getParentClassNamesArray must be an activity of this app.
     */
    public static class ParentChecker {

        /**
         * Only screens based on this class can have a reachable parent. It returns true at the
         * first parent name that resolves to an activity in this app's package; the style plays no
         * part in the check.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(
                            new android.content.ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app: try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no action bar and no Up button.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                // Only a plain ColorDrawable has a single colour to copy to the status bar; any
                // other background leaves the status bar as it is.
                if (getHandleCustomWindowColor() && toolbar.getBackground() instanceof android.graphics.drawable.ColorDrawable) {
                    getWindow().setStatusBarColor(((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No image gives the toolbar a swatch here, so the screens derive their colours themselves.
        onToolbarSwatchReady(-1, -1);
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** The class names of the screens that Up goes back to, the first that exists first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen goes back to the screen that opened it; the others open their parent. */
    protected abstract boolean isDetailActivity();

    /** True when the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Told the toolbar's colour and the text colour that reads best on it; -1 when there is none. */
    protected void onToolbarSwatchReady(int swatchColor, int optimalTextColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Lets the framework add its items; the menu is shown when show is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu is shown when the framework's handler asks for it or when show is true.
        return super.onCreateOptionsMenu(menu) || show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than Up, and Up without a reachable parent, get the default handling.
        if (item.getItemId() != android.R.id.home || !isParentReachable()) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            for (String name : getParentClassNamesArray()) {
                // CLEAR_TOP closes the screens above a parent that is already in the task and
                // brings it forward, instead of stacking a second copy.
                Intent parent = new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Names that don't resolve are skipped. When none resolves, the screen only
                // finishes.
                if (parent.resolveActivity(getPackageManager()) != null) {
                    startActivity(parent);
                    break;
                }
            }
        }
        // A screen is always closed here. A detail screen thus returns to the screen below it,
        // which opened it.
        finish();
        return true;
    }

    /** The screens' receivers hear this app's own broadcasts only. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The not-exported flag exists from TIRAMISU on; earlier versions register without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This calls the three-argument overload, not this method, so there is no recursion.
            return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }
}
