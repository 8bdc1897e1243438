/*
 * Terms step of the login flow. onCreate takes the session and pbt fields from the launch extras
 * and labels the screen by the language extra: 0 is English, 2 is Chinese and anything else is
 * Malay. Agreeing records "agree" as "Yes" in the FlexiKey preferences and forwards every received
 * field to ChoosePBTActivity with auto_login "yes". Disagreeing or Back returns to
 * LoginPageActivity with auto_login "no". The language comes only from the extras, not from stored
 * settings.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AgreementLoginActivity extends Activity {

	public String phoneNumber, title, message, secret, testUrl2, testUrl3, autoLogin,
	pbtData, pbtDesc, pbtLoc, pbtPic, pbtMsg, pbtTitle, pbtGreetPic, pbtDomain;
	public int language = 0, state = 0;
	
	public Button okButton, cancelButton;
	public TextView infoText;
	public WebView termsView;
	
	/**
	 * commit writes synchronously, so the flag is stored before the next screen starts; any
	 * exception is swallowed and navigation still goes ahead.
	 */
	public void saveAgreement(){
	
		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("agree","Yes");

			editor.commit();
			
		} catch (Exception e) {

		}
	}
	
	/**
	 * Declining returns to the login screen with auto_login "no". All other received extras are
	 * dropped.
	 */
	@Override
    public void onBackPressed() {
		
		// The same language codes also pick the labels in onCreate.
		if(language == 0){
			
			Toast.makeText(getApplicationContext(), getApplicationContext().getText(R.string.disagree_term), Toast.LENGTH_LONG).show();

		}else if(language == 2){
			
			Toast.makeText(getApplicationContext(), getApplicationContext().getText(R.string.disagree_term_cn), Toast.LENGTH_LONG).show();
			
		}else{
			
			Toast.makeText(getApplicationContext(), getApplicationContext().getText(R.string.disagree_term_bm), Toast.LENGTH_LONG).show();
			
		}
		
		// Unlike the agree path, no CLEAR_TOP flag is set, so activities already on the stack
		// stay.
		Intent i = new Intent(getApplicationContext(), LoginPageActivity.class);
		i.putExtra("auto_login", "no");
		startActivity(i);
		finish();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		
		Bundle extras = getIntent().getExtras();
		
        // Without extras every field stays null and language stays 0, so the screen is English and
        // null values are forwarded on agreement.
        if (extras != null)
        {
        	phoneNumber = extras.getString("phone_number");
    		language = extras.getInt("language");
    		secret = extras.getString("secret");
    		title = extras.getString("title");
    		message = extras.getString("message");
    		testUrl2 = extras.getString("testurl2");
    		testUrl3 = extras.getString("testurl3");
    		
    		pbtData = extras.getString("pbt");
    		pbtDesc = extras.getString("pbtDesc");
    		pbtDomain = extras.getString("pbtDomain");
    		pbtLoc = extras.getString("pbtLoc");
    		pbtPic = extras.getString("pbtPic");
    		pbtMsg = extras.getString("pbtMsg");
    		pbtTitle = extras.getString("pbtTitle");
    		pbtGreetPic = extras.getString("pbtGreetPic");

    		// Kept only here; the agree path always sends "yes" whatever arrived.
    		autoLogin = extras.getString("auto_login");
        }
		
		infoText = (TextView) findViewById(R.id.infoText);
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		termsView = (WebView) findViewById(R.id.webView);
		
		if(language == 0){
			
			infoText.setText(R.string.terms);
			okButton.setText(R.string.agree);
			cancelButton.setText(R.string.disagree);

		}else if(language == 2){
			
			infoText.setText(R.string.terms_cn);
			okButton.setText(R.string.agree_cn);
			cancelButton.setText(R.string.disagree_cn);
			
		}else{
			
			infoText.setText(R.string.terms_bm);
			okButton.setText(R.string.agree_bm);
			cancelButton.setText(R.string.disagree_bm);
			
		}
		
		termsView.loadUrl("https://meterapp.example/terms.html");
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Saved before ChoosePBTActivity starts, so the stored agreement is in place when
				// the next screen runs.
				saveAgreement();
				
				Intent i;
				
				i = new Intent(getApplicationContext(), ChoosePBTActivity.class);

				i.putExtra("phone_number", phoneNumber);
				i.putExtra("language", language);
				i.putExtra("secret", secret);
				i.putExtra("message", message);
				i.putExtra("title", title);
				i.putExtra("testurl3", testUrl3);
				i.putExtra("testurl2", testUrl2);
				
				// Forwarded under the same keys they were read from, so ChoosePBTActivity receives
				// them unchanged.
				i.putExtra("pbt", pbtData);
				i.putExtra("pbtDesc", pbtDesc);
				i.putExtra("pbtDomain", pbtDomain);
				i.putExtra("pbtLoc", pbtLoc);
				i.putExtra("pbtPic", pbtPic);
				i.putExtra("pbtMsg", pbtMsg);
				i.putExtra("pbtTitle", pbtTitle);
				i.putExtra("pbtGreetPic", pbtGreetPic);
				i.putExtra("auto_login", "yes");

				// Clears any activities above ChoosePBTActivity if it is already in the task;
				// finish then removes this screen.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(i);
				finish();
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Disagreeing behaves exactly like Back: a toast, then the login screen with
				// auto_login "no".
				onBackPressed();
				
			}
		});
		
	}
}
