/*
 * Feeds a ViewPager three pages: GatedParkingFragment at position 0, PaymentPortalFragment at 1
 * and LocationFragment at 2. It also gives each tab a title in one of three languages. The pager
 * calls getCount for the page total, getItem to build each page and getPageTitle for each tab
 * label. Only the context and the language code from the constructor are used to build titles. The
 * other constructor values are kept in public fields and are not handed to the page fragments.
 */
package my.com.welrora.smartselangorparking.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.payment.GatedParkingFragment;
import my.com.welrora.smartselangorparking.payment.LocationFragment;
import my.com.welrora.smartselangorparking.payment.PaymentPortalFragment;

public class AreaTabAdapter extends FragmentPagerAdapter {

    private static final String TAG = "b";

    private Context context = null;

    private Fragment pageFragment = null;

    public String phoneNumber;
    public String secret;
    public String message, messagePop;
    public String title;
    public String testUrl;
    public String location;
    public int language;

    private String parkingTitle, reloadTitle, areaTitle;

    /**
     * Stores every argument as given. The context must be non-null by the time getPageTitle runs,
     * because each title is read from its string resources.
     */
    public AreaTabAdapter(FragmentManager fm, Context context, String phoneNumber, int language, String secret, String message, String messagePop, String title, String testUrl, String location) {
        super(fm);

        this.context = context;
        this.phoneNumber = phoneNumber;
        this.secret = secret;
        this.message = message;
        this.messagePop = messagePop;
        this.title = title;
        this.testUrl = testUrl;
        this.location = location;
        this.language = language;
    }

    /**
     * Builds a new fragment on each call. A position outside 0 to 2 falls through to null, and
     * getCount keeps the pager from asking for one.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        switch (position) {
            case 0:
                return new GatedParkingFragment();
            case 1:
                return new PaymentPortalFragment();
            case 2:
                return new LocationFragment();
            default:
                break;
        }

        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Language 0 reads the plain resources and 2 reads the _cn ones. Any other value, such as
        // 1 or a negative number, falls to the _bm ones. The three title fields are refilled on
        // every call, so they only hold the labels from the latest lookup.
        if (language == 0) {
            parkingTitle = this.context.getString(R.string.pay_parking);
            reloadTitle = this.context.getString(R.string.reload);
            areaTitle = this.context.getString(R.string.area);
        } else if (language == 2) {
            parkingTitle = this.context.getString(R.string.pay_parking_cn);
            reloadTitle = this.context.getString(R.string.reload_cn);
            areaTitle = this.context.getString(R.string.area_cn);
        } else  {
            parkingTitle = this.context.getString(R.string.pay_parking_bm);
            reloadTitle = this.context.getString(R.string.reload_bm);
            areaTitle = this.context.getString(R.string.area_bm);
        }

        // Position 0 gets the parking title, 1 the reload title and 2 the area title, matching the
        // order in getItem. Any other position gets null, and the tab is left without text.
        switch (position) {
            case 0:
                return parkingTitle;
            case 1:
                return reloadTitle;
            case 2:
                return areaTitle;
            default:
                return null;
        }
    }
}
