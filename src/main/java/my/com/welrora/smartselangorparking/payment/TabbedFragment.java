/*
 * Hosts a tab strip over swipeable pages. It reads the phone number, language, secret, messages,
 * title, URL and location from its arguments and hands them all to a ReceiptTabAdapter built on
 * the child fragment manager, then links the tabs to the pager.
 */
package my.com.welrora.smartselangorparking.payment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import my.com.welrora.smartselangorparking.R;
import my.com.welrora.smartselangorparking.adapters.ReceiptTabAdapter;

public class TabbedFragment extends android.support.v4.app.Fragment {

    private static final String TAG = "o";

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private android.support.v4.app.Fragment currentFragment = null;
    public String phoneNumber;
    public String title;
    public String message;
    public String popupMessage;
    public int language;
    public String secret;
    public String testUrl;
    public String location;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_custom, container, false);
        Bundle bundle = this.getArguments();
        // Without arguments the fields stay null and language stays 0, and those values are still
        // passed to the adapter.
        if (bundle != null) {
            phoneNumber = bundle.getString("phone_number");
            language = bundle.getInt("language");
            secret = bundle.getString("secret");
            message = bundle.getString("message");
            popupMessage = bundle.getString("message_pop");
            title = bundle.getString("title");
            testUrl = bundle.getString("testurl");
            location = bundle.getString("location");
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The pages are managed by this fragment's child fragment manager, so they live inside
        // this fragment.
        viewPager.setAdapter(new ReceiptTabAdapter(getChildFragmentManager(), getActivity(), phoneNumber,
                language, secret, message, popupMessage, title, testUrl, location));
        // Tabs are built from the pager's adapter, which is why the adapter is set before this
        // call.
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }
}
