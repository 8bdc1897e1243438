/*
 * Shows the first review photo of a compound in one page. On view creation it reads the folder,
 * compound number and language from the "FlexiKey" shared preferences and localises the title and
 * back button. It then builds the image URL and, only when a connected network exists, has Picasso
 * load it into the image view; otherwise it shows a toast. The back button finishes the hosting
 * activity.
 */
package my.com.welrora.smartselangorparking.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import my.com.welrora.smartselangorparking.R;

public class PhotoFirstFragment extends Fragment {
    public Button backButton;
    public ImageView imageView;
    public TextView titleText;
    public String imageUrl, compoundNumber, picServerFolder;
    public int pageCount, language;
    public boolean hasNetwork;

    public PhotoFirstFragment() {
        pageCount = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_review, container, false);
        backButton = (Button) view.findViewById(R.id.bckButton);
        imageView = (ImageView) view.findViewById(R.id.image);
        titleText = (TextView) view.findViewById(R.id.titleTxt);

        // This must run before the language checks and the URL build, because both read the fields
        // it sets.
        loadPreferences();

        // Language 0 (also the preference default) picks the English strings and 2 picks the
        // R.string.back_cn set. Any other value falls through to the R.string.back_bm set.
        if (language == 0) {
            titleText.setText("First Image");
            backButton.setText(getActivity().getString(R.string.back));
        } else if (language == 2) {
            titleText.setText("第一张照片");
            backButton.setText(getActivity().getString(R.string.back_cn));
        } else {
            titleText.setText("Gambar Pertama");
            backButton.setText(getActivity().getString(R.string.back_bm));
        }

        // The "_01" suffix selects the first photo. For example, folder "F" and compound number
        // "X9" give "F/X9_01.jpg", and an empty compound number still gives "F/_01.jpg".
        imageUrl = picServerFolder + "/" + compoundNumber + "_01" + ".jpg";

        // Connectivity is checked only once, at view creation. When it fails the image is left as
        // the layout sets it and nothing retries.
        hasNetwork = isNetworkAvailable();

        if(hasNetwork) {
            Picasso.with(getActivity())
                    .load(imageUrl)
                    .into(imageView);

        }
        else{
            if (language == 0) {
                Toast.makeText(getActivity(), "Network not available.", Toast.LENGTH_SHORT).show();
            } else if (language == 2) {
                Toast.makeText(getActivity(), "网络错误. 请检查您的互联网连接.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Tiada rangkaian disambung.", Toast.LENGTH_SHORT).show();
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This closes the whole hosting activity, not just this page.
                getActivity().finish();
            }
        });

        return view;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo =
                ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so the null test must come
        // first. isConnected then rejects a network that exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void loadPreferences() {
        try {
            // Every photo page reads this same preference file, so all of them share one folder
            // and one compound number.
            SharedPreferences preferences = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            picServerFolder = preferences.getString("strPicServer_folder", "http://");
            compoundNumber = preferences.getString("compound_number", "");
            language = preferences.getInt("lang", 0);
        } catch (Exception e) {
        }
    }

}
