/*
 * Terms screen that returns a yes-or-no answer to the activity that started it. Agreeing sets
 * RESULT_OK; disagreeing shows a toast and sets RESULT_CANCELED, and both finish. Labels follow
 * the stored language code (0 English, 2 Chinese, anything else Malay), while the terms themselves
 * load from a fixed page in the WebView. Unlike AgreementLoginActivity, it stores nothing.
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

public class AgreementActivity extends Activity {

	public int language = 0, state = 0;
	public Button okButton, cancelButton;
	public TextView infoText;
	public WebView termsView;

	public void loadLanguage() {

		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey", MODE_PRIVATE);
			// A missing key gives 3, which lands in the Malay branch; a failure to read gives 0,
			// English.
			language = settings.getInt("lang", 3);

		} catch (Exception e) {
			language = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		loadLanguage();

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
				Intent intent = new Intent();
				// The result carries no extras; the caller learns only the result code. Back
				// without a choice leaves Activity's default RESULT_CANCELED.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same mapping as the labels, so the toast matches the screen's language.
				if(language == 0){

					Toast.makeText(getApplicationContext(), getApplicationContext().getText(R.string.disagree_term), Toast.LENGTH_LONG).show();

				}else if(language == 2){

					Toast.makeText(getApplicationContext(), getApplicationContext().getText(R.string.disagree_term_cn), Toast.LENGTH_LONG).show();

				}else{

					Toast.makeText(getApplicationContext(), getApplicationContext().getText(R.string.disagree_term_bm), Toast.LENGTH_LONG).show();

				}
				
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

	}

}
