/*
 * Presents three receipt pages in a ViewPager with localized tab labels. PaymentHistoryFragment2
 * sits at position 0, PaymentHistoryFragment3 at 1 and PaymentHistoryFragment at 2. The pager uses
 * getCount to size itself, getItem to build each page and getPageTitle for each tab's text. The
 * title lookup uses the stored context and language code. The rest of the constructor values are
 * kept only as public fields.
 */
package my.com.welrora.smartselangorparking.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment2;
import my.com.welrora.smartselangorparking.payment.PaymentHistoryFragment3;

public class ReceiptTabAdapter extends FragmentPagerAdapter {

    private static final String TAG = "d";

    private Context context = null;

    private Fragment pageFragment = null;

    public String phoneNumber;
    public String secret;
    public String message, messagePop;
    public String title;
    public String testUrl;
    public String location;
    public int language;

    private String parkingTitle, reloadTitle, compoundTitle;

    /**
     * Assigns each argument to its field. A non-null context is required later, when the receipt
     * titles are read from resources.
     */
    public ReceiptTabAdapter(FragmentManager fm, Context context, String phoneNumber, int language, String secret, String message, String messagePop, String title, String testUrl, String location) {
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
     * Each call creates a new history fragment, and the fragment class order does not follow the
     * numeric suffixes. Positions beyond 0 to 2 return null, which getCount rules out.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        switch (position) {
            case 0:
                return new PaymentHistoryFragment2();
            case 1:
                return new PaymentHistoryFragment3();
            case 2:
                return new PaymentHistoryFragment();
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

        // Language 0 reads the receipt_* strings and 2 the receipt_*_cn strings. Every other
        // value, not only 1, reads the receipt_*_bm strings. The fields are overwritten on every
        // call.
        if (language == 0) {
            parkingTitle = this.context.getString(R.string.receipt_parking);
            compoundTitle = this.context.getString(R.string.receipt_compound);
            reloadTitle = this.context.getString(R.string.receipt_reload);
        } else if (language == 2) {
            parkingTitle = this.context.getString(R.string.receipt_parking_cn);
            compoundTitle = this.context.getString(R.string.receipt_compound_cn);
            reloadTitle = this.context.getString(R.string.receipt_reload_cn);
        } else  {
            parkingTitle = this.context.getString(R.string.receipt_parking_bm);
            compoundTitle = this.context.getString(R.string.receipt_compound_bm);
            reloadTitle = this.context.getString(R.string.receipt_reload_bm);
        }

        // Position 0 is labelled parking, 1 reload and 2 compound. Any other position returns
        // null.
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
