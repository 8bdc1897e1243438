/*
 * Provides four photo pages to a ViewPager: PhotoFirstFragment to PhotoFourthFragment at positions
 * 0 to 3. Each tab is labelled with a language-specific picture string followed by its page
 * number. The pager takes the page total from getCount, builds pages through getItem and labels
 * tabs through getPageTitle. Only the context and language fields feed the labels. The other
 * constructor arguments are stored in public fields without being used in this class.
 */
package my.com.welrora.smartselangorparking.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.payment.PhotoFirstFragment;
import my.com.welrora.smartselangorparking.payment.PhotoFourthFragment;
import my.com.welrora.smartselangorparking.payment.PhotoSecondFragment;
import my.com.welrora.smartselangorparking.payment.PhotoThirdFragment;

public class PictureTabAdapter extends FragmentPagerAdapter {

    private static final String TAG = "c";

    private Context context = null;

    private Fragment pageFragment = null;

    public String phoneNumber;
    public String secret;
    public String message, messagePop;
    public String title;
    public String testUrl;
    public String location;
    public int language;

    private String picture1Title, picture2Title, picture3Title, picture4Title;

    /**
     * Keeps the arguments as given. The context is dereferenced on every getPageTitle call, so
     * passing null would fail when the tabs are labelled.
     */
    public PictureTabAdapter(FragmentManager fm, Context context, String phoneNumber, int language, String secret, String message, String messagePop, String title, String testUrl, String location) {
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
     * A new fragment is created for each requested position. Positions past 3 or below 0 return
     * null, which the count of 4 keeps the pager from asking for.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new PhotoFirstFragment();
            case 1:
                return new PhotoSecondFragment();
            case 2:
                return new PhotoThirdFragment();
            case 3:
                return new PhotoFourthFragment();
            default:
                break;
        }

        return null;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // The digit is appended to the resolved string. For example, position 2 with language 0
        // gets the picture string followed by "3". Code 2 picks picture_cn, and every other code
        // besides 0 and 2 picks picture_bm.
        if (language == 0) {
            picture1Title = this.context.getString(R.string.picture) + "1";
            picture2Title = this.context.getString(R.string.picture) + "2";
            picture3Title = this.context.getString(R.string.picture) + "3";
            picture4Title = this.context.getString(R.string.picture) + "4";
        } else if (language == 2) {
            picture1Title = this.context.getString(R.string.picture_cn) + "1";
            picture2Title = this.context.getString(R.string.picture_cn) + "2";
            picture3Title = this.context.getString(R.string.picture_cn) + "3";
            picture4Title = this.context.getString(R.string.picture_cn) + "4";
        } else  {
            picture1Title = this.context.getString(R.string.picture_bm) + "1";
            picture2Title = this.context.getString(R.string.picture_bm) + "2";
            picture3Title = this.context.getString(R.string.picture_bm) + "3";
            picture4Title = this.context.getString(R.string.picture_bm) + "4";
        }

        // Position n returns the title ending in n + 1, so tab numbers start at 1 while positions
        // start at 0. Anything outside 0 to 3 gets null.
        switch (position) {
            case 0:
                return picture1Title;
            case 1:
                return picture2Title;
            case 2:
                return picture3Title;
            case 3:
                return picture4Title;
            default:
                return null;
        }
    }
}
