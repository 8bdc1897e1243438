/*
 * Lets the user view, add and remove up to six vehicle plates stored on a server for the phone
 * number handed in through the launching intent. onCreate fills the language-specific labels and,
 * when online, starts a fetch; slot and remove buttons set selectedIndex and open dialogs that
 * edit the carNumber fields. Every change then runs CarSyncTask, which posts all six plates to
 * serverUrl, copies the server's six plates back into the same fields and redraws the buttons in
 * showResult. The fields are shared between the dialogs, the task and the result code, so
 * selectedIndex and syncFlag must be set before a task is built.
 */
package my.com.welrora.smartselangorparking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class ManageCarActivity extends Activity {

/**
 * Slot number written to preferences after a successful sync: 1 to 6 after a slot tap, 0 after a
 * remove tap, which makes saveSelectedCar skip the write.
 */
public int selectedCar = 1;
/**
 * Plate sent as the "car" parameter: the new plate when adding, the button text of the cleared
 * slot when removing.
 */
public String selectedNumber;

/**
 * The slot buttons' text is both what the user sees and what removeNumber checks to decide whether
 * a slot holds a plate.
 */
public Button carButton1;
public Button carButton2;
public Button carButton3;
public Button carButton4;
public Button carButton5;
public Button carButton6;
public Button backButton;

/**
 * Each remove button sets selectedIndex to its slot and opens the delete flow through
 * removeNumber.
 */
public ImageButton removeButton1;
public ImageButton removeButton2;
public ImageButton removeButton3;
public ImageButton removeButton4;
public ImageButton removeButton5;
public ImageButton removeButton6;

public int loadState = 0;
public int syncState = 0;

/**
 * Intent extras copied in onCreate; they are sent with each request and passed back unchanged in
 * onBackPressed. They stay null if the intent has no extras.
 */
public String phoneNumber;
public int language;
public String secret;
public String title;
public String message;
/**
 * Read from the "testurl" extra; requestCarData posts every sync to this address.
 */
public String serverUrl;
/**
 * Sent as a request parameter, and onBackPressed uses it to choose which activity to return to.
 */
public String location;

public String balance;
/**
 * Local copies of the six slots, where "Empty" marks a free slot. The dialogs edit them before a
 * sync, and a successful response replaces all six with the server's values.
 */
public String carNumber1 = "Empty";
public String carNumber2 = "Empty";
public String carNumber3 = "Empty";
public String carNumber4 = "Empty";
public String carNumber5 = "Empty";
public String carNumber6 = "Empty";
/**
 * "msg" from the last response; showResult shows it as a toast when it has more than one
 * character.
 */
public String serverMessage;

/**
 * Sent as the "flag" parameter: fetchCarData uses 1 with placeholder values, and add and remove
 * use 3 with the full slot list.
 */
public int syncFlag;
/**
 * Slot (1 to 6) the current dialog acts on, set by the button listeners before addNumber or
 * removeNumber runs; any other value leaves every slot unchanged in the switches.
 */
public int selectedIndex;
/**
 * Set by the CarSyncTask constructor from its whichCar argument and read by requestCarData as the
 * "whichCar" parameter.
 */
public String whichCar;

private TextView titleView;
private TextView tipsView;

/**
 * Created in onCreate, shown as a spinner before each sync and dismissed in showResult on both the
 * success and error paths.
 */
private ProgressDialog progressDialog;

final Context context = this;
/**
 * Refreshed on every button tap, so a lost connection blocks edits even after a successful first
 * load.
 */
boolean networkAvailable;


/**
 * Language 0 gives the English text and any other value gives the Malay text. Codes outside 1 to 6
 * return without showing a toast.
 */
public void showStatusToast(int code)
{
    String toastString = "";
    if (language == 0)
    {
        switch(code)
        {
            case 1:
                toastString = "Invalid vehicle number plate"; // vehicle number is wrong format
                break;
            case 2:
                toastString = "Not enough credit"; // card doesn't have enough money
                break;
            case 3:
                toastString = "Validity time added"; // validity time added
                break;
            case 4:
                toastString = "Empty car number!"; // no car number
                break;
            case 5:
                toastString = "Vehicle number exists"; // same car number entered
                break;
            case 6:
                toastString = "First time using, thank you for using Flexi Parking Application"; // first time use
                break;
            default:
                return;
        }
    }
    else
    {
        switch(code)
        {
            case 1:
                toastString = "Nombor Kenderaan tidak sah"; // vehicle number is wrong format
                break;
            case 2:
                toastString = "Kredit tidak mencukupi"; // card doesn't have enough money
                break;
            case 3:
                toastString = "Tempoh masa ditambah"; // validity time added
                break;
            case 4:
                toastString = "Tiada nombor kenderaan!"; // no car number
                break;
            case 5:
                toastString = "Nombor kenderaan wujud"; // same car number entered
                break;
            case 6:
                toastString = "Pengguna baru, terima kasih kerana menggunakan aplikasi Flexi Parking";
                break;
            default:
                return;
        }
    }
    Toast toast = Toast.makeText(this, toastString, Toast.LENGTH_LONG);
    toast.show();
}

/**
 * Builds the remove dialog from confirmation_dialog. The OK button clears the slot picked by
 * selectedIndex and starts an update sync; Cancel only closes the dialog.
 */
public void showDeleteConfirmDialog(String carNumber)
{
    final Dialog dialog = new Dialog(context);
    dialog.setContentView(R.layout.confirmation_dialog);
    String dialogTitle = "";

    // Language 0 is English, 2 is Chinese and any other value falls back to Malay, as in the other
    // dialogs.
    if (language == 0)
        dialogTitle = "Remove number";
    else if (language == 2)
        dialogTitle = "删除号码";
    else
        dialogTitle = "Padam nombor";

    dialog.setTitle(dialogTitle);

    Button confirmOKButton = (Button) dialog.findViewById(R.id.confirmOK);
    Button confirmCancelButton = (Button) dialog.findViewById(R.id.confirmCancel);
    TextView confirmTextView = (TextView) dialog.findViewById(R.id.confirmTextView);

    String dialogContent = "";

    String buttonTextOk = "";
    String buttonTextCancel = "";
    if (language == 0)
    {
        dialogContent = "Confirm delete " + carNumber + "?";
        buttonTextOk = "OK";
        buttonTextCancel = "Cancel";
    }
    else if (language == 2)
    {
        dialogContent = "确认删除 " + carNumber + "?";
        buttonTextOk = "确认";
        buttonTextCancel =  "取消";
    }
    else
    {
        dialogContent = "Adakah pasti padam nombor " + carNumber + " dari rekod?";
        buttonTextOk = "OK";
        buttonTextCancel =  "Batal";
    }

    confirmTextView.setText(dialogContent);
    confirmOKButton.setText(buttonTextOk);
    confirmCancelButton.setText(buttonTextCancel);

    confirmOKButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The dialog closes first. Each case then sets the slot field to "Empty" and takes
            // selectedNumber from the button, which still shows the removed plate because buttons
            // only change in showResult.
            dialog.dismiss();
            switch (selectedIndex)
            {
                case 1:
                    carNumber1 = "Empty";
                    selectedNumber = carButton1.getText().toString();
                    break;
                case 2:
                    carNumber2 = "Empty";
                    selectedNumber = carButton2.getText().toString();
                    break;
                case 3:
                    carNumber3 = "Empty";
                    selectedNumber = carButton3.getText().toString();
                    break;
                case 4:
                    carNumber4 = "Empty";
                    selectedNumber = carButton4.getText().toString();
                    break;
                case 5:
                    carNumber5 = "Empty";
                    selectedNumber = carButton5.getText().toString();
                    break;
                case 6:
                    carNumber6 = "Empty";
                    selectedNumber = carButton6.getText().toString();
                    break;
                default:
                    break;
            }
            // Flag 3 is the same update mode the add path uses; the server receives the full slot
            // list with the cleared slot as "Empty".
            syncFlag = 3;

            syncState = 3;
            // Inside a click handler this already runs on the UI thread, so the spinner appears
            // right away, before the task is queued.
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (language == 0)
                        progressDialog.setMessage("Updating data...");
                    else if (language == 2)
                        progressDialog.setMessage("更新数据...");
                    else
                        progressDialog.setMessage("Data sedang dikemaskinikan...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                }
            });
            // Balance 0.0 and duration 0 are fixed for slot edits. The constructor turns any
            // localized empty label in the six values into "Empty".
            new CarSyncTask(ManageCarActivity.this, phoneNumber, 0.0, selectedNumber, 0, carNumber1, carNumber2, carNumber3, carNumber4, carNumber5, carNumber6, syncFlag, selectedIndex).execute(new String[]{""});
        }
    });

    confirmCancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            dialog.dismiss();
        }
    });
    dialog.show();
}

/**
 * Returns false when there is no active network (getActiveNetworkInfo gives null) or when it
 * exists but is not connected.
 */
public boolean isNetworkConnected()
{
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo network_info = cm.getActiveNetworkInfo();
    return network_info != null && network_info.isConnected();
}

/**
 * Opens the add-plate dialog for the slot in selectedIndex. The view argument is not read, which
 * is why the slot listeners pass null.
 */
public void addNumber(View view)
{
    final Dialog dialog = new Dialog(context);
    dialog.setContentView(R.layout.confirmation_dialog_add_car);
    String dialogTitle = "";

    if (language == 0)
        dialogTitle = "Vehicle Number Plate";
    else if (language == 2)
        dialogTitle = "车辆登记号码";
    else
        dialogTitle = "Nombor plat kenderaan";

    dialog.setTitle(dialogTitle);

    TextView textViewAddNumber = (TextView) dialog.findViewById(R.id.textView4);
    Button addButton = (Button) dialog.findViewById(R.id.AddCarButton);
    Button cancelButton = (Button) dialog.findViewById(R.id.cancelAddNumber);

    String buttonAdd = "";
    String buttonCancel = "";

    if (language == 0)
    {
        textViewAddNumber.setText("Add vehicle number plate\n(e.g. XYZ1234):");
        buttonAdd = "Add";
        buttonCancel = "Cancel";
    }
    else if (language == 2)
    {
        textViewAddNumber.setText("输入车号\n(例 XYZ1234):");
        buttonAdd = "确认";
        buttonCancel =  "取消";
    }
    else
    {
        textViewAddNumber.setText("Masukkan nombor plat kenderaan\n(contoh XYZ1234):");
        buttonAdd = "Hantar";
        buttonCancel =  "Batal";
    }

    addButton.setText(buttonAdd);
    cancelButton.setText(buttonCancel);

    addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Leading and inner spaces are removed and the text is uppercased before it is
            // compared or stored, so "abc 1234" becomes "ABC1234". The 13-character limit is
            // checked on the raw text, spaces included.
            final EditText newCarNumber = (EditText) dialog.findViewById(R.id.newCarNumberEntry);
            // empty (or only spaces, which are stripped below), null, or length > 13
            if (newCarNumber.getText().toString().equals("Empty") || newCarNumber.getText().toString().equals("Tiada") || newCarNumber.getText().toString().replace(" ", "").length() == 0 || newCarNumber.getText().length() > 13)
                showStatusToast(1); // vehicle number is wrong format
            else if (!newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carButton1.getText().toString()) && !newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carNumber1) && !newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carNumber2) && !newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carNumber3) && !newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carNumber4) && !newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carNumber5) && !newCarNumber.getText().toString().replace(" ", "").toUpperCase().equals(carNumber6))
            {
                // Reached only when the normalized plate matches none of the six slot fields and
                // not slot 1's button text. Whatever the slot held before is overwritten.
                switch (selectedIndex)
                {
                    case 1:
                        carNumber1 = newCarNumber.getText().toString().replace(" ", "").toUpperCase();
                        selectedNumber = carNumber1;
                        break;
                    case 2:
                        carNumber2 = newCarNumber.getText().toString().replace(" ", "").toUpperCase();
                        selectedNumber = carNumber2;
                        break;
                    case 3:
                        carNumber3 = newCarNumber.getText().toString().replace(" ", "").toUpperCase();
                        selectedNumber = carNumber3;
                        break;
                    case 4:
                        carNumber4 = newCarNumber.getText().toString().replace(" ", "").toUpperCase();
                        selectedNumber = carNumber4;
                        break;
                    case 5:
                        carNumber5 = newCarNumber.getText().toString().replace(" ", "").toUpperCase();
                        selectedNumber = carNumber5;
                        break;
                    case 6:
                        carNumber6 = newCarNumber.getText().toString().replace(" ", "").toUpperCase();
                        selectedNumber = carNumber6;
                        break;
                    default:
                        break;
                }
                // Update mode: the sync sends the new plate as "car" together with all six slots,
                // the new one included.
                syncFlag = 3;

                syncState = 3;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (language == 0)
                            progressDialog.setMessage("Updating data...");
                        else
                            progressDialog.setMessage("Data sedang dikemaskinikan...");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                });
                // The task runs in the background and updates the buttons through showResult, and
                // nothing else changes the UI in the meantime.
                new CarSyncTask(ManageCarActivity.this, phoneNumber, 0.0, selectedNumber, 0, carNumber1, carNumber2, carNumber3, carNumber4, carNumber5, carNumber6, syncFlag, selectedIndex).execute(new String[]{""});
            } else
            {
                // Any plate already held by a slot is refused, even when it is re-entered in the
                // slot that holds it.
                showStatusToast(5); // same car number entered
            }
            // The dialog closes in every branch, so after a rejected entry the user must tap the
            // slot again.
            dialog.dismiss();
        }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            dialog.dismiss();
        }
    });
    dialog.show();
}

/**
 * Replaces the tips text; the slot fields and buttons are left as they are.
 */
public void showNetworkErrorTip()
{
    if (language == 0)
        tipsView.setText("Network not available. Not able to modify information.");
    else if (language == 2)
        tipsView.setText("网络不可用. 无法修改信息.");
    else
        tipsView.setText("Rangkaian tidak dapat dihubungi. Pengubahan maklumat tidak aktif.");
}

/**
 * Goes through onBackPressed so this button and the system back key return with the same extras.
 */
public void backBtnClicked(View view)
{
    onBackPressed();
}

/**
 * Loads the six plates from the server. Flag 1 is sent with "0" for the plate and every slot, and
 * the constructor passes these on unchanged.
 */
public void fetchCarData()
{
    runOnUiThread(new Runnable() {
        @Override
        public void run()
        {
            if (language == 0)
                progressDialog.setMessage("Loading data...");
            else if (language == 2)
                progressDialog.setMessage("加载数据中...");
            else
                progressDialog.setMessage("Sedang muat turun data...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    });
    syncFlag = 1;
    new CarSyncTask(ManageCarActivity.this, phoneNumber, 0.0, "0", 0, "0", "0", "0", "0", "0", "0", syncFlag, selectedIndex).execute(new String[]{""});
}

/**
 * Persists selectedCar under "carSelect" in the "FlexiKey" preferences. Called only from
 * showResult after a sync without error.
 */
public void saveSelectedCar()
{
    try
    {
        // A remove tap sets selectedCar to 0, so the saved value stays as it was. Tapping slot 3
        // instead stores 3.
        if (selectedCar > 0)
        {
            SharedPreferences flexiPreferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
            SharedPreferences.Editor flexiEditor = flexiPreferences.edit();
            flexiEditor.putInt("carSelect", selectedCar);
            Log.v("Flexi", "Car selected: " + selectedCar);
            // commit writes synchronously; any exception in this block is ignored and nothing is
            // saved.
            flexiEditor.commit();
        }
    }
    catch (Exception e)
    {

    }
}

/**
 * Restores the saved slot, falling back to 1 when the key is missing or reading fails.
 */
public void loadSelectedCar()
{
    try
    {
        SharedPreferences flexiPreferences = getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
        selectedCar = flexiPreferences.getInt("carSelect", 1);
    }
    catch (Exception e)
    {
        selectedCar = 1;
    }
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
    // The order matters: the progress dialog, extras and views must exist before fetchCarData, and
    // the listeners are attached only after the first sync has started.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_car);

    progressDialog = new ProgressDialog(this);

    loadSelectedCar();

    // Without extras, language stays 0 (English) and the string fields stay null until something
    // sets them.
    Bundle bundle = getIntent().getExtras();
    if (bundle != null)
    {
        phoneNumber = bundle.getString("phone_number");
        language = bundle.getInt("language");
        secret = bundle.getString("secret");
        title = bundle.getString("title");
        message = bundle.getString("message");
        serverUrl = bundle.getString("testurl");
        location = bundle.getString("location");
    }

    carButton1 = (Button) findViewById(R.id.CarNumber1);
    carButton2 = (Button) findViewById(R.id.CarNumber2);
    carButton3 = (Button) findViewById(R.id.CarNumber3);
    carButton4 = (Button) findViewById(R.id.CarNumber4);
    carButton5 = (Button) findViewById(R.id.CarNumber5);
    carButton6 = (Button) findViewById(R.id.CarNumber6);

    removeButton1 = (ImageButton) findViewById(R.id.removeCar1);
    removeButton2 = (ImageButton) findViewById(R.id.removeCar2);
    removeButton3 = (ImageButton) findViewById(R.id.removeCar3);
    removeButton4 = (ImageButton) findViewById(R.id.removeCar4);
    removeButton5 = (ImageButton) findViewById(R.id.removeCar5);
    removeButton6 = (ImageButton) findViewById(R.id.removeCar6);

    titleView = (TextView) findViewById(R.id.titleText);
    tipsView = (TextView) findViewById(R.id.tipsText);

    backButton = (Button) findViewById(R.id.backBtn);

    // Every slot first shows the localized empty label until the fetch result replaces it.
    if (language == 0)
    {
        carButton1.setText(getString(R.string.empty));
        carButton2.setText(getString(R.string.empty));
        carButton3.setText(getString(R.string.empty));
        carButton4.setText(getString(R.string.empty));
        carButton5.setText(getString(R.string.empty));
        carButton6.setText(getString(R.string.empty));

        titleView.setText(getString(R.string.manage_car_title));

        backButton.setText(getString(R.string.back));

        tipsView.setText(getString(R.string.manage_car_info));
    }
    else if (language == 2)
    {
        carButton1.setText(getString(R.string.empty_cn));
        carButton2.setText(getString(R.string.empty_cn));
        carButton3.setText(getString(R.string.empty_cn));
        carButton4.setText(getString(R.string.empty_cn));
        carButton5.setText(getString(R.string.empty_cn));
        carButton6.setText(getString(R.string.empty_cn));

        titleView.setText(getString(R.string.manage_car_title_cn));

        backButton.setText(getString(R.string.back_cn));

        tipsView.setText(getString(R.string.manage_car_info_cn));
    }
    else
    {
        carButton1.setText(getString(R.string.empty_bm));
        carButton2.setText(getString(R.string.empty_bm));
        carButton3.setText(getString(R.string.empty_bm));
        carButton4.setText(getString(R.string.empty_bm));
        carButton5.setText(getString(R.string.empty_bm));
        carButton6.setText(getString(R.string.empty_bm));

        titleView.setText(getString(R.string.manage_car_title_bm));

        backButton.setText(getString(R.string.back_bm));

        tipsView.setText(getString(R.string.manage_car_info_bm));
    }

    // When offline no fetch is made, and the tip text is replaced by a message that includes the
    // phone number.
    networkAvailable = isNetworkConnected();
    if (networkAvailable)
    {
        syncState = 3;
        fetchCarData(); // sync to get car number from server
    } else
    {
        if (language == 0)
            tipsView.setText(phoneNumber + ": Welcome to Flexi Parking Application. Network not available, please try again when network available.");
        else
            tipsView.setText(phoneNumber + ": Selamat menggunakan aplikasi Flexi Parking. Rangkaian tidak dapat dihubungi, sila cuba lagi apabila rangkaian bersedia");
    }

    // Each slot listener checks the network again, then records the slot in both selectedIndex and
    // selectedCar before opening the add dialog.
    carButton1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 1;
                selectedCar = selectedIndex;
                addNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    carButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 2;
                selectedCar = selectedIndex;
                addNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    carButton3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 3;
                selectedCar = selectedIndex;
                addNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    carButton4.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 4;
                selectedCar = selectedIndex;
                addNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    carButton5.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 5;
                selectedCar = selectedIndex;
                addNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    carButton6.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 6;
                selectedCar = selectedIndex;
                addNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });

    // The remove listeners set selectedCar to 0, so a delete does not change the saved slot.
    removeButton1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 1;
                selectedCar = 0;
                removeNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    removeButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 2;
                selectedCar = 0;
                removeNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    removeButton3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 3;
                selectedCar = 0;
                removeNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    removeButton4.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 4;
                selectedCar = 0;
                removeNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    removeButton5.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 5;
                selectedCar = 0;
                removeNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
    removeButton6.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            networkAvailable = isNetworkConnected();
            if (networkAvailable)
            {
                selectedIndex = 6;
                selectedCar = 0;
                removeNumber(null);
            }
            else
                showNetworkErrorTip();
        }
    });
}

/**
 * Opens the delete dialog only if the slot's button shows a plate. The three compared labels are
 * exactly the empty texts showResult writes, so an unset slot gets toast 4 instead.
 */
public void removeNumber(View view)
{
    switch (selectedIndex)
    {
        case 1:
            if (!carButton1.getText().toString().equals("Tiada") && !carButton1.getText().toString().equals("Empty") && !carButton1.getText().toString().equals("未注册车号"))
                showDeleteConfirmDialog(carButton1.getText().toString());
            else
                showStatusToast(4); // no car number
            break;
        case 2:
            if (!carButton2.getText().toString().equals("Tiada") && !carButton2.getText().toString().equals("Empty") && !carButton2.getText().toString().equals("未注册车号"))
                showDeleteConfirmDialog(carButton2.getText().toString());
            else
                showStatusToast(4); // no car number
            break;
        case 3:
            if (!carButton3.getText().toString().equals("Tiada") && !carButton3.getText().toString().equals("Empty") && !carButton3.getText().toString().equals("未注册车号"))
                showDeleteConfirmDialog(carButton3.getText().toString());
            else
                showStatusToast(4); // no car number
            break;
        case 4:
            if (!carButton4.getText().toString().equals("Tiada") && !carButton4.getText().toString().equals("Empty") && !carButton4.getText().toString().equals("未注册车号"))
                showDeleteConfirmDialog(carButton4.getText().toString());
            else
                showStatusToast(4); // no car number
            break;
        case 5:
            if (!carButton5.getText().toString().equals("Tiada") && !carButton5.getText().toString().equals("Empty") && !carButton5.getText().toString().equals("未注册车号"))
                showDeleteConfirmDialog(carButton5.getText().toString());
            else
                showStatusToast(4); // no car number
            break;
        case 6:
            if (!carButton6.getText().toString().equals("Tiada") && !carButton6.getText().toString().equals("Empty") && !carButton6.getText().toString().equals("未注册车号"))
                showDeleteConfirmDialog(carButton6.getText().toString());
            else
                showStatusToast(4); // no car number
            break;
        default:
            break;
    }
}

/**
 * Returns to the main screen instead of popping the stack, passing back the extras this activity
 * received, with empty "title" and "message_pop".
 */
@Override
public void onBackPressed()
{
    Intent intent;
    // The match ignores case; a location such as "City Parking Lot" opens MainGatedActivity and
    // any other value opens MainActivity.
    if (location.toUpperCase().contains("PARKING")) {
        intent = new Intent(getApplicationContext(), MainGatedActivity.class);
    } else {
        intent = new Intent(getApplicationContext(), MainActivity.class);
    }
    intent.putExtra("phone_number", phoneNumber);
    intent.putExtra("language", language);
    intent.putExtra("secret", secret);
    intent.putExtra("title", "");
    intent.putExtra("message", message);
    intent.putExtra("message_pop", "");
    intent.putExtra("testurl", serverUrl);
    intent.putExtra("location", location);
    // CLEAR_TOP together with finish lets the target reuse an existing instance below, and this
    // screen is removed.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
}

/**
 * Raw AsyncTask that does one POST to serverUrl and, on the UI thread, writes the response into
 * the activity's fields and buttons. Its errors are kept in the error field rather than thrown.
 */
public class CarSyncTask extends AsyncTask {
    Exception error = null;
    /* Put additional things to be queried here */
    Context context = null;
    String phoneNumber = "", balanceAmount = "", carNumber = "", duration = "", flag = "";
    String car1 = "", car2 = "", car3 = "", car4 = "", car5 = "", car6 = "";

    /**
     * Copies the request values into strings. location, secret, language and serverUrl are read
     * from the activity when the request is built, not here.
     */
    CarSyncTask(Context context, String phoneNumber, Double balanceAmount, String carNumber, long duration, String car1, String car2, String car3, String car4, String car5, String car6, int flag, int whichCar) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.balanceAmount = balanceAmount.toString();
        this.carNumber = carNumber;
        this.duration = String.valueOf(duration);

        // Both localized empty labels become "Empty", so the server gets one token for a free slot
        // whatever the display language.
        if (car1.equals("Tiada") || car1.equals("未注册车号"))
            this.car1 = "Empty";
        else
            this.car1 = car1;

        if (car2.equals("Tiada") || car2.equals("未注册车号"))
            this.car2 = "Empty";
        else
            this.car2 = car2;

        if (car3.equals("Tiada") || car3.equals("未注册车号"))
            this.car3 = "Empty";
        else
            this.car3 = car3;

        if (car4.equals("Tiada") || car4.equals("未注册车号"))
            this.car4 = "Empty";
        else
            this.car4 = car4;

        if (car5.equals("Tiada") || car5.equals("未注册车号"))
            this.car5 = "Empty";
        else
            this.car5 = car5;

        if (car6.equals("Tiada") || car6.equals("未注册车号"))
            this.car6 = "Empty";
        else
            this.car6 = car6;

        // Writes the activity's whichCar field rather than a task field, so a task built later
        // overwrites the value an earlier one will send.
        ManageCarActivity.this.whichCar = String.valueOf(whichCar);
        this.flag = String.valueOf(flag);
    }

    /**
     * Does the network call off the UI thread. The args are not read, and every failure is stored
     * in error.
     */
    protected Boolean requestCarData(String... args) {
        try {
            URL url = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 10 s to read and 15 s to connect. A timeout throws, lands in the catch and is shown
            // as a network error.
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Uri.Builder percent-encodes each value; the encoded query becomes the form body of
            // the POST.
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("id", phoneNumber)
                    .appendQueryParameter("bal", balanceAmount).appendQueryParameter("car", carNumber)
                    .appendQueryParameter("duration", duration).appendQueryParameter("flag", flag)
                    .appendQueryParameter("location", location).appendQueryParameter("test", "1")
                    .appendQueryParameter("whichCar", whichCar).appendQueryParameter("secret", secret)
                    .appendQueryParameter("app_web", "AndroidSSP").appendQueryParameter("lang", String.valueOf(language))
                    .appendQueryParameter("car1", car1).appendQueryParameter("car2", car2).appendQueryParameter("car3", car3)
                    .appendQueryParameter("car4", car4).appendQueryParameter("car5", car5).appendQueryParameter("car6", car6);
            // The body is written and the stream closed before getResponseCode sends the request
            // and waits for the reply.
            String query = builder.build().getEncodedQuery();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Once getOutputStream has been used the connection is already open, so this call adds
            // no new request.
            connection.connect();
            int response_code = connection.getResponseCode();

            String final_response = "";
            // Lines are joined without separators, which is enough for JSON. Any non-200 status
            // leaves final_response empty.
            if (response_code == HttpURLConnection.HTTP_OK) {

                // Read data sent from server
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line;
                while ((line = reader.readLine()) != null) {
                    final_response += line;
                }
                reader.close();
            }
            connection.disconnect();
            // Keeps the text from the first '{' to the last '}', so "ok{...}\n" becomes "{...}".
            // With no braces, indexOf gives -1, substring throws and the failure is recorded as an
            // error.
            String substr = final_response.substring(final_response.indexOf("{"), final_response.lastIndexOf("}") + 1);
            JSONObject json_response = new JSONObject(substr);

            /* Put values from server */
            balance = json_response.getString("balance_amount");
            // The fields are filled in order, so if a later key such as "msg" is missing, the
            // earlier fields are already overwritten when the JSONException is stored.
            carNumber1 = json_response.getString("car1");
            carNumber2 = json_response.getString("car2");
            carNumber3 = json_response.getString("car3");
            carNumber4 = json_response.getString("car4");
            carNumber5 = json_response.getString("car5");
            carNumber6 = json_response.getString("car6");
            serverMessage = json_response.getString("msg");
        } catch (Exception e) {
            // Holding the exception lets showResult, on the UI thread, choose between the error
            // message and the normal redraw.
            error = e;
        }
        // Success is reported through error, not through this value; showResult does not check its
        // argument.
        return true;
    }

    /**
     * Runs on the UI thread. On error only the tip and spinner change, and otherwise the slot
     * choice is saved and all six buttons are redrawn from the fields.
     */
    protected void showResult(Boolean result) {
        // The buttons keep their old text here, while the carNumber fields may already hold a
        // local edit or a partial response.
        if (error != null) {
            if (language == 0)
                tipsView.setText("Network error. Please check your internet connectivity.");
            else if (language == 2)
                tipsView.setText("网络错误. 请检查您的互联网连接.");
            else
                tipsView.setText("Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.");
            progressDialog.dismiss();
        } else  {
            // Saved only after a sync without error, and skipped when selectedCar is 0.
            saveSelectedCar();
            try {
                // A failed dismiss is ignored so the buttons are still redrawn.
                progressDialog.dismiss();
            } catch (Exception e) { }

            // Messages of zero or one character are not shown.
            if (serverMessage.length() > 1)
                Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_LONG).show();

            // A slot counts as free when it is "Empty" or shorter than 2 characters, e.g. "" or
            // "-". It then shows the empty label that removeNumber and the constructor expect.
            if ((carNumber1.equals("Empty") || carNumber1.length() < 2))
            {
                if (language == 0)
                    carButton1.setText("Empty");
                else if (language == 2)
                    carButton1.setText("未注册车号");
                else
                    carButton1.setText("Tiada");
            } else
                carButton1.setText(carNumber1);

            if ((carNumber2.equals("Empty") || carNumber2.length() < 2))
            {
                if (language == 0)
                    carButton2.setText("Empty");
                else if (language == 2)
                    carButton2.setText("未注册车号");
                else
                    carButton2.setText("Tiada");
            } else
                carButton2.setText(carNumber2);

            if ((carNumber3.equals("Empty") || carNumber3.length() < 2))
            {
                if (language == 0)
                    carButton3.setText("Empty");
                else if (language == 2)
                    carButton3.setText("未注册车号");
                else
                    carButton3.setText("Tiada");
            } else
                carButton3.setText(carNumber3);

            if ((carNumber4.equals("Empty") || carNumber4.length() < 2))
            {
                if (language == 0)
                    carButton4.setText("Empty");
                else if (language == 2)
                    carButton4.setText("未注册车号");
                else
                    carButton4.setText("Tiada");
            } else
                carButton4.setText(carNumber4);

            if ((carNumber5.equals("Empty") || carNumber5.length() < 2))
            {
                if (language == 0)
                    carButton5.setText("Empty");
                else if (language == 2)
                    carButton5.setText("未注册车号");
                else
                    carButton5.setText("Tiada");
            } else
                carButton5.setText(carNumber5);

            if ((carNumber6.equals("Empty") || carNumber6.length() < 2))
            {
                if (language == 0)
                    carButton6.setText("Empty");
                else if (language == 2)
                    carButton6.setText("未注册车号");
                else
                    carButton6.setText("Tiada");
            } else
                carButton6.setText(carNumber6);
        }
    }

    /**
     * execute gets a String[], so the cast works; requestCarData ignores the contents.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return requestCarData((String[])objects);
    }

    /**
     * AsyncTask calls this on the UI thread, which lets showResult change the views.
     */
    @Override
    protected void onPostExecute(Object o) {
        showResult((Boolean)o);
    }
}
}
