/*
 * About screen that shows contact details, a version line and four remote logos, then navigates
 * onward. onCreate first loads stored settings, then lets launch extras override the language and
 * supply the session fields, and finally fills the views. The text language is picked by code: 0
 * is English, 2 is Chinese and anything else is Malay. screen_touched and onBackPressed both pass
 * the session fields on to a main screen picked from location, and Back goes to
 * SettingsMenuActivity instead when from_where is "settings".
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class AboutActivity extends Activity {

	/**
	 * Session fields come from launch extras and are handed on unchanged when leaving; the rest
	 * come from preferences.
	 */
	public String phoneNumber, message, secret, title, testUrl, location, 
			fromWhere, version, pbtPicChosen, concessionPic, concessionPic2, helpLine, email, webAddress, webLink;
	public int language;
	public ImageView councilLogo, concessionLogo, concessionLogo2, litsLogo;
	public TextView infoText, infoText2, phoneText, emailText, webAddressText, webLinkText, versionText;
	
	/**
	 * Preferences file "FlexiKey", MODE_PRIVATE. Missing keys fall back to the defaults shown.
	 * Any exception resets only version; the other fields keep their previous values.
	 */
	public void loadPreferences() {

		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey", MODE_PRIVATE);
			version = settings.getString("version", "0");
			// A missing key gives 0, the English branch in onCreate.
			language = settings.getInt("lang", 0);	
			helpLine = settings.getString("help_line", "");
			email = settings.getString("mail", "");
			webAddress = settings.getString("web1", "");
			webLink = settings.getString("web2", "");
			pbtPicChosen = settings.getString("PbtPicChosen", "http://www.meterapp.example/images/app_logo.png");
			concessionPic = settings.getString("concessionPic", "http://www.meterapp.example/images/app_logo.png");
			concessionPic2 = settings.getString("concessionPic2", "https://app2.meterapp.example/app/images/app_logo.png");
			
		} catch (Exception e) {
			version = "0";
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		// Runs before the extras are read, so a language extra replaces the stored one.
		loadPreferences();
		
		Bundle extras = getIntent().getExtras();
		
        if(extras !=null)
        {
    		phoneNumber = extras.getString("phone_number");
    		// getInt gives 0 when the key is absent, so an intent with extras but no language
    		// shows English even if preferences say otherwise.
    		language = extras.getInt("language");
    		secret = extras.getString("secret");
    		title = extras.getString("title");
    		message = extras.getString("message");
    		testUrl = extras.getString("testurl");
    		location = extras.getString("location");
    		fromWhere = extras.getString("from_where");
        }
		
		
		infoText = (TextView) findViewById(R.id.infoText);
		infoText2 = (TextView) findViewById(R.id.infoText2);
		phoneText = (TextView) findViewById(R.id.phone_number);
		emailText = (TextView) findViewById(R.id.emailText);
		webAddressText = (TextView) findViewById(R.id.web_address);
		webLinkText = (TextView) findViewById(R.id.web_link);
		versionText = (TextView) findViewById(R.id.verText);
		
		councilLogo = (ImageView) findViewById(R.id.councilLogo);
		concessionLogo = (ImageView) findViewById(R.id.concessionLogo);
		concessionLogo2 = (ImageView) findViewById(R.id.concessionLogo2);
		litsLogo = (ImageView) findViewById(R.id.litsLogo);
		
		// Picasso fetches asynchronously, so the logos may appear after the text; the URLs are the
		// preference values or their fallbacks.
		Picasso.with(getApplicationContext())
		.load(pbtPicChosen)
		.into(councilLogo);
		
		Picasso.with(getApplicationContext())
		.load(concessionPic)
		.into(concessionLogo);
		
		Picasso.with(getApplicationContext())
		.load(concessionPic2)
		.into(concessionLogo2);
		
		Picasso.with(getApplicationContext())
		.load("https://app2.meterapp.example/app/images/maker_logo.png")
		.into(litsLogo);
		
		// Codes 1, 3 or any other value fall to the Malay branch.
		if(language == 0){
			
			infoText.setText("For more information, please contact us at");
			infoText2.setText("or visit our websites at");
			versionText.setText("SMART SELANGOR PARKING Version " + version);
			
		}else if(language == 2){
			
			infoText.setText("欲了解更多信息，请联系我们");
			infoText2.setText("或游览我们的网站");
			versionText.setText("SMART SELANGOR PARKING Version " + version);
			
		}else{
			
			infoText.setText("Sekiranya terdapat sebarang pertanyaan, sila hubungi kami di");
			infoText2.setText("atau layari laman web kami di");
			versionText.setText("SMART SELANGOR PARKING Versi " + version);
			
		}	
		
		// Each is empty text when its preference key is missing.
		phoneText.setText(helpLine);
		emailText.setText(email);
		webAddressText.setText(webAddress);
		webLinkText.setText(webLink);
	}
	
	public void screen_touched(View v) {
	   Intent i;
	   // location must be present in the extras. Matching ignores case: a location like "Gated
	   // Parking Lot" opens MainGatedActivity, while "City Centre" opens MainActivity.
	   if(location.toUpperCase().contains("PARKING")){
		   i = new Intent(getApplicationContext(), MainGatedActivity.class);
	   }else{
		   i = new Intent(getApplicationContext(), MainActivity.class);
	   }
		
       i.putExtra("phone_number", phoneNumber);
       i.putExtra("language", language);
       i.putExtra("secret", secret);
       i.putExtra("title", title);
       i.putExtra("message", message);
       // message_pop is always sent empty, and from_where is not forwarded.
       i.putExtra("message_pop", "");
       i.putExtra("testurl", testUrl);
       i.putExtra("location", location);
       // If the target is already in the task, the activities above it are cleared; finish also
       // removes this screen.
       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(i);
       finish();
   }
	
	@Override
    public void onBackPressed() {
		
		Intent i;

		// Exact, case-sensitive comparison; from_where must be present in the extras, and any
		// other value falls back to the location test.
		if(fromWhere.equals("settings")){
			
			i = new Intent(getApplicationContext(), SettingsMenuActivity.class);
			
		}else{

			if(location.toUpperCase().contains("PARKING")){

				i = new Intent(getApplicationContext(), MainGatedActivity.class);

			}else{

				i = new Intent(getApplicationContext(), MainActivity.class);

			}
		}
		
		i.putExtra("phone_number", phoneNumber);
		i.putExtra("language", language);
		i.putExtra("secret", secret);
		i.putExtra("title", title);
		i.putExtra("message", message);
		i.putExtra("message_pop", "");
		i.putExtra("testurl", testUrl);
		i.putExtra("location", location);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
		
	}
}
