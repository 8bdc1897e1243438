/*
 * Shows a full-screen splash with the app name, a logo loaded over the network by Picasso and a
 * subtitle in the saved language. After 2 seconds it opens the login page, or the language chooser
 * if language is 3. A language of 3 is also the default when no language has been stored.
 */
package my.com.welrora.smartselangorparking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SplashActivity extends AppCompatActivity {
    public TextView infoText, infoText2;
    public ImageView logoImage;
    public int language = 0, showHelp = 0;
    private final int splashDelay = 2000; //2 seconds
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, which is why this comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.hide();
        loadPreferences();
        infoText = (TextView) findViewById(R.id.infoText);
        infoText2 = (TextView) findViewById(R.id.infoText2);
        logoImage = (ImageView) findViewById(R.id.startuplogo);
        Picasso.with(getApplicationContext())
                .load("https://app3.parking.example/app/images/loadlogo.png")
                .into(logoImage);
        infoText.setText(R.string.app_name);
        // Codes 0 and 3 share the default subtitle, 1 uses the "bm" string and every other value
        // uses the "cn" string.
        if (language == 0 || language == 3) {
            infoText2.setText(R.string.splash);
        } else if (language == 1) {
            infoText2.setText(R.string.splash_bm);
        } else {
            infoText2.setText(R.string.splash_cn);
        }

        // Initialize a new Runnable
        Runnable runnable = new Runnable() {
            public void run() {
                Intent intent;
                String auto_login = "no";
                if (language != 3) {
                    intent = new Intent(SplashActivity.this, LoginPageActivity.class);
                    auto_login = "yes";
                } else {
                    intent = new Intent(SplashActivity.this, ChooseLanguage.class);
                }
                intent.putExtra("auto_login", auto_login);
                startActivity(intent);
                finish();
            }
        };
        // Start the initial runnable task by posting through the handler
        new Handler().postDelayed(runnable, splashDelay);
    }

    /**
     * Reads the same "FlexiKey" preferences as the settings screens. If reading fails, language
     * becomes 0, so the app goes to the login page with the default subtitle.
     */
    public void loadPreferences() {
        SharedPreferences settings;
        try {
            settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            language = settings.getInt("lang", 3);
            showHelp = settings.getInt("showHelp", 0);
        } catch (Exception e) {
            language = 0;
        }
    }
}
