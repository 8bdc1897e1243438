/*
 * Hosts a tab strip over a swipeable pager. It copies phone number, language, secret, messages,
 * title, test URL and location from its arguments and passes them all to a PictureTabAdapter. The
 * TabLayout then shows that adapter's pages as tabs.
 */
package my.com.welrora.smartselangorparking.payment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.adapters.PictureTabAdapter;

public class CustomTabFragment extends Fragment {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    public int language;
    public String message, messagePop, location, title, secret, testUrl;
    private static final String TAG = "i";
    private Fragment fragment;
    public String phoneNumber;

    public CustomTabFragment() {
        fragment = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom, container, false);
        Bundle bundle = getArguments();

        // Without arguments these fields stay null and language stays 0, and those values are
        // still handed to the adapter.
        if (bundle != null) {
            phoneNumber = bundle.getString("phone_number");
            language = bundle.getInt("language");
            secret = bundle.getString("secret");
            message = bundle.getString("message");
            messagePop = bundle.getString("message_pop");
            title = bundle.getString("title");
            testUrl = bundle.getString("testurl");
            location = bundle.getString("location");
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // Using the child fragment manager ties the pager's page fragments to this fragment's
        // lifecycle rather than to the activity's.
        viewPager.setAdapter(new PictureTabAdapter(
                getChildFragmentManager(),getActivity(),phoneNumber,language,secret,message,messagePop,title,testUrl,location
        ));

        // This runs after setAdapter so that the tabs are built from the adapter's pages straight
        // away.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
