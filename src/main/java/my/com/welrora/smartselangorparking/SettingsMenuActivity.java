/*
 * Shows a settings menu whose buttons each open another screen, passing on the session values
 * (phone number, language, secret, title, message, test URL, location) that onCreate reads from
 * the launching Intent's extras. Texts follow the language code: 0 gives English, 2 gives Chinese,
 * and any other value gives Malay. loadPreferences must run before the update button is labelled,
 * because that label compares the stored version with the server version. The language and word
 * guide toggles write to the "FlexiKey" preferences, and the language toggles then restart at
 * SplashActivity; the navigation paths use FLAG_ACTIVITY_CLEAR_TOP and, except updateApp, finish
 * this activity.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

public class SettingsMenuActivity extends Activity {
	/**
	 * Language code taken from the launching Intent; 0, 2 and any other value select English,
	 * Chinese and Malay texts.
	 */
	public int language;
	InputStream inputStream = null;
	String phoneNumber;
	String secret;
	public String title;
	String message;
	String testUrl;
	/**
	 * onBackPressed searches this for "PARKING" to choose which main screen to return to.
	 */
	public String location;
	String spareText = null;
	String spareText2 = null;
	int spareCount = 0;

	public String version;
	public String serverVersion;
	public String appLink;
	/**
	 * Word guide flag, 1 when nothing is stored; changeWordGuide flips it between 0 and 1.
	 */
	public int wordGuide;

	public TextView titleText;

	public Button updateButton;
	public Button changePasswordButton;
	public Button changeMailButton;
	public Button changeLangButton;
	public Button changeLang2Button;
	public Button transferNumButton;
	public Button changeNameButton;
	public Button changeDobButton;
	public Button wordGuideButton;
	public Button cancelButton;
	public Button changeIcButton;

	final int maxAttempts = 3;

	/**
	 * Reads the word guide flag, the installed and server version strings and the app link from
	 * "FlexiKey". Both versions default to "0", so with nothing stored the comparison in onCreate
	 * finds them equal and offers rating. Any exception is swallowed and leaves the fields unset.
	 */
	public void loadPreferences() {
		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey",
					MODE_PRIVATE);

			wordGuide = settings.getInt("wordGuide", 1);
			version = settings.getString("version", "0");
			serverVersion = settings.getString("server_version", "0");
			appLink = settings.getString("appLink",
					"https://www.app-vendor.example");
		} catch (Exception e) {
		}
	}

	/**
	 * Stores language under "lang" together with the current wordGuide; the phoneNumber parameter
	 * is not written. commit() writes synchronously, so the values are stored before the callers
	 * start another activity and finish.
	 */
	public void savePreferences(String phoneNumber, int language) {

		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("lang", language);
			editor.putInt("wordGuide", wordGuide);
			editor.commit();
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Opens the about screen with the session extras plus from_where "settings", then finishes so
	 * this menu does not remain underneath.
	 */
	public void aboutClicked(View view) {
		Intent go = new Intent(getApplicationContext(), AboutActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		go.putExtra("from_where", "settings");
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	public void cancelClicked(View view) {
		onBackPressed();
	}

	public void changeDob(View view) {
		Intent go = new Intent(getApplicationContext(),
				SettingsDOBActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	/**
	 * Same hand-off as the other change screens, except that the title extra is sent as an empty
	 * string instead of the current title.
	 */
	public void changeIC(View view) {
		Intent go = new Intent(getApplicationContext(),
				SettingsICActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", "");
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	/**
	 * Switches between Malay and English: 0 or 2 becomes 1, and any other value becomes 0. For
	 * example, from Chinese (2) the result is Malay (1). The SplashActivity Intent carries no
	 * extras, so the new value travels only through the saved "lang" preference.
	 */
	public void changeLanguage(View view) {
		if (language == 0 || language == 2) {
			language = 1;
		} else {
			language = 0;
		}
		savePreferences(phoneNumber, language);
		Intent go = new Intent(getApplicationContext(), SplashActivity.class);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	/**
	 * Any value other than 2 becomes 2 (Chinese), and only 2 becomes 0 (English). For example,
	 * Malay (1) becomes 2 and Chinese (2) becomes 0. As in changeLanguage, the choice reaches
	 * SplashActivity only through the saved preference.
	 */
	public void changeLanguage2(View view) {
		if (language == 0 || language != 2) {
			language = 2;
		} else {
			language = 0;
		}
		savePreferences(phoneNumber, language);
		Intent go = new Intent(getApplicationContext(), SplashActivity.class);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	public void changeMail(View view) {
		Intent go = new Intent(getApplicationContext(),
				SettingsEmailActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	public void changeName(View view) {
		Intent go = new Intent(getApplicationContext(),
				SettingsNameActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	public void changePassword(View view) {
		Intent go = new Intent(getApplicationContext(),
				SettingsPasswordActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	/**
	 * Flips wordGuide (0 becomes 1; any nonzero value becomes 0), saves it, then relabels the
	 * button in the current language. The screen stays open.
	 */
	public void changeWordGuide(View view) {
		String words;
		if (wordGuide == 0) {
			wordGuide = 1;
		} else {
			wordGuide = 0;
		}
		// savePreferences also rewrites "lang" with the unchanged language, because it always
		// stores both values together.
		savePreferences(phoneNumber, language);
		if (language == 0) {
			if (wordGuide == 1) {
				words = "Enable icon word guide";
			} else {
				words = "Disable icon word guide";
			}
		} else if (language == 2) {
			if (wordGuide == 1) {
				words = "显示图标字";
			} else {
				words = "隐藏图标字";
			}
		} else {
			if (wordGuide == 1) {
				words = "Tunjuk perkataan ikon";
			} else {
				words = "Jangan tunjuk perkataan ikon";
			}
		}
		wordGuideButton.setText(words);
	}

	/**
	 * Returns to MainGatedActivity when location contains "PARKING" in any letter case, otherwise
	 * to MainActivity. message_pop is sent empty and the other session extras are passed through.
	 */
	@Override
	public void onBackPressed() {
		Intent go;
		if (location.toUpperCase().contains("PARKING")) {
			go = new Intent(getApplicationContext(), MainGatedActivity.class);
		} else {
			go = new Intent(getApplicationContext(), MainActivity.class);
		}
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("message_pop", "");
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);
		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(go);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_menu);
		// Without extras every session field stays null or 0, so language 0 shows English.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			phoneNumber = extras.getString("phone_number");
			language = extras.getInt("language");
			secret = extras.getString("secret");
			title = extras.getString("title");
			message = extras.getString("message");
			testUrl = extras.getString("testurl");
			location = extras.getString("location");
		}
		cancelButton = (Button) findViewById(R.id.CancelButtonSetting);
		changePasswordButton = (Button) findViewById(R.id.ChangePass);
		changeMailButton = (Button) findViewById(R.id.ChangeMail);
		changeLangButton = (Button) findViewById(R.id.ChangeLang);
		changeLang2Button = (Button) findViewById(R.id.ChangeLang2);
		transferNumButton = (Button) findViewById(R.id.TransferNum);
		changeNameButton = (Button) findViewById(R.id.ChangeName);
		changeDobButton = (Button) findViewById(R.id.changeDob);
		wordGuideButton = (Button) findViewById(R.id.WordGuide);
		changeIcButton = (Button) findViewById(R.id.ChangeIC);
		titleText = (TextView) findViewById(R.id.titleText);
		updateButton = (Button) findViewById(R.id.updateButton);

		loadPreferences();

		// Versions are compared as decimal numbers. With stored "1.5" and server "1.6", 1.6 > 1.5,
		// so the button offers "Update version 1.6"; when the two are equal or the server is
		// lower, it offers rating. Both labels lead to updateApp.
		if (Double.parseDouble(serverVersion) <= Double
				.parseDouble(version)) {
			if (language == 0) {
				updateButton.setText("Rate SSP");
			} else if (language == 2) {
				updateButton.setText("SSP 评级");
			} else {
				updateButton.setText("Beri penilaian SSP");
			}
		} else {
			if (language == 0) {
				updateButton.setText("Update version " + serverVersion);
			} else if (language == 2) {
				updateButton.setText("更新版本 " + serverVersion);
			} else {
				updateButton.setText("Muat turun versi " + serverVersion);
			}
		}

		// In each language the two language buttons name the two other languages, matching where
		// changeLanguage and changeLanguage2 go. For example, in English (0) "Bahasa Malaysia"
		// leads to 1 and "中文" leads to 2.
		if (language == 0) {
			cancelButton.setText("Back");
			changePasswordButton.setText("Password");
			changeMailButton.setText("Email address");
			changeLangButton.setText("Bahasa Malaysia");
			changeLang2Button.setText("中文");
			transferNumButton.setText("SMS phone number");
			changeNameButton.setText("Name");
			changeDobButton.setText("Date of birth");
			titleText.setText("Settings Menu");
			changeIcButton.setText("IC Number");
			wordGuideButton.setText("SSP Information");
		} else if (language == 2) {
			cancelButton.setText("返回");
			changePasswordButton.setText("更改密码");
			changeMailButton.setText("更改电子邮件");
			changeLangButton.setText("Bahasa Malaysia");
			changeLang2Button.setText("English");
			transferNumButton.setText("更改电话号码");
			changeNameButton.setText("更换名字");
			changeDobButton.setText("更改出生日期");
			titleText.setText("设置");
			changeIcButton.setText("更改身份证号码");
			wordGuideButton.setText("SSP 信息");
		} else {
			cancelButton.setText("Kembali");
			changePasswordButton.setText("Kata laluan");
			changeMailButton.setText("Alamat emel");
			changeLangButton.setText("English");
			changeLang2Button.setText("中文");
			transferNumButton.setText("Nombor telefon SMS");
			changeNameButton.setText("Nama anda");
			changeDobButton.setText("Tarikh lahir");
			titleText.setText("Menu Tetapan");
			changeIcButton.setText("Nombor KP");
			wordGuideButton.setText("Informasi SSP");
		}
	}
	
	/**
	 * Opens the phone number change screen with the session extras and closes this menu.
	 */
	public void transferNum(View view) {
		Intent go = new Intent(getApplicationContext(),
				SettingsPhoneActivity.class);
		go.putExtra("phone_number", phoneNumber);
		go.putExtra("language", language);
		go.putExtra("secret", secret);
		go.putExtra("title", title);
		go.putExtra("message", message);
		go.putExtra("testurl", testUrl);
		go.putExtra("location", location);

		// Clear the activities above the target
		go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Starting Activity
		startActivity(go);
		finish();
	}
	
	/**
	 * Opens appLink with ACTION_VIEW and lets the system choose the handler. This activity is not
	 * finished, so the menu stays on the stack.
	 */
	public void updateApp(View view) {
		Uri uri = Uri.parse(appLink);

		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
