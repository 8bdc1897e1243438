/*
 * Opens the camera as a barcode scanner as soon as the screen starts. The first code read is
 * returned to the caller as extra "code" with RESULT_OK, and the screen finishes. On Android M and
 * later it first requests camera permission with request code 1909; the callback saves the outcome
 * to "FlexiKey" and opens the camera if a scan is waiting. The scanning flag ties together back
 * press, onStop/onRestart and that callback, so the camera is only stopped or started while a scan
 * is in progress. Leaving without a scan returns RESULT_CANCELED with an empty code, and a device
 * without a camera gets a localized error dialog.
 */
package my.com.welrora.smartselangorparking;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CompoundPayActivity extends Activity implements ZXingScannerView.ResultHandler {
    public int language;
    private ZXingScannerView scannerView;
    final Context context = this;
    public boolean cameraAllowed;
    public String scannedCode, confirmAnswer, compoundPayment;
    public String placeholder = "Empty", chosenPbt, fromSummon = "No";
    public String compoundCount = "0";

    @TargetApi(Build.VERSION_CODES.M)
    public void requestCameraPermission() {
        // Only a permission that is not yet granted is requested, so an already-granted camera
        // causes no prompt.
        int camera = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1909);
        }
    }
    @Override
    public void handleResult(Result rawResult) {
        SoundPool soundPool;
        int soundId;
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.beepshort, 1);
        soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1f);
        // The beep's MediaPlayer releases itself when playback completes, so nothing else has to
        // free it.
        MediaPlayer mp = MediaPlayer.create(context, R.raw.beepshort);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
        // The camera is stopped and scanning is cleared before finishing, so onStop does not try
        // to stop the camera again.
        scannerView.stopCamera();
        scanning = false;
        scannedCode = rawResult.getText();
        Intent barcodeScan = new Intent();
        barcodeScan.putExtra("code", scannedCode);
        setResult(Activity.RESULT_OK, barcodeScan);
        finish();
    }
    public boolean scanning = false;
    public void showDialog(String title , String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.confirmation_dialog_ok);
        dialog.setTitle(title);
        Button okButton = (Button) dialog.findViewById(R.id.confirmOK);
        TextView confirmTextView = (TextView)dialog.findViewById(R.id.confirmTextView);
        confirmTextView.setText(message);
        if (language == 2)
            okButton.setText("确认");
        else
            okButton.setText("OK");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("Yes".equals(confirmAnswer))
                {
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    public boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    public void backClicked(View vw) {
        onBackPressed();
    }
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int permRequest, String permissions[], int[] grantResults) {
        // Other request codes are passed to the superclass and otherwise ignored.
        if (permRequest != 1909) {super.onRequestPermissionsResult(permRequest,permissions,grantResults); return;}
        for (int pidx = 0; pidx < permissions.length; pidx ++) shouldShowRequestPermissionRationale(permissions[pidx]);
        // cameraAllowed ends up reflecting the last listed permission; only CAMERA is requested,
        // so there is a single entry.
        for (int pidx = 0; pidx < permissions.length; pidx ++) {
            if (grantResults[pidx] == PackageManager.PERMISSION_GRANTED) {
                Log.v("Flexi","Permission Granted: " + permissions[pidx]);
                cameraAllowed = true;
            }
            else if (grantResults[pidx] == PackageManager.PERMISSION_DENIED) {
                Log.v("Flexi","Permission` Denied: " + permissions[pidx]);
                cameraAllowed = false;
            }
        }
        savePreferences();
        // The scan that onCreate started before the grant could not open the camera; it opens now.
        if (cameraAllowed && scanning) scannerView.startCamera();
    }
    public void loadPreferences() {
        try {
            SharedPreferences preferences = getSharedPreferences("FlexiKey",Context.MODE_PRIVATE);
            // Defaults to false, but below Android M it is forced to true because permissions
            // there are granted at install time.
            cameraAllowed = preferences.getBoolean("camera_allowed",false);
            compoundPayment = preferences.getString("compoundPayment","0");
            chosenPbt = preferences.getString("PbtChosen","SMART SELANGOR PARKING");
            int currentapiVersion = Build.VERSION.SDK_INT;
            fromSummon = preferences.getString("from_summon","No");
            if (currentapiVersion < Build.VERSION_CODES.M)
                cameraAllowed = true;
        }
        catch (Exception e) {
            Log.v("Flexi","Exception in readlog "+e.getMessage());
        }
    }
    public void savePreferences() {
        try {
            SharedPreferences prefs = getSharedPreferences("FlexiKey",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("camera_allowed", cameraAllowed);
            editor.commit();
        }
        catch (Exception e) {
        }
    }
    public void hideKeyboard(View vw) {
        if(vw != null){

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vw.getWindowToken(), 0);
        }
    }
    @Override
    public void onBackPressed() {
        // Both branches return RESULT_CANCELED with an empty code; only an active scan also needs
        // the camera stopped.
        if (scanning) {
            scanning = false;
            scannerView.stopCamera();
            Intent barcodeScan = new Intent();
            barcodeScan.putExtra("code", "");
            setResult(Activity.RESULT_CANCELED, barcodeScan);
            finish();
        }
        else {
            Intent barcodeScan = new Intent();
            barcodeScan.putExtra("code", "");
            setResult(Activity.RESULT_CANCELED, barcodeScan);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
        // A missing language extra defaults to 0, English.
        language = getIntent().getIntExtra("language", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestCameraPermission();
        }
        // The scan starts right after the permission request without waiting for an answer; the
        // permission callback opens the camera once access is granted.
        startscan(null);
    }

    /**
     * A scan in progress lets the camera go while the screen is out of sight, and takes it again
     * when the screen comes back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (scanning) scannerView.stopCamera();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (scanning) scannerView.startCamera();
    }
    public void startscan(View vw) {
        // Without a camera, scannerView stays unset and scanning stays false, so the lifecycle and
        // back handlers never touch the scanner.
        if (hasCamera()) {
            scanning = true;
            scannerView = new ZXingScannerView(this);
            setContentView(scannerView);
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
        else {
            if (language == 0)
                showDialog("Error","Rear Facing Camera Unavailable");
            else if(language == 2)
                showDialog("错误","后方相机不可用");
            else
                showDialog("Info","Tiada kamera belakang");
        }
    }
}
