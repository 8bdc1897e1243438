/*
 * Lets the user change their registered name. onCreate reads the session extras and the stored
 * name; submitName checks the input and the network, shows a spinner and starts NameUpdateTask.
 * The task POSTs form fields to testUrl on a background thread and parses the JSON in the reply
 * into responsePhoneNumber and responseMessage. onPostExecute then reads those outer-class fields
 * on the UI thread. On success it saves the name to the "FlexiKey" preferences and returns to
 * SettingsMenuActivity; otherwise it shows the server message or a network error in infoText.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SettingsNameActivity extends Activity {
	public Button cancelButton;
	public Button submitButton;
	public TextView infoText;
	public TextView infoText2;
	public TextView nameLabel;
	public TextView titleText;
	public EditText nameEdit;
	public int language;
	public int spareCounter = 0;
	public InputStream inputStream = null;
	public String phoneNumber;
	public String secret;
	public int serverType = 0;
	public String title;
	public String message;
	public String testUrl;
	public String location;
	/**
	 * Current name shown in infoText2; read from the "name" preference, and empty when nothing is
	 * stored.
	 */
	public String userName;
	public final Context context = this;

	public boolean networkConnected;
	/**
	 * Created in onCreate before any submit can happen; submitName shows it, and onPostExecute
	 * dismisses it on both outcomes.
	 */
	private ProgressDialog progressDialog;
	
	// Response from the server
	public String responsePhoneNumber;
	public String responseMessage;

	public void loadPreferences() {
		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey",
					MODE_PRIVATE);
			serverType = settings.getInt("server", 0);
			userName = settings.getString("name", "");
		} catch (Exception e) {
		}
	}

	/**
	 * Saves the given name, the one sent to the server, under the "name" key that
	 * loadPreferences reads.
	 */
	public void saveName(String name) {
		try {
			SharedPreferences settings = getSharedPreferences("FlexiKey",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("name", name);
			editor.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Needs a connected network and a name of more than 3 characters, counted without trimming:
	 * "Bob" is refused, while "Bob " (trailing space, 4 characters) passes. The submit button is
	 * disabled after the task starts, so neither a second press nor Enter can start another task;
	 * onPostExecute enables it again.
	 */
	private void submitName() {
		networkConnected = isNetworkAvailable();
		if (networkConnected) {
			if (nameEdit.getText().toString().length() > 3) {
				// Show progress dialog.
				runOnUiThread(new Runnable() {
					public void run() {
						if(language==0){
							progressDialog.setMessage("Updating name...");
						}else if(language==2){
							progressDialog.setMessage("更新名称...");
						}else{
							progressDialog.setMessage("Sedang kemaskini name...");
						}
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setIndeterminate(true);
						progressDialog.show();
					}
				});

				// Sending data through a separate thread.
				new NameUpdateTask(SettingsNameActivity.this, phoneNumber,
						nameEdit.getText().toString()).execute("");
				submitButton.setEnabled(false);
			} else {
				if (language == 0) {
					infoText.setText("Please enter a valid name.");
				} else if(language == 2){
					infoText.setText("请输入正确的名称.");
				} else {
					infoText.setText("Sila masukkan nama yang sah.");
				}
			}
		} else {
			if (language == 0) {
				infoText.setText("Network not available. Unable to modify information.");
			} else if (language == 2) {
				infoText.setText("网络错误. 无法注册.");
			} else {
				infoText.setText("Rangkaian tidak bersambung. Tidak dapat mengubah maklumat.");
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent go = new Intent(getApplicationContext(),
				SettingsMenuActivity.class);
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
	 * True only when an active network exists and reports connected. The server is not contacted
	 * here, so an unreachable server shows up later as the task's exception.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_name);
		progressDialog = new ProgressDialog(this);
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
		// Must come before the labels, because infoText2 appends userName.
		loadPreferences();
		cancelButton = (Button) findViewById(R.id.CancelButton);
		submitButton = (Button) findViewById(R.id.SubmitButton);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		infoText = (TextView) findViewById(R.id.infoText);
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		infoText2 = (TextView) findViewById(R.id.infoText2);
		titleText = (TextView) findViewById(R.id.titleText);
		if (language == 0) {
			titleText.setText("Change Name");
			infoText.setText("Please key in your name to modify.");
			nameLabel.setText("Name:");
			cancelButton.setText("Cancel");
			submitButton.setText("Submit");
			infoText2
					.setText("To change name: Enter the new name, then submit.\nCurrent name is "
							+ userName);
		} else if (language == 2) {
			titleText.setText("更换名字");
			infoText.setText("请输入您的姓名进行修改.");
			nameLabel.setText("名称:");
			cancelButton.setText("取消");
			submitButton.setText("提交");
			infoText2
					.setText("更换名字: 输入新名称，然后提交.\n现在的名字是 "
							+ userName);
		} else {
			titleText.setText("Kemaskini Nama");
			infoText.setText("Sila masukkan nama untuk kemaskini.");
			nameLabel.setText("Nama:");
			cancelButton.setText("Batal");
			submitButton.setText("Hantar");
			infoText2
					.setText("Untuk kemaskini nama: Masukkan nama baru, kemudian tekan hantar.\nNama yang telah didaftar dalam sistem ialah "
							+ userName);
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitName();
			}
		});
		// Handles Enter and D-pad centre on key-down only, returning true so the key does not
		// reach the EditText; other keys return false and behave normally.
		nameEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						// Like the button, Enter waits while an update is in flight.
						if (submitButton.isEnabled()) submitName();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

	}

	/**
	 * Keeps its own copies of the phone number and name taken at start. Language, secret, location
	 * and testUrl are read from the activity fields when the request runs.
	 */
	public class NameUpdateTask extends AsyncTask<String, Void, Boolean> {

		Context context = null;
		String phoneNumber = "";
		String name = "";
		Exception exception = null;

		NameUpdateTask(Context context, String phoneNumber, String name) {
			this.context = context;
			this.phoneNumber = phoneNumber;
			this.name = name;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				URL url = new URL(testUrl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				// getEncodedQuery percent-escapes each value, so spaces or non-ASCII characters in
				// a name are sent as a form-encoded UTF-8 body.
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("id", phoneNumber)
						.appendQueryParameter("name", name)
						.appendQueryParameter("lang", String.valueOf(language))
						.appendQueryParameter("oldpass", secret)
						.appendQueryParameter("setting", "4")
						.appendQueryParameter("test", "6")
						.appendQueryParameter("app_web", "AndroidSSP")
						.appendQueryParameter("location", location);
				String query = builder.build().getEncodedQuery();

				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();

				conn.connect();
				int response_code = conn.getResponseCode();
				String response = "";
				// For any status other than 200 the response stays empty, so the substring below
				// throws (indexOf gives -1) and the error path is taken.
				if (response_code == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					String inputLine;
					while ((inputLine = in.readLine()) != null) {
						response += inputLine;
					}
					in.close();

				} else {
					response = "";
				}
				conn.disconnect();
				// Keeps the text from the first "{" to the last "}", dropping anything the server
				// adds around the JSON; for example, "ok{\"msg\":\"x\"}" becomes {"msg":"x"}. A
				// missing "phone_number" or "msg" key makes getString throw.
				String cleanData = response.substring(
						response.indexOf("{"), response.lastIndexOf("}") + 1);
				JSONObject theData = new JSONObject(cleanData);
				responsePhoneNumber = theData.getString("phone_number");
				responseMessage = theData.getString("msg");
			} catch (Exception ex) {
				exception = ex;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			submitButton.setEnabled(true);
			if (exception != null) {
				if (language == 0) {
					infoText.setText("Network error. Please check your internet connectivity.");
				}else if(language == 2){
					infoText.setText("网络错误. 无法注册.");
				} else {
					infoText.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
				}
				progressDialog.dismiss();
			} else {
				progressDialog.dismiss();
				// A phone_number shorter than 8 characters means the server refused: its msg is
				// shown and the user stays on this screen. Otherwise the name is saved, the
				// message is toasted, and the menu is reopened with an empty title.
				if (responsePhoneNumber.length() < 8) {
					infoText.setText(responseMessage);
				} else {
					saveName(name);
					Toast.makeText(getBaseContext(), responseMessage,
							Toast.LENGTH_SHORT).show();
					Intent go = new Intent(getApplicationContext(),
							SettingsMenuActivity.class);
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
			}
		}
	}
}
