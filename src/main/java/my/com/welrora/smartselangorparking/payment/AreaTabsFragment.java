/*
 * Shows a tab strip over a ViewPager filled by AreaTabAdapter. When the view is created, it copies
 * the values passed in the fragment arguments into public fields. It then hands those values to
 * the adapter and links the tabs to the pager, so each tab shows the adapter's title and switches
 * to its page.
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
import my.com.welrora.smartselangorparking.adapters.AreaTabAdapter;

public class AreaTabsFragment extends Fragment {

    private static final String TAG = "b";

    public String phoneNumber;
    public int language;
    public String secret;
    public String message, messagePop;
    public String title;
    public String testUrl;
    public String location;

    private Fragment pendingFragment = null;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView =  inflater.inflate(R.layout.fragment_custom, container, false);

        // These keys must match the ones the caller put in the arguments. Without arguments the
        // strings stay null and language stays 0, so the tabs show the language-0 titles.
        Bundle bundle = this.getArguments();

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

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // The child fragment manager is used because the pages live inside this fragment rather
        // than directly in the activity. The activity serves as the context for resolving the tab
        // titles.
        viewPager.setAdapter(new AreaTabAdapter(getChildFragmentManager(), getActivity(), phoneNumber, language, secret, message, messagePop, title, testUrl, location));
        // Creates one tab per adapter page, labels it from getPageTitle and keeps tab selection
        // and swiping in step.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }
}
