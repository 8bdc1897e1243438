/*
 * Shows the second review photo of a compound. When its view is created, it loads the folder,
 * compound number and language from the "FlexiKey" shared preferences and localises the title and
 * back button. It then builds the photo URL and hands it to Picasso when a connected network
 * exists, or shows a localised toast when none does. The back button finishes the hosting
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

public class PhotoSecondFragment extends Fragment {
    public Button backButton;
    public ImageView imageView;
    public TextView titleText;
    public String imageUrl, compoundNumber, picServerFolder;
    public int pageCount, language;
    public boolean hasNetwork;

    public PhotoSecondFragment() {
        pageCount = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo_review, container, false);
        backButton = (Button) view.findViewById(R.id.bckButton);
        imageView = (ImageView) view.findViewById(R.id.image);
        titleText = (TextView) view.findViewById(R.id.titleTxt);

        // This call has to come before the language branch and the URL build, which read the
        // fields it sets.
        loadPreferences();

        // Language 0 (the default when unset) shows English text and 2 uses the R.string.back_cn
        // strings. Anything else uses the R.string.back_bm strings.
        if (language == 0) {
            titleText.setText("Second Image");
            backButton.setText(getActivity().getString(R.string.back));
        } else if (language == 2) {
            titleText.setText("第二张照片");
            backButton.setText(getActivity().getString(R.string.back_cn));
        } else {
            titleText.setText("Gambar Kedua");
            backButton.setText(getActivity().getString(R.string.back_bm));
        }

        // "_02" marks the second photo. For example, folder "F" and compound "X9" give
        // "F/X9_02.jpg", and an empty compound still yields "F/_02.jpg".
        imageUrl = picServerFolder + "/" + compoundNumber + "_02" + ".jpg";

        // Connectivity is tested only here, once per created view. Regaining the network later
        // does not load the image.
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
                // This finishes the hosting activity itself, so every tab closes with it.
                getActivity().finish();
            }
        });

        return view;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo =
                ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();

        // A null result means no active network and is checked before the isConnected call.
        // isConnected then rules out a network that is present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void loadPreferences() {
        try {
            // All four photo pages use this same preference file, so they agree on the folder and
            // the compound number.
            SharedPreferences preferences = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            picServerFolder = preferences.getString("strPicServer_folder", "http://");
            compoundNumber = preferences.getString("compound_number", "");
            language = preferences.getInt("lang", 0);
        } catch (Exception e) {
        }
    }
}
