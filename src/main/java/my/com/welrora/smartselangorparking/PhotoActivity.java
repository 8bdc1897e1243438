/*
 * Puts one CustomTabFragment into the photo_container view of activity_photo and passes the
 * launching intent's extras to it as its arguments.
 */
package my.com.welrora.smartselangorparking;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import my.com.welrora.smartselangorparking.payment.CustomTabFragment;

/**
 * Photo screen of a compound, opened by CompoundPayFragment. It hosts CustomTabFragment, whose
 * four tabs show the compound's photos, and hands the intent extras on as its arguments. Each
 * photo page's back button finishes this activity.
 */
public class PhotoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            CustomTabFragment fragment = new CustomTabFragment();
            // The fragment gets the very bundle the caller put on the intent, so the keys it reads
            // are the ones CompoundPayFragment set.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.photo_container, fragment)
                    .commit();
        }
    }
}
