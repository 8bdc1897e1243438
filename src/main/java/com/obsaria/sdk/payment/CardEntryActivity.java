package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obsaria.library.res.R;
import com.obsaria.sdk.CardValidator;
import com.obsaria.sdk.GatewayResolver;
import com.obsaria.sdk.SdkLog;
import com.obsaria.sdk.SdkUtils;
import com.obsaria.sdk.TlsSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for card details.
 * When a tokenized transaction is detected, activity fetches the tokenized card info from server and displays the data in form.
 */
public class CardEntryActivity extends AppCompatActivity {

	private Bundle paymentParams;

	private EditText cardHolderField, cardNumberField, cvvField;
	private Button proceedButton;
	private Spinner monthSpinner, yearSpinner;
	private CheckBox ocpCheckBox;
	private ImageView visaImage, mastercardImage;

	private int currentMonth, currentYear;
	private List<String> yearList, monthList;

	private boolean isTokenized;
	private boolean isTokenizeRequired;
	private boolean isSecurePayUrl; // true when the production payment URL is used
	private boolean isCvvOptional;

	// Names of parameters sent in order to request token info.
	private static final String[] QUERY_KEYS = { "CustEmail", "CustPhone", "ServiceID", "Token",
			"TokenType" };

	// Hash sequence for hash value computation
	private static final String[] HASH_KEYS = { "ServiceID", "CustEmail", "CustPhone", "Token" };

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_card_entry);

		// Extract payment parameters from Intent
		paymentParams = getIntent().getExtras();

		// Check whether we deal with tokenized transaction
		isTokenized = paymentParams.getString(
				"TokenType").length() > 0 &&
				paymentParams.getString(
						"Token").length() > 0;

		// Asynchronously retrieve card info when tokenized transaction is
		// detected.
		// Card info is use to populate card details on card entry screen.
		if (isTokenized) {
			// fetchCardInfo only queues the request. Volley delivers the response on the main
			// thread after onCreate returns, so fillSavedCard runs after bindViews has set up the
			// views. The dialog cannot be cancelled, so input waits for the response.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("Loading");
			progressDialog.setMessage("Fetching card information...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			// Retrieve information of card specified by the token from the
			// payment gateway
			fetchCardInfo();
		}

		isTokenizeRequired = paymentParams.getBoolean(
				"TokenizeRequired");
		// Compared against the production payment URL after lowercasing; only when this is false
		// does the card number watcher accept the two test numbers.
		isSecurePayUrl = GatewayResolver.getInstance().resolveUrl(this, paymentParams).toLowerCase()
				.equalsIgnoreCase(
				GatewayResolver.PRODUCTION_URL);

		// Get reference to all editable and relevant views
		initCurrentDate();
		// Runs after initCurrentDate because populateYearSpinner builds its entries from
		// currentYear.
		bindViews();
		// Needs the views bound by bindViews, since every listener is attached to one of them.
		setListeners();

		isCvvOptional = paymentParams.getBoolean(
				"CVVOptional");
		if (isCvvOptional) {
			// Hiding the field also drops the CVV checks on submit and keeps CardCVV2 out of the
			// result.
			cvvField.setVisibility(View.GONE);
		}
	}

	/**
	 * As getRawOffset() returns offset from GMT taking into account daylight
	 * saving if applicable, check raw difference between GMT time and specified
	 * timezone. If different than value specified, messed with system date or
	 * timezone.
	 */
	private void initCurrentDate() {
		TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
		// GMT+8 must have a raw offset of 8 h = 8 * 3600 * 1000 = 28800000 ms. Any other value
		// ends the whole process, not just this screen.
		if (timeZone.getRawOffset() != 28800000) {
			System.exit(0);
		}

		// The calendar uses a zero offset, so the year and month below are read in UTC, not in
		// GMT+8.
		SimpleTimeZone pdt = new SimpleTimeZone(0, timeZone.getID());
		Calendar calendar = new GregorianCalendar(pdt);
		currentYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based, so January becomes 1, matching the "01".."12" spinner
		// entries.
		currentMonth = calendar.get(Calendar.MONTH) + 1;
	}

	private void bindViews() {
		visaImage = (ImageView) findViewById(R.id.visaImageView);
		mastercardImage = (ImageView) findViewById(R.id.mastercardImageView);
		// "0" matches no brand, so both logos start in their inactive form. A non-null brand never
		// touches cardNumberField, which is still unbound here.
		updateCardBrand("0");

		cardHolderField = (EditText) findViewById(R.id.cardHolderNameEditText);
		cardHolderField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });

		cardNumberField = (EditText) findViewById(R.id.cardNumberEditText);
		// 22 characters allows the 19 of a formatted 16-digit number (16 digits + 3 dashes) plus a
		// few more.
		cardNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(22) });

		cvvField = (EditText) findViewById(R.id.cardCVVEditText);
		cvvField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

		monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
		populateMonthSpinner();

		yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
		populateYearSpinner();

		ocpCheckBox = (CheckBox) findViewById(R.id.checkBox);
		ocpCheckBox.setChecked(true); // Set default state to be checked

		proceedButton = (Button) findViewById(R.id.proceedButton);
	}

	private void setListeners() {
		cardNumberField.addTextChangedListener(new CardNumberWatcher());

		monthSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (isExpired()) {
					TextView monthSelectedTextView = (TextView) monthSpinner.getSelectedView();
					monthSelectedTextView.setError("");
					monthSelectedTextView.setTextColor(Color.RED);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});

		yearSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (isExpired()) {
					TextView yearSelectedTextView = (TextView) yearSpinner.getSelectedView();
					yearSelectedTextView.setError("");
					yearSelectedTextView.setTextColor(Color.RED);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) { }
		});

		ocpCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If tokenization is required, checkbox is forced to be
				// checked, and untag state is disallowed.
				if (isTokenizeRequired) {
					// The button follows the checkbox only when tokenization is required.
					// Otherwise unchecking it just leaves CustOCP and PMEntry unset on submit.
					proceedButton.setEnabled(isChecked);
				}
			}
		});

		proceedButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Boolean isValid = true;

				String cardHolderName = cardHolderField.getText().toString();
				String cardNumber = cardNumberField.getText().toString();
				String cardCVV = cvvField.getText().toString();
				String expMonth, expYear;



				if (cardHolderName.isEmpty()) {
					cardHolderField.setError(CardEntryActivity.this.getResources().getString(
							R.string.eghl_cardholder_error));
					isValid = false;
				}

				// Tokenized cards skip this check because the number field holds the masked
				// number. An untokenized number is rejected when the field shows an error (the
				// Luhn check), or when it is empty or under 19 formatted characters.
				if (!isTokenized
						&& (cardNumberField.getError() != null || cardNumber.isEmpty() || cardNumber
								.length() < 19)) {
					cardNumberField.setError(CardEntryActivity.this.getResources().getString(
							R.string.eghl_card_no_error));
					isValid = false;
				}

				// Position 0 of both spinners is the "MM"/"YY" placeholder, so it counts as no
				// selection.
				if (monthSpinner.getSelectedItemPosition() == 0) {
					TextView monthSelectedTextView = (TextView) monthSpinner.getSelectedView();
					monthSelectedTextView.setError("");
					monthSelectedTextView.setTextColor(Color.RED);
					isValid = false;
				}

				if (yearSpinner.getSelectedItemPosition() == 0) {
					TextView yearSelectedTextView = (TextView) yearSpinner.getSelectedView();
					yearSelectedTextView.setError("");
					yearSelectedTextView.setTextColor(Color.RED);
					isValid = false;
				}

				if (!isCvvOptional && (cardCVV.isEmpty() || cardCVV.length() < 3)) {
					cvvField.setError(CardEntryActivity.this.getResources().getString(
							R.string.eghl_card_cvv_error));
					isValid = false;
				}
				// Every check above runs before this line, so all invalid fields are marked at
				// once. An expired selection blocks submission without setting isValid.
				if (!isExpired() && isValid) {
					expYear = ((TextView) yearSpinner.getSelectedView()).getText().toString();
					expMonth = ((TextView) monthSpinner.getSelectedView()).getText().toString();

					// The spinners give "YYYY" and "MM", so year 2030 and month 07 give "203007".
					// fillSavedCard reads CardExp in this same 6-character order.
					String cexp = expYear + expMonth;
					// Removes the display dashes, so 19 formatted characters become 16 digits.
					String ccno = cardNumber.replaceAll("-", "");


					if (isTokenized) {
						paymentParams.putString(
								"TokenType", paymentParams.getString(
										"TokenType"));
						paymentParams.putString(
								"Token", paymentParams.getString(
										"Token"));
						paymentParams.putString(
								"CardNo", "");
					} else {
						paymentParams.putString(
								"CardNo", ccno);
					}

					paymentParams.putString("CardHolder", cardHolderName);
					paymentParams.putString("CardExp", cexp);

					if (!isCvvOptional) {
						paymentParams.putString("CardCVV2", cardCVV);
					}

					// OCP - Setting it only if Checkbox is checked
					if (ocpCheckBox.isChecked()) {
						paymentParams.putString("CustOCP", "ON");
						paymentParams.putString("PMEntry", "1");
					}

					// The filled bundle goes back to the caller under RESULT_CANCELED. The exit
					// dialog uses -999 instead.
					returnResult(paymentParams, CardEntryActivity.this);
				}
			}
		});
	}

	/**
	 * Prevents using of past month for current year
	 * 
	 * @return true if the selected month of the current year is not after the current month
	 */
	private boolean isExpired() {

		// Check only when month and year are both selected
		if (monthSpinner.getSelectedItemPosition() > 0 && yearSpinner.getSelectedItemPosition() > 0) {

			int selectedMonth = Integer.parseInt(monthSpinner.getSelectedItem().toString());
			int selectedYear = Integer.parseInt(yearSpinner.getSelectedItem().toString());
			// The current month itself counts as expired. With the current month at 5, choosing 05
			// of the current year is rejected, and later years are never rejected.
			if (currentYear == selectedYear && currentMonth >= selectedMonth) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 1. Provides month info up to December.
	 * 2. Loads month info to view via Spinner adapter.
	 */
	private void populateMonthSpinner() {
		monthList = new ArrayList<String>();
		monthList.add(getString(R.string.eghl_card_exp_date_mm));
		for (int month = 1; month < 13; month++) {
			// Attach prefixing 0 to single digit month
			monthList.add(String.format("%02d", month));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, monthList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(dataAdapter);
	}

	/**
	 * 1. Provides year info for 16 years starting from the current year.
	 * 2. Loads year info to view via Spinner adapter.
	 */
	private void populateYearSpinner() {
		yearList = new ArrayList<String>();
		yearList.add(getString(R.string.eghl_card_exp_date_yy));

		// 16 entries run from the current year to the current year + 15. A saved expiry outside
		// that range is not in the list.
		for (int i = 0; i < 16; i++) {
			yearList.add(String.valueOf(currentYear + i));
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, yearList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(dataAdapter);
	}

	/**
	 * Custom TextWatcher that is attached to card number EditText views to
	 * perform following tasks:
	 * 
	 * 1. Shows the card brand logo according to the first digit.
	 * 2. Formats the card number as xxxx-xxxx-xxxx-xxxx.
	 * 3. Validates the card number once it reaches 19 characters.
	 * 
	 * 
	 */
	public class CardNumberWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
			String brand;

			// Determine card brand from input, for display purpose
			switch (s.length()) {
			case 0:
				brand = "0";
				break;
			case 1:
				brand = s.toString();
				break;
			default:
				brand = String.valueOf(s.charAt(0));
				break;
			}
			updateCardBrand(brand);

			// Card number display format: xxxx-xxxx-xxxx-xxxx
			int pos = 0;
			// Keeps a dash only at index 4, 9 or 14 ((pos + 1) % 5 == 0) and never as the last
			// character, so a trailing dash is removed as the user deletes.
			while (pos < s.length()) {
				if ('-' == s.charAt(pos)) {
					// if current character is '-'
					if ((pos + 1) % 5 == 0 && (pos + 1) != s.length()) {
						// and it is at correct position, skip to next position.
						// we maintain the format.
						pos++;
					} else {
						// otherwise, we use it, replace the '-' with blank.
						s.delete(pos, pos + 1);
					}
				} else {
					pos++;
				}
			}
			pos = 4;
			// Checks indexes 4, 9, 14, ... and puts a dash before a digit while there are at most
			// 3 groups, e.g. "12345" becomes "1234-5". Editing s calls afterTextChanged again. A
			// second pass over formatted text changes nothing, which ends the recursion.
			while (pos < s.length()) {
				final char c = s.charAt(pos);
				if (Character.isDigit(c)) {
					// when it is a occurrence for '-', we add the '-'.
					if (TextUtils.split(s.toString(), String.valueOf('-')).length <= 3) {
						s.insert(pos, "-");
					}
				}

				// move on, either you are original, or you are being appended.
				pos += 5;
			}

			// Validate the complete card number
			if (!isTokenized && s.length() >= 19) {
				String originalText = s.toString().replaceAll(String.valueOf('-'),"");
				// Test card numbers are accepted outside production
				if (!isSecurePayUrl && (originalText.equals("5555444433332222") || originalText.equals("4444333322221414"))) {
					return;
				}
				if (!CardValidator.isValid(originalText)) {
					cardNumberField.setError(CardEntryActivity.this.getResources().getString(
							R.string.eghl_card_no_error));
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		public void onTextChanged(CharSequence s, int start, int before, int count) { }

	}

	/**
	 * Display visa or Mastercard logo indicating card type accepted
	 * 
	 * @param brand
	 */
	private void updateCardBrand(String brand) {
		if (brand == null) {
			try {
				cardNumberField.setError("Invalid Card");
			} catch (RuntimeException e) {
				// Ignored
			}
		} else {
			// Determine brand logo to display based on card number
			boolean isVisa = false, isMastercard = false;
			// Only the first character counts: "4" is Visa, "2" or "5" is Mastercard. An empty
			// brand would throw here, which is why the watcher passes "0" for empty input.
			switch (brand.substring(0, 1)) {
			case "4": // Visa
				isVisa = true;
				break;
			case "2":
			case "5": // Mastercard
				isMastercard = true;
				break;
			}

			visaImage.setImageResource(isVisa ? R.drawable.visa : R.drawable.visa_in);
			mastercardImage.setImageResource(isMastercard ? R.drawable.mastercard
					: R.drawable.mastercard_in);
		}
	}

	/**
	 * Compute the hash value from the payment parameters and the timestamp.
	 * @param timestamp
	 * @return encoded hash value
	 */
	private String computeHash(String timestamp) {
		// Compute Hash
		StringBuilder concatenatedParams = new StringBuilder();
		// The gateway checks this exact order: Password, ServiceID, CustEmail, CustPhone, Token,
		// then the timestamp. A missing key appends the text "null".
		concatenatedParams.append(paymentParams.getString("Password"));

		// Append request parameters according to HASH_KEYS order
		for (String key : HASH_KEYS) {
			concatenatedParams.append(paymentParams.getString(key));
		}
		concatenatedParams.append(timestamp);

		return SdkUtils.hash(concatenatedParams.toString());
	}

	/**
	 * Build the payment url for card query
	 * @param gatewayURL
	 * @return url for the card query
	 */
	private String buildPaymentUrl(String gatewayURL) {
		// Hash value generation
		String timestamp = Long.valueOf(System.currentTimeMillis() / 1000).toString();
		// The same seconds value is hashed and sent as DateTime, so both must come from this one
		// timestamp.
		String encodedHashValue = computeHash(timestamp);

		// Build request url with encoded parameters
		Builder builder = Uri.parse(gatewayURL).buildUpon();
		for (String key : QUERY_KEYS) {
			builder.appendQueryParameter(key, paymentParams.getString(key));
		}
		builder
				.appendQueryParameter("TransactionType", "SOPCard")
				.appendQueryParameter("DateTime", timestamp)
				.appendQueryParameter("sdk", getApplicationContext().getString(R.string.version_code))
				.appendQueryParameter("HashValue", encodedHashValue);

		return builder.build().toString();
	}

	/**
	 * Fire a query to the payment gateway to retrieve user credit card info.
	 */
	private void fetchCardInfo() {
		RequestQueue queue;
		// KITKAT is API 19, so only Android 4.4 and older get the TLS 1.2 stack.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			// Android 4.4 and older: use a stack with TLS 1.2 enabled.
			HttpStack stack = createHttpStack();
			queue = Volley.newRequestQueue(getApplicationContext(), stack);
		} else {
			// Newer versions use the default stack.
			queue = Volley.newRequestQueue(getApplicationContext());
		}

		String apiUrl = buildPaymentUrl(GatewayResolver.getInstance().resolveUrl(this, paymentParams));

		// Request card info from the payment gateway
		StringRequest getCardRequest = new StringRequest(Request.Method.GET, apiUrl,
				new Listener<String>() {
					public void onResponse(String result) {
						try {
							JSONObject results = new JSONObject(result);

							// Error status of the token query
							String errorStatus = results.getString("ErrStatus");

							// "0" means the token resolved. Any other status clears Token and
							// TokenType, so submit treats the card as newly entered.
							if (errorStatus.equals("0")) {
								String cardNoMask = results.getString("CardNoMask");
								String cardExp = results.getString("CardExp");
								String cardHolder = results.getString("CardHolder");
								String cardType = results.getString("CardType");
			
								paymentParams.putString(
										"CardNo", cardNoMask);
								paymentParams.putString(
										"CardExp", cardExp);
								paymentParams.putString(
										"CardHolder", cardHolder);
								// Maps the gateway type to the first-digit brand code that
								// updateCardBrand reads: "4" shows Visa and "2" shows Mastercard.
								if (cardType.equals("V")) {
									paymentParams.putString(
										"CardType",
										"4");
								} else if (cardType.equals("M")) {
									paymentParams.putString(
										"CardType",
										"2");
								}
								fillSavedCard();
							} else {
								// Token retrieval not successful
								isTokenized = false;
								paymentParams.putString(
										"Token", "");
								paymentParams.putString(
										"TokenType", "");
							}

							progressDialog.dismiss();
						} catch (JSONException e) {
							// An answer without the expected fields counts as a failed token query.
							Log.d(CardEntryActivity.class.getSimpleName(), e.toString());
							isTokenized = false;
							paymentParams.putString(
									"Token", "");
							paymentParams.putString(
									"TokenType", "");
							progressDialog.dismiss();
						}
					}
				}, new ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						isTokenized = false;
						paymentParams.putString(
								"Token", "");
						paymentParams.putString(
								"TokenType", "");
						progressDialog.dismiss();
						Log.e(CardEntryActivity.class.getSimpleName(), buildErrorMessage(error));
					}
				});

		// Fire off the request
		queue.add(getCardRequest);
	}

	/**
	 * When available, populate the card info to the pre-defined views.
	 */
	private void fillSavedCard() {
		cardHolderField.setText(paymentParams.getString("CardHolder"));
		cardHolderField.setEnabled(false);

		String cardNo = paymentParams.getString("CardNo");
		if (cardNo.length() > 0) {
			// The masked number must have at least 12 characters. Everything from index 12 on
			// becomes the last group.
			String formattedCardNo = String.format("%s-%s-%s-%s", cardNo.substring(0, 4),
					cardNo.substring(4, 8),
					cardNo.substring(8, 12),
					cardNo.substring(12));

			cardNumberField.setText(formattedCardNo);
			updateCardBrand(paymentParams.getString("CardType"));
		}
		cardNumberField.setEnabled(false);

		// Populate month and year field
		String expiryDate = paymentParams.getString("CardExp");
		// CardExp is YYYYMM: year from characters 0–3, month from characters 4–5.
		if (expiryDate.length() == 6) {
			monthSpinner.setSelection(monthList.indexOf(expiryDate.substring(4)));
			yearSpinner.setSelection(yearList.indexOf(expiryDate.substring(0, 4)));
		}

		// Saved-card fields are locked. Only the expiry spinners and the CVV stay editable.
		ocpCheckBox.setVisibility(View.GONE);
		cardHolderField.clearFocus();
		cardNumberField.clearFocus();
		ocpCheckBox.clearFocus();
		cardHolderField.setFocusable(false);
		cardNumberField.setFocusable(false);
		ocpCheckBox.setFocusable(false);
	}

	/**
	 * Builds an http stack that supports TLS 1.2, used on older Android versions.
	 * @return the http stack, a plain HurlStack if TLS 1.2 setup fails
	 */
	private HttpStack createHttpStack() {
		HttpStack stack = null;
		try {
			// use TlsSocketFactory to support TLS 1.2
			stack = new HurlStack(null, new TlsSocketFactory());
		} catch (KeyManagementException e) {
			e.printStackTrace();
			// if this error happen, we must using this filed to generic type of
			// stack, in otherwise, it will be null pointer exception.
			stack = new HurlStack();
			SdkLog.log("CardEntryActivity", "Could not create new stack for TLS v1.2");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// if this error happen, we must using this filed to generic type of
			// stack, in otherwise, it will be null pointer exception.
			stack = new HurlStack();
			SdkLog.log("CardEntryActivity", "Could not create new stack for TLS v1.2");
		}
		return stack;
	}

	/**
	 * Build a error message.
	 * 
	 * @param error
	 *            received VolleyError
	 * 
	 * @return building error text string
	 */
	private String buildErrorMessage(VolleyError error) {
		String constructedMsg = "Something's went wrong.";
		// networkResponse is null when no response was received
		String statusCode = error.networkResponse == null ? ""
				: String.valueOf(error.networkResponse.statusCode);
		// NoConnectionError is a subclass of NetworkError in Volley, so it must be checked before
		// the NetworkError branch.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			constructedMsg = statusCode + " : Network connection error";
		} else if (error instanceof AuthFailureError) {
			constructedMsg = statusCode + " : Auth error";
		} else if (error instanceof ServerError) {
			constructedMsg = statusCode + " : Server Error";
		} else if (error instanceof NetworkError) {
			constructedMsg = statusCode + " : Network Error";
		} else if (error instanceof ParseError) {
			constructedMsg = statusCode + " : Parsing error";
		}
		return constructedMsg;
	}

	/**
	 * Return from activity with appropriate application condition.
	 * 
	 * @param paymentParams
	 * @param context
	 */
	private void returnResult(Bundle paymentParams, Activity context) {
		Intent intent = new Intent(context, PaymentActivity.class);
		intent.putExtras(paymentParams);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * Display exit confirmation dialog.
	 */
	public void showExitDialog() {
		String exitTitle = paymentParams.getString("ExitTitle");
		String exitMessage = paymentParams.getString("ExitMessage");
		// TextUtils.isEmpty covers both a missing extra and an empty one, so either falls back to
		// the resource text.
		String title = TextUtils.isEmpty(exitTitle) ? getResources().getString(
				R.string.eghl_cancel_dialog_title) : exitTitle;
		String message = TextUtils.isEmpty(exitMessage) ? getResources().getString(
				R.string.eghl_cancel_dialog_message) : exitMessage;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Exit activity, not to continue with payment process
				Intent intent = SdkUtils.createResultIntent(PaymentActivity.TXN_CANCELLED,
						"Buyer cancelled", "");
				setResult(PaymentActivity.TXN_CANCELLED, intent);
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SdkLog.log("CardEntryActivity", "onCancel back confirmation : " + "");
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	

	@Override
	public void onBackPressed() {
		// Back never finishes directly; leaving goes through the confirmation dialog and its -999
		// result.
		showExitDialog();
	}
}
