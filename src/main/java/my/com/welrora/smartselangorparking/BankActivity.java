/*
 * Shows a searchable list of payment banks and records the one the user taps before moving on to
 * the payment portal. Trip details arrive as intent extras in onCreate and are copied onto public
 * fields. The bank list itself is read from the FlexiKey preferences as two parallel
 * "::"-separated strings, one of names and one of ids, which stay paired by index. Each keystroke
 * in the search box rebuilds the list from the saved strings. Tapping a row saves that pair and
 * forwards the stored extras to PaymentPortal2. Back returns to one of two main screens instead.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BankActivity extends Activity {
	//###################### Initiation ########################
	private ListView listView;
	BankListAdapter adapter;
	//list activity
	public TextView titleView, locationView;
	public Button backButton;
	public EditText searchEditText;
	public ImageView searchImage;
	
	/**
	 * language picks the text set: 0 English, 2 Chinese, any other value Malay.
	 */
	public int server = 0, language = 0, state = 0;
	final Context context = this;
	
	//current params for reload
	public String phoneNumber, secret, title, message, testUrl, location,
				amount, amountDisplay, transactionFee, bankNames, bankIds, 
				carSelected, passType;
	/**
	 * Replaced by the "monthly_pass" extra whenever onCreate receives a bundle.
	 */
	public double monthlyPass = 88;
	
	public long sessionTimeout = 1800;
	public double feeRate = 0.2, threshold = 4;
	
	/**
	 * Hold the last split of bankNames and bankIds; the same index in both arrays is one bank.
	 */
	String[] bankNameArray;
	String[] bankIdArray;
	
	//#################### Private Functions ###################
	public void filterBanks(){
		// Reloading resets bankNames and bankIds to the full saved lists, so each search filters
		// every bank rather than the previous result.
		loadPreferences();
		
		//prepare list of name
		bankNameArray = bankNames.split("::");
		bankIdArray = bankIds.split("::");
		
		//filter according to search entry, keeping ids paired with names
		bankNames = "";
		String filteredIds = "";
		// Case-insensitive substring match, with ids kept beside their names; e.g. names
		// "A::Bb::C", ids "1::2::3" and query "b" leave bankNames "Bb" and bankIds "2"; an empty
		// query keeps all.
		for (int i=0; i<bankNameArray.length; i++){
			//check containment of terms
			if (bankNameArray[i].toLowerCase().contains(searchEditText.getText().toString().toLowerCase())){
				boolean first = bankNames.equals("");
				bankNames = (first)? bankNameArray[i]:bankNames+"::"+bankNameArray[i];
				filteredIds = (first)? bankIdArray[i]:filteredIds+"::"+bankIdArray[i];
			}
		}
		bankIds = filteredIds;
		
		//check valid bankname remaining
		if (bankNames.length()<1){
			String message = (language==0)? "No search result":((language==2)? "没有搜索结果":"Tiada keputusan carian");
			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
		} else{
			//setup the list view
			setupList();
		}
		
	}
	
	//save iPay Bank choice
	public void saveBankSelection(String bankChoiceText, String bankChoiceID){
		// commit writes synchronously, so the choice is stored before openPaymentPortal starts the
		// next screen; any failure is shown as a short toast.
		try{
			SharedPreferences settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("iPayBank", bankChoiceText);
			editor.putString("iPayID", bankChoiceID);
			editor.commit();
		} catch (Exception e){
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	//Hiding the keyboard
	public void hideKeyboard(){
		// The search box's token names this screen's window whether or not a view has focus.
		InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 

		inputManager.hideSoftInputFromWindow(
				searchEditText.getWindowToken(), 
				0);
	}
	
	//go back
	public void backClicked(View view){
		onBackPressed();
	}
	
	//load user preferences
	public void loadPreferences(){
		//Server
		try{
			// Fills server and both full bank strings; an exception here is ignored and leaves
			// earlier values in place.
			SharedPreferences settings = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
			server = settings.getInt("server", 0);
			bankNames = settings.getString("iPayBankFull", "");
			bankIds = settings.getString("iPayIDFull", "Tiada");
			
		} catch (Exception e){}
	}

	/**
	 * Passes on every stored extra, including the amounts, to the payment screen. It then finishes
	 * this one, so back from the portal does not return here.
	 */
	public void openPaymentPortal(){
		Intent intent = new Intent(getApplicationContext(), PaymentPortal2.class);
    	intent.putExtra("phone_number", phoneNumber);
    	intent.putExtra("language", language);
    	intent.putExtra("secret", secret);
    	intent.putExtra("title", title);
    	intent.putExtra("message", message);
    	intent.putExtra("testurl", testUrl);
    	intent.putExtra("location", location);
    	intent.putExtra("carSelected", carSelected);
    	intent.putExtra("amount", amount);
    	intent.putExtra("amountDisplay", amountDisplay);
    	intent.putExtra("transactionFee", transactionFee);
    	intent.putExtra("monthly_pass", monthlyPass);
    	intent.putExtra("passType", passType);
    	
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
		this.finish();
	}

	/**
	 * Pulses the search icon, then after 250 ms hides the keyboard and clears the box; clearing
	 * fires onTextChanged, which refilters with an empty query and restores the full list.
	 */
	public void deleteClicked(View view){
		final ImageView searchImage = (ImageView) findViewById(R.id.searchImage);
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom);
		searchImage.startAnimation(animation);
		
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				hideKeyboard();
				searchEditText.setText("");
			}
		},250);
	}
	
	/**
	 * Splits the current bankNames and bankIds and binds a new adapter, whose field initializer
	 * builds its rows from those strings at construction. These fields must already be set when
	 * this runs.
	 */
	public void setupList(){
		//prepare list of name
		bankNameArray = bankNames.split("::");
		bankIdArray = bankIds.split("::");
		
		//extracting the list
		adapter = new BankListAdapter();
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		
		//handling position listening
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Rows come straight from the adapter's list, so position maps to the same index
				// as the filtered name and id arrays.
				BankItem item = adapter.getBankItem(position);
				
				//save selection
				saveBankSelection(item.bankName, item.bankId);
				
				//landing to payment
				openPaymentPortal();
			}
		});
	}
	
	//######################## Class ##############################
	//BankItem class to hold datas
	public class BankItem{
		String bankName;
		String bankId;
	}
	
	//custom adapter to handle listing of banks
	public class BankListAdapter extends BaseAdapter {
		/**
		 * Built once when the adapter is created; later changes to bankNames need a new adapter
		 * through setupList.
		 */
		List<BankItem> bankItems = buildBankItems();

		public BankItem getItemAt(int position) {
			return bankItems.get(position);
	    }
	  
		public BankItem getBankItem(int position) {
			return bankItems.get(position);
		}
	  	  
		@Override
		public int getCount() {
			return bankItems.size();
		}
	  
		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}
	  
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, which is all the click handler needs.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list passes one, inflating list_bank only when none
			// is available.
			if (convertView==null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_bank, parent, false);
			}

			//Loading up each data
			TextView bankText = (TextView) convertView.findViewById(R.id.bankText);
			
			bankText.setText(bankItems.get(position).bankName);
			
			return convertView;
		}
	}
	
	/**
	 * Pairs names and ids by index into BankItem objects, one per name.
	 */
	public List<BankItem> buildBankItems(){
		List<BankItem> items = new ArrayList<BankItem>();
		bankNameArray = bankNames.split("::");
		bankIdArray = bankIds.split("::");
		
		for (int i=0; i<bankNameArray.length; i++){
			BankItem item = new BankItem();
			item.bankName = bankNameArray[i];
			item.bankId = bankIdArray[i];
			items.add(item);
		}
		
		return items;
	}

	//press back to previous screen
	@Override
	public void onBackPressed(){
		Intent intent;
		// A location containing "parking" in any case returns to the gated main screen; anything
		// else goes to MainActivity.
		if (location.toUpperCase().contains("PARKING")){
			intent = new Intent(getApplicationContext(), MainGatedActivity.class);
		} else{
			intent = new Intent(getApplicationContext(), MainActivity.class);
		} 
		
		intent.putExtra("phone_number", phoneNumber);
		intent.putExtra("language", language);
		intent.putExtra("secret", secret);
		// The title is sent back empty, and amount, fee and car choice are not forwarded, so the
		// main screen gets no bank-step details.
		intent.putExtra("title", "");
		intent.putExtra("message", message);
		intent.putExtra("testurl", testUrl);
		intent.putExtra("location", location);
		intent.putExtra("monthly_pass", monthlyPass);
		intent.putExtra("passType", passType);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
		this.finish();
	}
	
	//###################### Main App Lifecycle ##############################
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zone);
	
		//get information from previous activity
		Bundle bundle = getIntent().getExtras();

		// Without extras these fields stay null and monthlyPass keeps 88; with extras, a missing
		// "monthly_pass" reads as 0.0.
		if (bundle!=null) {
			phoneNumber = bundle.getString("phone_number");
			language = bundle.getInt("language");
			secret = bundle.getString("secret");
			title = bundle.getString("title");
			message = bundle.getString("message");
			testUrl = bundle.getString("testurl");
			location = bundle.getString("location");
			amount = bundle.getString("amount");
			amountDisplay = bundle.getString("amountDisplay");
			transactionFee = bundle.getString("transactionFee");
			monthlyPass = bundle.getDouble("monthly_pass");
			carSelected = bundle.getString("carSelected");
			passType = bundle.getString("passType");
		} 
		
		//linking xml variable & interactive interface
		titleView = (TextView) findViewById(R.id.titleText);
		backButton = (Button) findViewById(R.id.backButton);
		searchEditText = (EditText) findViewById(R.id.searchText);
		searchImage = (ImageView) findViewById(R.id.searchImage);
		locationView = (TextView) findViewById(R.id.locationText);
		
		//setup text 
		locationView.setText("");
		
		//text language
		loadPreferences();
		// Labels follow the language extra, not anything read from preferences.
		if (language==0){
			titleView.setText(R.string.select_bank);
			backButton.setText(R.string.cancel);
		} else if (language==2){
			titleView.setText(R.string.select_bank_cn);
			backButton.setText(R.string.cancel_cn);
		} else{
			titleView.setText(R.string.select_bank_bm);
			backButton.setText(R.string.cancel_bm);
		}
		
		loadPreferences();
		// Builds the initial unfiltered list from the just-loaded preferences, before the search
		// listener is attached.
		setupList();
		
		//inclusion of listening event on searchtext
		searchEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Refilters on every character change, including programmatic ones such as
				// deleteClicked clearing the box.
				filterBanks();
			}
		
		});
	}
}
