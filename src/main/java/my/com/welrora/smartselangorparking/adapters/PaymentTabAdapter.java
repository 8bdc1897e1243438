/*
 * Supplies a ViewPager with three payment pages: PayParkingFragment at position 0,
 * PaymentPortalFragment2 at 1 and CompoundPayFragment at 2. Each tab gets a label in the language
 * chosen by an integer code. The pager reads getCount, then asks getItem for each page and
 * getPageTitle for each tab. Titles depend only on the context and the language code; the other
 * constructor values sit in public fields that nothing here reads.
 */
package my.com.welrora.smartselangorparking.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.payment.CompoundPayFragment;
import my.com.welrora.smartselangorparking.payment.PayParkingFragment;
import my.com.welrora.smartselangorparking.payment.PaymentPortalFragment2;

public class PaymentTabAdapter extends FragmentPagerAdapter {

    private static final String TAG = "a";

    private Context context = null;

    private Fragment pageFragment = null;

    public String phoneNumber;
    public int language;
    public String secret;
    public String message, messagePop;
    public String title;
    public String testUrl;
    public String location;

    private String parkingTitle, reloadTitle, compoundTitle;

    /**
     * Copies each argument into its field unchanged. The context is needed later to resolve the
     * title strings, so it must not be null.
     */
    public PaymentTabAdapter(FragmentManager fm, Context context, String phoneNumber, int language, String secret, String message, String messagePop, String title, String testUrl, String location) {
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
     * Returns a new page fragment per call. A position other than 0, 1 or 2 yields null, which the
     * count of 3 prevents the pager from requesting.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        switch (position) {
            case 0:
                return new PayParkingFragment();
            case 1:
                return new PaymentPortalFragment2();
            case 2:
                return new CompoundPayFragment();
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

        // Code 0 uses the plain strings and code 2 the _cn variants. Every other code, including
        // 1, ends in the _bm branch. All three titles are looked up again on each call, even
        // though only one is returned.
        if (language == 0) {
            parkingTitle = this.context.getString(R.string.pay_parking);
            compoundTitle = this.context.getString(R.string.pay_compound);
            reloadTitle = this.context.getString(R.string.reload);
        } else if (language == 2) {
            parkingTitle = this.context.getString(R.string.pay_parking_cn);
            compoundTitle = this.context.getString(R.string.pay_compound_cn);
            reloadTitle = this.context.getString(R.string.reload_cn);
        } else  {
            parkingTitle = this.context.getString(R.string.pay_parking_bm);
            compoundTitle = this.context.getString(R.string.pay_compound_bm);
            reloadTitle = this.context.getString(R.string.reload_bm);
        }

        // Tab 1 shows the reload title and tab 2 the compound title, so the label order differs
        // from the order of the assignments above. An unknown position returns null.
        switch (position) {
            case 0:
                return parkingTitle;
            case 1:
                return reloadTitle;
            case 2:
                return compoundTitle;
            default:
                return null;
        }
    }
}
