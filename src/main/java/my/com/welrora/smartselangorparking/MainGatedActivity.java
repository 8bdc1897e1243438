/*
 * Overrides only MainActivity's tab-fragment hook, so all other behaviour is inherited and just
 * the hosted tabs differ.
 */
package my.com.welrora.smartselangorparking;

import android.support.v4.app.Fragment;

import my.com.welrora.smartselangorparking.payment.AreaTabsFragment;

/**
 * Main screen for gated car parks (locations containing "PARKING"). Same drawer, extras and
 * routing as MainActivity, but it hosts the area tabs (gated parking, reload, locations).
 */
public class MainGatedActivity extends MainActivity {

    @Override
    protected Fragment createTabsFragment() {
        return new AreaTabsFragment();
    }
}
