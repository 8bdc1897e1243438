/*
 * Drives a screen for up to six stored vehicles: it shows each car's parking and residential
 * timers, the account balance and server messages, and sends QR gate scans. readPreferences loads
 * shared state from the "FlexiKey" preferences, and onResume restarts every Handler chain before
 * refreshAccount posts a flag 1 ServerRequestTask. That task's doInBackground writes the JSON
 * reply straight into this fragment's public fields. Its onPostExecute then saves them, shows the
 * balance and dialogs, may fetch an advert (flag 5) and calls updateCarDisplay to restart the
 * timers from the new values. A scan comes back through onActivityResult and is sent as flag 6,
 * followed by another refresh. sessionRunnable sends the user to the login page once sessionExpiry
 * passes, and every user action pushes that expiry forward through resetSessionTimer.
 */
package my.com.welrora.smartselangorparking.payment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import my.com.welrora.smartselangorparking.ChoosePBTActivity;
import my.com.welrora.smartselangorparking.CompoundPayActivity;
import my.com.welrora.smartselangorparking.LoginPageActivity;
import my.com.welrora.smartselangorparking.R;

import org.json.JSONObject;

public class GatedParkingFragment extends Fragment {

	/**
	 * Read from the "location" preference (default "Selangor"), sent as the "location" parameter
	 * of every request and passed on to the scanner activity.
	 */
	public String location;
	public String serverVersion;
	public String agree;
	public String advertOn;
	public String monthlyEnabled;
	/**
	 * This field and the credit, iPay, fee, merchant and transfer fields below are set only from a
	 * flag 1 to 3 reply and are stored again by savePreferences; this class only copies them.
	 */
	public String urlPost, urlRet, urlEnc;
	public String payment;
	public String multiMonthOn;
	public String credit5, credit10, credit20, credit50, credit100, credit150;
	public String iPayBank, iPayId, iPayBankFull, iPayIdFull;
	public String merchantCode, merchantKey, iPayTest;
	public String fee, fee2, fee3;
	public String backEnd;
	public String credit5Display, credit10Display, credit20Display, credit50Display, credit100Display,
			credit150Display;
	public ImageView adView;
	public String userName;
	public String testUrl;
	public String adWebUrl;
	public String appLink;
	public String pbtPicChosen;
	public String pbtGreetPicChosen;
	public String pbtChosen;
	public String concessionPic;
	/**
	 * Lists kept as "::"-separated strings, two entries in the defaults; read from preferences,
	 * replaced by the account reply and forwarded to ChoosePBTActivity; pbtLoc also decides
	 * whether the QR button shows.
	 */
	public String pbt, pbtDesc, pbtDomain, pbtLoc, pbtPic, pbtGreetPic, pbtMsg, pbtTitle;
	public String appLinkStore;
	public String gType;
	public String helpLine;
	public String web1, web2;
	public String mail;
	public String advertWebUrl;
	public String car1Payable, car2Payable, car3Payable, car4Payable, car5Payable, car6Payable;

	public TextView balanceText, vehicleText, balanceView, errorText;
	public Button carNumberButton;
	public ImageButton backButton, nextButton, aboutButton;
	/**
	 * Read from the "lang" preference: 0 picks the English texts, 2 the _cn resources, and most
	 * other branches treat any other value as the _bm texts.
	 */
	public int language;
	public ImageButton qrButton;

	/**
	 * Outer field written by every ServerRequestTask constructor with that task's car index and
	 * sent as "whichCar"; the last task built decides the value.
	 */
	String whichCar;
	public double dailyPassDisplay;
	public String gst;

	public String reminderExtra, reminderTime, payDuration, monthlyCostDisplay;
	public String smsNumber, smsVerified, litsPic, portalText1, portalText2, transferText, qrTopup;
	public String paymentText, paymentLocation, msgUpdate, topupRequired, parkRate;
	public String residentialEnabled, residentialValue, residentialGateway, residentialFee;

	/**
	 * Seconds of residential pass left, or "Expired"/"Tamat"; updateCarDisplay turns a number into
	 * an end time for the matching resTimer.
	 */
	public String car1TimeRes, car2TimeRes, car3TimeRes, car4TimeRes, car5TimeRes, car6TimeRes;
	/**
	 * Label shown with the residential countdown and, while the parking time is live, as the
	 * vehicle caption.
	 */
	public String car1AreaRes, car2AreaRes, car3AreaRes, car4AreaRes, car5AreaRes, car6AreaRes;
	public String serverTitle;
	public String gatedLocation;

	public String phoneNumber, secret, message, popupMessage, title, version;
	public String adOnLits, adSourceLits, adLinkLits, adId, balanceAmount;
	/**
	 * Either "Expired"/"Tamat" or a count of seconds that updateCarDisplay multiplies by 1000 into
	 * the wall-clock base from which the car's timer counts up.
	 */
	public String car1Time, car2Time, car3Time, car4Time, car5Time, car6Time;
	public String transfer1, transfer2, transfer3, transfer4;

	boolean networkAvailable;
	/**
	 * Wall-clock millisecond deadline set by resetSessionTimer; sessionRunnable compares it with
	 * the current time every ten seconds.
	 */
	public long sessionExpiry;
	/**
	 * Flag of the most recent request: 1 refreshes the account, 5 fetches an advert and 6 sends a
	 * gate scan.
	 */
	public int requestFlag;
	/**
	 * Set in doInBackground just before it builds the request body: "51" for scans and "1"
	 * otherwise; sent as "test".
	 */
	public String testFlag;
	public int pbtLoaded;
	/**
	 * Scan code read from preferences or from the scanner result; each ServerRequestTask copies it
	 * when built, so it must be set before the task is constructed.
	 */
	public String barCode;

	private TextView timerText1, timerText2, tipsText;
	private long requestTime;
	private View progressView;

	public String compoundPayment = "0";
	public int maxCarSelect = 6;

	/**
	 * Parsed parking times in milliseconds, copied into the matching timerBase by
	 * updateCarDisplay.
	 */
	private long carExpiry1 = 0L, carExpiry2 = 0L, carExpiry3 = 0L, carExpiry4 = 0L, carExpiry5 = 0L,
			carExpiry6 = 0L;
	/**
	 * Starting one hour in the future makes each car timer's elapsed value negative, so the timer
	 * shows nothing and stops until updateCarDisplay sets a real base.
	 */
	private long timerBase1 = System.currentTimeMillis() + 3600000L;
	private long timerBase2 = System.currentTimeMillis() + 3600000L;
	private long timerBase3 = System.currentTimeMillis() + 3600000L;
	private long timerBase4 = System.currentTimeMillis() + 3600000L;
	private long timerBase5 = System.currentTimeMillis() + 3600000L;
	private long timerBase6 = System.currentTimeMillis() + 3600000L;
	/**
	 * Handlers made with no Looper argument attach to the looper of the thread that constructs the
	 * fragment; each car timer and each residential timer reposts itself on its own handler.
	 */
	private Handler timerHandler1 = new Handler();
	private Handler timerHandler2 = new Handler();
	private Handler timerHandler3 = new Handler();
	private Handler timerHandler4 = new Handler();
	private Handler timerHandler5 = new Handler();
	private Handler timerHandler6 = new Handler();
	/**
	 * Residential time left in milliseconds, used only to compute resEnd.
	 */
	private long resDuration1 = 0L, resDuration2 = 0L, resDuration3 = 0L, resDuration4 = 0L, resDuration5 = 0L,
			resDuration6 = 0L;
	/**
	 * Wall-clock millisecond end of each residential pass; the resTimer runnables count down to
	 * it.
	 */
	private long resEnd1 = 0L, resEnd2 = 0L, resEnd3 = 0L, resEnd4 = 0L, resEnd5 = 0L, resEnd6 = 0L;
	private Handler resHandler1 = new Handler();
	private Handler resHandler2 = new Handler();
	private Handler resHandler3 = new Handler();
	private Handler resHandler4 = new Handler();
	private Handler resHandler5 = new Handler();
	private Handler resHandler6 = new Handler();

	/**
	 * Scratch value shared by all twelve timer runnables; each run assigns it before reading it,
	 * and they all run on the handler's thread one after another, so they do not mix values.
	 */
	public long elapsed = 0;
	public long remaining = 0;
	public long lastTick = 0;

	final Context activityContext = getActivity();

	public int initialCar = 1;

	/**
	 * 30 × 60 × 1000 = 1,800,000 ms.
	 */
	public long halfHourMillis = 30*60*1000;
	public double halfHourCost = 0.5;

	/**
	 * Default rates until a flag 1 to 3 reply supplies flexi_daily, flexi_monthly and park_value;
	 * savePreferences stores them as strings, e.g. "10.0".
	 */
	public double dailyPass = 10.0;
	public double monthlyPass = 100.0;

	/**
	 * 10 × 60 × 1000 = 600,000 ms until readPreferences replaces it with the "notification"
	 * preference in seconds (default 300, so 300,000 ms).
	 */
	public long notificationTime = 10*60*1000;

	/**
	 * Placeholder text until readPreferences loads the stored plates or the R.string.empty text.
	 */
	public String car1Number = "Empty";
	public String car2Number = "Empty";
	public String car3Number = "Empty";
	public String car4Number = "Empty";
	public String car5Number = "Empty";
	public String car6Number = "Empty";

	/**
	 * Current slot, 1 to maxCarSelect; stored as "carSelect", and previousCar and nextCar wrap it
	 * around at both ends.
	 */
	public int selectedCarIndex = 1;

	public String serverMessage="",msgCompound1="",msgCompound2="",msgCompound3="",msgCompound4="",msgCompound5="",msgCompound6="",
			reminder1="",reminder2="",reminder3="",reminder4="",reminder5="",reminder6="";

	/**
	 * Two minutes until readPreferences loads the "timeOut" preference (seconds, default 60, so
	 * 60,000 ms) or a reply sets "timeout" × 1000.
	 */
	public long sessionTimeout = 120000;

	private Handler tipsHandler = new Handler();
	public long tipsInterval = 5000;
	/**
	 * 1 means the next tips tick shows the server message; 0 means it shows the selected car's
	 * compound message.
	 */
	public int tipsPhase = 1;

	private Handler idleHandler = new Handler();
	public long defaultDelay = 3000;
	public int initialState = 1;

	/**
	 * While true, previousCar, nextCar and topUp skip their work.
	 */
	public int pendingCount = 0;
	public boolean busy = false;
	/**
	 * Starts true so that the first topUp with a network refreshes the account; onPostExecute sets
	 * it from the outcome of each request.
	 */
	public boolean networkError = true;
	public int firstTime = 0;

	// Sends the user back to the login page once the session has timed out.
	private Runnable sessionRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: with sessionTimeout 60,000 ms and a reset at time T, remaining goes
			// negative just after T + 60 s; checks run every ten seconds, so the jump to login
			// comes 60 to 70 s after the last reset.
			remaining = sessionExpiry - System.currentTimeMillis();
			if (remaining < 0L) {
				timerHandler1.removeCallbacks(this);
				Log.v("Flexi", "Timer reached, refresh app");
				// stopTimers clears the tips, timer and session callbacks before the login
				// activity starts with "auto_login" set to "yes" and this activity finishes.
				stopTimers();
				Intent intent = new Intent(getActivity(), LoginPageActivity.class);
				intent.putExtra("auto_login", "yes");
				startActivity(intent);
				getActivity().finish();
			}
			timerHandler1.postDelayed(this, 10000L);
		}
	};

	// Alternates the tips text between the compound message of the selected car and the server message.
	private Runnable tipsRunnable = new Runnable() {
		@Override
		public void run() {
			Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
			fadeIn.setDuration(1000L);
			Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
			fadeOut.setDuration(1000L);
			// In phase 0 showCar also restarts the selected car's two timers and rewrites the tips
			// text with that car's compound message.
			if (tipsPhase == 0) {
				tipsText.startAnimation(fadeOut);
				showCar(selectedCarIndex);
				tipsText.startAnimation(fadeIn);
				tipsPhase = 1;
			} else if (tipsPhase == 1) {
				tipsText.startAnimation(fadeOut);
				// message is the "message" preference loaded by readPreferences, not the
				// serverMessage from the reply.
				tipsText.setText(message);
				tipsText.startAnimation(fadeIn);
				tipsPhase = 0;
			}
			// The tips text changes every tipsInterval (5000 ms by default). onResume schedules
			// the first change one interval after it runs.
			tipsHandler.postDelayed(this, tipsInterval);
		}
	};

	// Shows the time elapsed since the parking time of car 1.
	private Runnable carTimer1 = new Runnable() {
		@Override
		public void run() {
			// Worked example: elapsed 90,061,000 ms gives 90,061 s, so days = 1, hours = 25 % 24 =
			// 1, minutes = 1501 % 60 = 1 and seconds = 1; language 0 then shows "1 day". Elapsed
			// 3,725,000 ms gives "1:02:05", with the hours not padded.
			elapsed = System.currentTimeMillis() - timerBase1;
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				// The timer keeps ticking for every car, but only the selected car's timer writes
				// into the shared timerText1.
				if (selectedCarIndex == 1) {
					String text;
					// English is the only branch with a singular and plural form: exactly one day
					// prints "1 day", more prints "N days", and zero days falls through to
					// H:MM:SS. The other branches print the day count with a fixed suffix as soon
					// as one full day has passed.
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText1.setText(text);
				}
				// The runnable reposts itself each second, so the text refreshes for as long as
				// elapsed stays positive.
				timerHandler1.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 1) {
					timerText1.setText("");
				}
				// An expired car's base lies an hour in the future, so its chain ends here on the
				// first run; showCar or updateCarDisplay must post it again.
				timerHandler1.removeCallbacks(this);
			}
		}
	};

	/**
	 * Same count-up display as carTimer1, for car 2 on timerHandler2; it also writes into
	 * timerText1, but only while car 2 is selected.
	 */
	private Runnable carTimer2 = new Runnable() {
		@Override
		public void run() {
			elapsed = System.currentTimeMillis() - timerBase2;
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 2) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText1.setText(text);
				}
				timerHandler2.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 2) {
					timerText1.setText("");
				}
				timerHandler2.removeCallbacks(this);
			}
		}
	};

	/**
	 * Count-up display for car 3 on timerHandler3.
	 */
	private Runnable carTimer3 = new Runnable() {
		@Override
		public void run() {
			elapsed = System.currentTimeMillis() - timerBase3;
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 3) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText1.setText(text);
				}
				timerHandler3.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 3) {
					timerText1.setText("");
				}
				timerHandler3.removeCallbacks(this);
			}
		}
	};

	/**
	 * Count-up display for car 4 on timerHandler4.
	 */
	private Runnable carTimer4 = new Runnable() {
		@Override
		public void run() {
			elapsed = System.currentTimeMillis() - timerBase4;
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 4) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText1.setText(text);
				}
				timerHandler4.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 4) {
					timerText1.setText("");
				}
				timerHandler4.removeCallbacks(this);
			}
		}
	};

	/**
	 * Count-up display for car 5 on timerHandler5.
	 */
	private Runnable carTimer5 = new Runnable() {
		@Override
		public void run() {
			elapsed = System.currentTimeMillis() - timerBase5;
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 5) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText1.setText(text);
				}
				timerHandler5.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 5) {
					timerText1.setText("");
				}
				timerHandler5.removeCallbacks(this);
			}
		}
	};

	/**
	 * Count-up display for car 6 on timerHandler6.
	 */
	private Runnable carTimer6 = new Runnable() {
		@Override
		public void run() {
			elapsed = System.currentTimeMillis() - timerBase6;
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 6) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText1.setText(text);
				}
				timerHandler6.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 6) {
					timerText1.setText("");
				}
				timerHandler6.removeCallbacks(this);
			}
		}
	};

	// Counts down the residential pass time of car 1.
	private Runnable resTimer1 = new Runnable() {
		@Override
		public void run() {
			// Worked example: car1TimeRes "7200" sets resEnd1 to now + 7,200,000 ms, so the first
			// tick finds 7,200 s left and shows the area label above "2:00:00".
			elapsed = resEnd1 - System.currentTimeMillis();
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 1) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					// The residential text has two lines: the car's area label, then the time
					// left.
					timerText2.setVisibility(View.VISIBLE);
					timerText2.setText(car1AreaRes + "\n" + text);
				}
				resHandler1.postDelayed(this, 1000L);
			} else {
				// When the pass has run out, the selected car's residential text is hidden rather
				// than cleared.
				if (selectedCarIndex == 1) {
					timerText2.setVisibility(View.INVISIBLE);
				}
				// SystemClock.uptimeMillis counts from boot and is far smaller than the wall-clock
				// time, so a later run also finds no time left and hides the text again.
				resEnd1 = SystemClock.uptimeMillis();
				resHandler1.removeCallbacks(this);
			}
		}
	};

	/**
	 * Residential countdown for car 2, writing into timerText2 only while car 2 is selected.
	 */
	private Runnable resTimer2 = new Runnable() {
		@Override
		public void run() {
			elapsed = resEnd2 - System.currentTimeMillis();
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 2) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText2.setVisibility(View.VISIBLE);
					timerText2.setText(car2AreaRes + "\n" + text);
				}
				resHandler2.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 2) {
					timerText2.setVisibility(View.INVISIBLE);
				}
				resEnd2 = SystemClock.uptimeMillis();
				resHandler2.removeCallbacks(this);
			}
		}
	};

	/**
	 * Residential countdown for car 3 on resHandler3.
	 */
	private Runnable resTimer3 = new Runnable() {
		@Override
		public void run() {
			elapsed = resEnd3 - System.currentTimeMillis();
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 3) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText2.setVisibility(View.VISIBLE);
					timerText2.setText(car3AreaRes + "\n" + text);
				}
				resHandler3.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 3) {
					timerText2.setVisibility(View.INVISIBLE);
				}
				resEnd3 = SystemClock.uptimeMillis();
				resHandler3.removeCallbacks(this);
			}
		}
	};

	/**
	 * Residential countdown for car 4 on resHandler4.
	 */
	private Runnable resTimer4 = new Runnable() {
		@Override
		public void run() {
			elapsed = resEnd4 - System.currentTimeMillis();
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 4) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText2.setVisibility(View.VISIBLE);
					timerText2.setText(car4AreaRes + "\n" + text);
				}
				resHandler4.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 4) {
					timerText2.setVisibility(View.INVISIBLE);
				}
				resEnd4 = SystemClock.uptimeMillis();
				resHandler4.removeCallbacks(this);
			}
		}
	};

	/**
	 * Residential countdown for car 5 on resHandler5.
	 */
	private Runnable resTimer5 = new Runnable() {
		@Override
		public void run() {
			elapsed = resEnd5 - System.currentTimeMillis();
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 5) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText2.setVisibility(View.VISIBLE);
					timerText2.setText(car5AreaRes + "\n" + text);
				}
				resHandler5.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 5) {
					timerText2.setVisibility(View.INVISIBLE);
				}
				resEnd5 = SystemClock.uptimeMillis();
				resHandler5.removeCallbacks(this);
			}
		}
	};

	/**
	 * Residential countdown for car 6 on resHandler6.
	 */
	private Runnable resTimer6 = new Runnable() {
		@Override
		public void run() {
			elapsed = resEnd6 - System.currentTimeMillis();
			if (elapsed > 0L) {
				int totalSeconds = (int) (elapsed / 1000L);
				int totalMinutes = totalSeconds / 60;
				int totalHours = totalSeconds / 3600;
				int days = totalSeconds / 86400;
				int seconds = totalSeconds % 60;
				int minutes = totalMinutes % 60;
				int hours = totalHours % 24;
				if (selectedCarIndex == 6) {
					String text;
					if (language == 0) {
						if (days > 1) {
							text = days + " days";
						} else if (days != 1) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " day";
						}
					} else if (language == 2) {
						if (days <= 0) {
							text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
						} else {
							text = days + " \u5929";
						}
					} else if (days <= 0) {
						text = hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
					} else {
						text = days + " hari";
					}
					timerText2.setVisibility(View.VISIBLE);
					timerText2.setText(car6AreaRes + "\n" + text);
				}
				resHandler6.postDelayed(this, 1000L);
			} else {
				if (selectedCarIndex == 6) {
					timerText2.setVisibility(View.INVISIBLE);
				}
				resEnd6 = SystemClock.uptimeMillis();
				resHandler6.removeCallbacks(this);
			}
		}
	};

	/**
	 * Shows or hides the loading spinner. From API 13 on it fades the view over the platform's
	 * short animation time, making the view visible first so a fade-in can be seen. The end
	 * listener sets the final visibility, so a fade-out ends as GONE. Any exception, for example
	 * when progressView has not been found yet, is only logged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			try {
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
				progressView.setVisibility(show ? View.VISIBLE : View.GONE);
				progressView.animate().setDuration(shortAnimTime).alpha(show ? 1.0F : 0.0F)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animator) {
								progressView.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						});
			} catch (Exception e) {
				Log.v("Flexi", "Exception in gated loading icon");
			}
		} else {
			progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is shared with the pay-parking screen, so the same view IDs serve both.
		View view = inflater.inflate(R.layout.fragment_pay_parking, container, false);
		aboutButton = (ImageButton) view.findViewById(R.id.aboutBtn);
		errorText = (TextView) view.findViewById(R.id.errorText);
		balanceText = (TextView) view.findViewById(R.id.BalanceText);
		timerText1 = (TextView) view.findViewById(R.id.timerValue1);
		timerText2 = (TextView) view.findViewById(R.id.timerValue2);
		carNumberButton = (Button) view.findViewById(R.id.CarNumber1);
		tipsText = (TextView) view.findViewById(R.id.tipsText);
		balanceView = (TextView) view.findViewById(R.id.balanceView);
		backButton = (ImageButton) view.findViewById(R.id.backBtn);
		nextButton = (ImageButton) view.findViewById(R.id.nextBtn);
		vehicleText = (TextView) view.findViewById(R.id.vehicleText);
		adView = (ImageView) view.findViewById(R.id.adView);
		qrButton = (ImageButton) view.findViewById(R.id.qrButton);
		errorText.setVisibility(View.INVISIBLE);
		// Preferences must be loaded before the next steps, which read language, popupMessage,
		// pbtLoc and barCode.
		readPreferences();
		Picasso.with(getActivity()).load(R.drawable.flexi_parking_logo).into(aboutButton);
		int balanceLabel;
		if (language == 0) {
			balanceLabel = R.string.balance;
		} else if (language == 2) {
			balanceLabel = R.string.balance_cn;
		} else {
			balanceLabel = R.string.balance_bm;
		}
		balanceView.setText(getString(balanceLabel));
		// A pending popup is shown once and then cleared from storage, so the next
		// readPreferences, such as the one in onResume, finds it empty. An exception, for example
		// from a null popupMessage, skips both steps.
		try {
			if (popupMessage.length() > 1) {
				showMessageDialog(getActivity(), title, popupMessage);
			}
			clearPopupMessage();
		} catch (Exception e) {
		}
		// The about button plays a zoom animation, then after 100 ms opens ChoosePBTActivity with
		// the account and area data and finishes this activity.
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
				aboutButton.startAnimation(animation);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(getActivity(), ChoosePBTActivity.class);
						intent.putExtra("phone_number", phoneNumber);
						intent.putExtra("language", language);
						intent.putExtra("secret", secret);
						intent.putExtra("message", "");
						intent.putExtra("title", "");
						intent.putExtra("testurl3", "main.php");
						intent.putExtra("testurl2", "operator.example");
						intent.putExtra("pbt", pbt);
						intent.putExtra("pbtDesc", pbtDesc);
						intent.putExtra("pbtDomain", pbtDomain);
						intent.putExtra("pbtLoc", pbtLoc);
						intent.putExtra("pbtPic", pbtPic);
						intent.putExtra("pbtGreetPic", pbtGreetPic);
						intent.putExtra("concessionPic", concessionPic);
						intent.putExtra("pbtMsg", pbtMsg);
						intent.putExtra("pbtTitle", pbtTitle);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						getActivity().finish();
					}
				}, 100L);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				nextCar();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				previousCar();
			}
		});
		final GatedParkingFragment fragment = this;
		// The scanner is started through this fragment with request code 1930, so its result comes
		// back to onActivityResult here and not to the host activity.
		carNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				// Without the camera permission the scanner is not opened, and the user is told
				// and asked for it instead.
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(getActivity(), CompoundPayActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("language", language);
					intent.putExtra("secret", secret);
					intent.putExtra("title", title);
					intent.putExtra("message", message);
					intent.putExtra("testurl", testUrl);
					intent.putExtra("location", location);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					fragment.startActivityForResult(intent, 1930);
				} else {
					String dialogTitle;
					int errorRes;
					if (language == 0) {
						dialogTitle = "No permission";
						errorRes = R.string.camera_error;
					} else if (language == 2) {
						dialogTitle = "\u6ca1\u6709\u6743\u9650";
						errorRes = R.string.camera_error_cn;
					} else {
						dialogTitle = "Tiada kebenaran";
						errorRes = R.string.camera_error_bm;
					}
					showMessageDialog(getActivity(), dialogTitle, getString(errorRes));
					// The permission result comes back with request code 1909 in
					// onRequestPermissionsResult; the user has to tap again after granting it.
					requestCameraPermission();
				}
			}
		});
		timerText1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(getActivity(), CompoundPayActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("language", language);
					intent.putExtra("secret", secret);
					intent.putExtra("title", title);
					intent.putExtra("message", message);
					intent.putExtra("testurl", testUrl);
					intent.putExtra("location", location);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					fragment.startActivityForResult(intent, 1930);
				} else {
					String dialogTitle;
					int errorRes;
					if (language == 0) {
						dialogTitle = "No permission";
						errorRes = R.string.camera_error;
					} else if (language == 2) {
						dialogTitle = "\u6ca1\u6709\u6743\u9650";
						errorRes = R.string.camera_error_cn;
					} else {
						dialogTitle = "Tiada kebenaran";
						errorRes = R.string.camera_error_bm;
					}
					showMessageDialog(getActivity(), dialogTitle, getString(errorRes));
					requestCameraPermission();
				}
			}
		});
		timerText1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(getActivity(), CompoundPayActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("language", language);
					intent.putExtra("secret", secret);
					intent.putExtra("title", title);
					intent.putExtra("message", message);
					intent.putExtra("testurl", testUrl);
					intent.putExtra("location", location);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					fragment.startActivityForResult(intent, 1930);
				} else {
					String dialogTitle;
					int errorRes;
					if (language == 0) {
						dialogTitle = "No permission";
						errorRes = R.string.camera_error;
					} else if (language == 2) {
						dialogTitle = "\u6ca1\u6709\u6743\u9650";
						errorRes = R.string.camera_error_cn;
					} else {
						dialogTitle = "Tiada kebenaran";
						errorRes = R.string.camera_error_bm;
					}
					showMessageDialog(getActivity(), dialogTitle, getString(errorRes));
					requestCameraPermission();
				}
			}
		});
		// The QR button is shown only when the upper-cased pbtLoc contains "PARKING"; the tips
		// text is placed below the QR button in that case and below timerValue2 otherwise.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tipsText.getLayoutParams();
		if (pbtLoc.toUpperCase().contains("PARKING")) {
			qrButton.setVisibility(View.VISIBLE);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.qrButton);
		} else {
			qrButton.setVisibility(View.INVISIBLE);
			layoutParams.addRule(RelativeLayout.BELOW, R.id.timerValue2);
		}
		qrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(getActivity(), CompoundPayActivity.class);
					intent.putExtra("phone_number", phoneNumber);
					intent.putExtra("language", language);
					intent.putExtra("secret", secret);
					intent.putExtra("title", title);
					intent.putExtra("message", message);
					intent.putExtra("testurl", testUrl);
					intent.putExtra("location", location);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					fragment.startActivityForResult(intent, 1930);
				} else {
					String dialogTitle;
					int errorRes;
					if (language == 0) {
						dialogTitle = "No permission";
						errorRes = R.string.camera_error;
					} else if (language == 2) {
						dialogTitle = "\u6ca1\u6709\u6743\u9650";
						errorRes = R.string.camera_error_cn;
					} else {
						dialogTitle = "Tiada kebenaran";
						errorRes = R.string.camera_error_bm;
					}
					showMessageDialog(getActivity(), dialogTitle, getString(errorRes));
					requestCameraPermission();
				}
			}
		});
		progressView = view.findViewById(R.id.login_progress);
		// Starts the session deadline now, before onResume sets it again.
		resetSessionTimer();
		// A stored code longer than five characters counts as a scan still to be sent. For
		// example, a six-character code triggers the flag 6 request here, for the vehicle stored
		// with it (the button does not show a car yet).
		if (barCode.length() > 5) {
			requestFlag = 6;
			// The task copies barCode when built, and doInBackground clears the stored copy, so
			// the same code is not sent again on the next view creation.
			new ServerRequestTask(getActivity(), phoneNumber, 0.0,
					getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).getString("vehicle_number", ""), 0L, "", "", "",
					"", "", "", requestFlag, selectedCarIndex).execute("");
		}
		return view;
	}

	/**
	 * Handles the scanner result. readPreferences first reloads the phone number, secret, language
	 * and test URL the request needs. It also reloads barCode, so the scanned code has to be
	 * assigned after it and before the task is built.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		readPreferences();
		// Only an OK result carries the "code" extra.
		if (requestCode == 1930 && resultCode == Activity.RESULT_OK) {
			showProgress(true);
			barCode = data.getStringExtra("code");
			Log.v("Flexi", "Scanned result in gated fragment " + barCode);
			requestFlag = 6;
			// The car sent is whatever text the car button shows, which can be the empty-slot
			// label.
			new ServerRequestTask(getActivity(), phoneNumber, 0.0, carNumberButton.getText().toString(), 0L, "", "", "",
					"", "", "", requestFlag, selectedCarIndex).execute("");
		}
		// This check ignores the request code, so any cancelled result shows the scan-cancelled
		// note.
		if (resultCode == Activity.RESULT_CANCELED) {
			String dialogTitle;
			int textRes;
			if (language == 0) {
				dialogTitle = "Info";
				textRes = R.string.scan_canceled;
			} else if (language == 2) {
				dialogTitle = "\u4fe1\u606f";
				textRes = R.string.scan_canceled_cn;
			} else {
				dialogTitle = "Info";
				textRes = R.string.scan_canceled_bm;
			}
			showMessageDialog(getActivity(), dialogTitle, getActivity().getString(textRes));
		}
	}

	/**
	 * Handles only request code 1909 from requestCameraPermission: it logs each grant or denial
	 * and then stores the preferences. Any other code goes to the superclass.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 1909) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			for (int i = 0; i < permissions.length; i++) {
				shouldShowRequestPermissionRationale(permissions[i]);
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					Log.v("Flexi", "Permission Granted: " + permissions[i]);
				} else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					Log.v("Flexi", "Permission` Denied: " + permissions[i]);
				}
			}
			savePreferences();
		}
	}

	/**
	 * Shows a one-button dialog with the logo. When the stored topup_required flag is "Yes", OK
	 * calls topUp; otherwise it only extends the session. Either way the dialog is then dismissed.
	 */
	public void showMessageDialog(Context context, String dialogTitle, String dialogText) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.confirmation_dialog_ok_pic);
		dialog.setTitle(dialogTitle);
		Button okButton = (Button) dialog.findViewById(R.id.confirmOK);
		TextView textView = (TextView) dialog.findViewById(R.id.confirmTextView);
		ImageView picture = (ImageView) dialog.findViewById(R.id.dialog_pic);
		textView.setText(dialogText);
		// Language 2 gets the _cn OK text; every other language shows "OK".
		okButton.setText(language == 2 ? "\u786e\u8ba4" : "OK");
		Picasso.with(getActivity()).load(R.drawable.flexi_parking_logo).into(picture);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				if (topupRequired.equals("Yes")) {
					topUp(null);
				} else {
					resetSessionTimer();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestCameraPermission() {
		int cameraPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
		List<String> permissions = new ArrayList<>();
		if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
			permissions.add(Manifest.permission.CAMERA);
		}
		if (!permissions.isEmpty()) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), 1909);
		}
	}

	/**
	 * Copies the stored state into fields. Any exception, for example when the fragment has no
	 * activity, is only logged. Fields read before the failure keep their new values and the rest
	 * keep their old ones.
	 */
	public void readPreferences() {
		try {
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE);
			// Default 1 when no car has been chosen yet.
			selectedCarIndex = sharedPreferences.getInt("carSelect", 1);
			sessionTimeout = sharedPreferences.getInt("timeOut", 60) * 1000;
			adOnLits = sharedPreferences.getString("adOnLits", "0");
			adSourceLits = sharedPreferences.getString("adSourceLits", "");
			adLinkLits = sharedPreferences.getString("adLinkLits", "");
			adWebUrl = sharedPreferences.getString("adWeb", "");
			appLink = sharedPreferences.getString("appLink", "");
			// phoneNumber is assigned further down, so the default here is the value left by the
			// previous call.
			userName = sharedPreferences.getString("name", phoneNumber);
			firstTime = sharedPreferences.getInt("first_time", 0);
			notificationTime = sharedPreferences.getInt("notification", 300) * 1000;
			pbtPicChosen = sharedPreferences.getString("PbtPicChosen", "https://www.operator.example/images/logo.png");
			pbtGreetPicChosen = sharedPreferences.getString("PbtGreetPicChosen",
					"https://www.operator.example/images/logo.png");
			pbtChosen = sharedPreferences.getString("PbtChosen", "SMART SELANGOR PARKING");
			// The defaults give two "::"-separated entries each, used until an account reply has
			// been saved.
			pbt = sharedPreferences.getString("PBT", "Majlis Perbandaran Sepang::Majlis Bandaraya Shah Alam");
			pbtDesc = sharedPreferences.getString("PBTdesc", "Sepang, Selangor::Shah Alam, Selangor");
			pbtDomain = sharedPreferences.getString("PbtDomain", "sepang::mbsa");
			pbtLoc = sharedPreferences.getString("PbtLoc", "Sepang::Shah Alam");
			pbtPic = sharedPreferences.getString("PbtPic",
					"https://www.operator.example/images/sepang.png::https://www.operator.example/images/shahalam.png");
			concessionPic = sharedPreferences.getString("concessionPic",
					"https://www.operator.example/images/logo.png::https://www.operator.example/images/logo.png");
			pbtMsg = sharedPreferences.getString("PbtMsg", "Sepang::Shah Alam");
			pbtTitle = sharedPreferences.getString("PbtTitle", "Sepang::Shah Alam");
			pbtGreetPic = sharedPreferences.getString("PbtGreetPic",
					"https://www.operator.example/images/logo.png::https://www.operator.example/images/logo.png");
			// Marks that the area data has been loaded.
			pbtLoaded = 1;
			// Empty slots default to the R.string.empty text, which the rest of the class compares
			// against to detect an empty slot.
			car1Number = sharedPreferences.getString("car1", getActivity().getString(R.string.empty));
			car2Number = sharedPreferences.getString("car2", getActivity().getString(R.string.empty));
			car3Number = sharedPreferences.getString("car3", getActivity().getString(R.string.empty));
			car4Number = sharedPreferences.getString("car4", getActivity().getString(R.string.empty));
			car5Number = sharedPreferences.getString("car5", getActivity().getString(R.string.empty));
			car6Number = sharedPreferences.getString("car6", getActivity().getString(R.string.empty));
			// Parking and residential times default to the R.string.expired text.
			car1Time = sharedPreferences.getString("car1Time", getActivity().getString(R.string.expired));
			car2Time = sharedPreferences.getString("car2Time", getActivity().getString(R.string.expired));
			car3Time = sharedPreferences.getString("car3Time", getActivity().getString(R.string.expired));
			car4Time = sharedPreferences.getString("car4Time", getActivity().getString(R.string.expired));
			car5Time = sharedPreferences.getString("car5Time", getActivity().getString(R.string.expired));
			car6Time = sharedPreferences.getString("car6Time", getActivity().getString(R.string.expired));
			car1TimeRes = sharedPreferences.getString("car1_time_res", getActivity().getString(R.string.expired));
			car2TimeRes = sharedPreferences.getString("car2_time_res", getActivity().getString(R.string.expired));
			car3TimeRes = sharedPreferences.getString("car3_time_res", getActivity().getString(R.string.expired));
			car4TimeRes = sharedPreferences.getString("car4_time_res", getActivity().getString(R.string.expired));
			car5TimeRes = sharedPreferences.getString("car5_time_res", getActivity().getString(R.string.expired));
			car6TimeRes = sharedPreferences.getString("car6_time_res", getActivity().getString(R.string.expired));
			car1AreaRes = sharedPreferences.getString("car1_area_res", getActivity().getString(R.string.expired));
			car2AreaRes = sharedPreferences.getString("car2_area_res", getActivity().getString(R.string.expired));
			car3AreaRes = sharedPreferences.getString("car3_area_res", getActivity().getString(R.string.expired));
			car4AreaRes = sharedPreferences.getString("car4_area_res", getActivity().getString(R.string.expired));
			car5AreaRes = sharedPreferences.getString("car5_area_res", getActivity().getString(R.string.expired));
			car6AreaRes = sharedPreferences.getString("car6_area_res", getActivity().getString(R.string.expired));
			// Compound messages shown in the tips text for each car; an empty string shows
			// nothing.
			msgCompound1 = sharedPreferences.getString("msg_compound1", "");
			msgCompound2 = sharedPreferences.getString("msg_compound2", "");
			msgCompound3 = sharedPreferences.getString("msg_compound3", "");
			msgCompound4 = sharedPreferences.getString("msg_compound4", "");
			msgCompound5 = sharedPreferences.getString("msg_compound5", "");
			msgCompound6 = sharedPreferences.getString("msg_compound6", "");
			reminder1 = sharedPreferences.getString("msgreminder1", "");
			reminder2 = sharedPreferences.getString("msgreminder2", "");
			reminder3 = sharedPreferences.getString("msgreminder3", "");
			reminder4 = sharedPreferences.getString("msgreminder4", "");
			reminder5 = sharedPreferences.getString("msgreminder5", "");
			reminder6 = sharedPreferences.getString("msgreminder6", "");
			version = sharedPreferences.getString("version", "NA");
			// Defaults to "No"; savePreferences also writes "No" back, so a "Yes" answers at most
			// one OK press after it is stored.
			topupRequired = sharedPreferences.getString("topup_required", "No");
			agree = sharedPreferences.getString("agree", "No");
			// Every stored number gets a leading "6". The offline message in onResume strips it
			// again with substring(1).
			phoneNumber = "6" + sharedPreferences.getString("phone", "");
			language = sharedPreferences.getInt("lang", 0);
			message = sharedPreferences.getString("message", "");
			popupMessage = sharedPreferences.getString("message_pop", "");
			title = sharedPreferences.getString("title", "");
			testUrl = sharedPreferences.getString("testurl", "");
			location = sharedPreferences.getString("location", "Selangor");
			// Defaults to "", so the length check in onCreateView skips the scan request.
			barCode = sharedPreferences.getString("barCode", "");
			String hidden = sharedPreferences.getString("hidden", "");
			// Every fifth character of the stored value, in reverse order, makes up the secret.
			String decoded = "";
			for (int i = 0; i < hidden.length(); i++) {
				if (i % 5 == 4) {
					decoded = hidden.substring(i, i + 1) + decoded;
				}
			}
			// Worked example with a ten-character stored value: indices 4 and 9 are taken, the
			// character at index 9 ends up first, and the secret is "6" followed by those two
			// characters. Fewer than five characters give just "6".
			secret = "6" + decoded;
			Log.v("Flexi", "Readlog location in gated parking: " + location);
			Log.v("Flexi", "Readlog barcode in gated parking: " + barCode);
		} catch (Exception e) {
			Log.v("Flexi", "Readlog error: " + e.getMessage());
		}
	}

	/**
	 * Starts an account refresh (flag 1) with zero amount and duration and "0" for all six cars;
	 * onPostExecute saves the reply and redraws the cars.
	 */
	public void refreshAccount() {
		showProgress(true);
		requestFlag = 1;
		new ServerRequestTask(getActivity(), phoneNumber, 0.0, "0", 0L, "0", "0", "0", "0", "0", "0", requestFlag,
				selectedCarIndex).execute("");
	}

	public void stopTimers() {
		// Called before onResume reposts everything and on pause, destroy and session expiry, so
		// no runnable keeps running twice or touches views after the fragment stops.
		try {
			timerHandler1.removeCallbacks(carTimer1);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(carTimer2);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(carTimer3);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(carTimer4);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(carTimer5);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(carTimer6);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(resTimer1);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(resTimer2);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(resTimer3);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(resTimer4);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(resTimer5);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(resTimer6);
		} catch (Exception e) {
		}
		try {
			timerHandler1.removeCallbacks(sessionRunnable);
		} catch (Exception e) {
		}
		try {
			tipsHandler.removeCallbacks(tipsRunnable);
		} catch (Exception e) {
		}
		// Each countdown re-posts itself on its own handler, so those handlers are cleared too.
		for (Handler handler : new Handler[]{timerHandler2, timerHandler3, timerHandler4, timerHandler5, timerHandler6,
				resHandler1, resHandler2, resHandler3, resHandler4, resHandler5, resHandler6}) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Moves to the previous slot, wrapping from 1 to maxCarSelect (6). The change waits 200 ms so
	 * the zoom animation plays first, then it redraws the car, puts the tips back to phase 1 and
	 * stores the choice.
	 */
	public void previousCar() {
		resetSessionTimer();
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
		backButton.startAnimation(animation);
		if (!busy) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (selectedCarIndex > 1) {
						selectedCarIndex = selectedCarIndex - 1;
					} else {
						selectedCarIndex = maxCarSelect;
					}
					showCar(selectedCarIndex);
					tipsPhase = 1;
					// With no full account reply yet, savePreferences stores only the new
					// carSelect.
					savePreferences();
				}
			}, 200L);
		}
	}

	/**
	 * Moves to the next slot, wrapping from maxCarSelect back to 1; for example, 6 becomes 1. The
	 * timing and saving are the same as in previousCar.
	 */
	public void nextCar() {
		resetSessionTimer();
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom);
		nextButton.startAnimation(animation);
		if (!busy) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (selectedCarIndex < maxCarSelect) {
						selectedCarIndex++;
					} else {
						selectedCarIndex = 1;
					}
					showCar(selectedCarIndex);
					tipsPhase = 1;
					savePreferences();
				}
			}, 200L);
		}
	}

	/**
	 * Called from doInBackground off the main thread; commit writes before returning, so the code
	 * is gone from storage before the request is sent.
	 */
	public void clearBarCode() {
		try {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
			editor.putString("barCode", "");
			editor.commit();
		} catch (Exception e) {
			Log.v("Flexi", "Record log gated error: " + e.getMessage());
		}
	}

	/**
	 * Clears the stored popup so it is shown once only.
	 */
	public void clearPopupMessage() {
		try {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
			editor.putString("message_pop", "");
			editor.commit();
		} catch (Exception e) {
			Log.v("Flexi", "Clearing Message Error is " + e.getMessage());
		}
	}

	/**
	 * Stores only the error flag, so the next launch knows the last request failed even when no
	 * reply was saved.
	 */
	public void saveNetworkError() {
		try {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
			editor.putBoolean("network_error", networkError);
			editor.commit();
		} catch (Exception e) {
			Log.v("Flexi", "Recordlog Network Error is " + e.getMessage());
		}
	}

	/**
	 * Stores the gated_location from the last scan reply under "lastLocationGated".
	 */
	public void saveGatedLocation() {
		try {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
			editor.putString("lastLocationGated", gatedLocation);
			editor.commit();
		} catch (Exception e) {
			Log.v("Flexi", "Recordlog Network Error is " + e.getMessage());
		}
	}

	/**
	 * Writes back both the user's state and everything the last account refresh filled in. Before
	 * any account reply has been read in full, only the selected car is written, so the stored
	 * account stays. commit writes synchronously before returning.
	 */
	public void savePreferences() {
		try {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("FlexiKey", Context.MODE_PRIVATE).edit();
			if (paymentLocation == null) {
				editor.putInt("carSelect", selectedCarIndex);
				editor.commit();
				return;
			}
			editor.putString("server_version", serverVersion);
			editor.putInt("carSelect", selectedCarIndex);
			editor.putInt("first_time", firstTime);
			editor.putString("bal", balanceAmount);
			editor.putString("car1", car1Number);
			editor.putString("car2", car2Number);
			editor.putString("car3", car3Number);
			editor.putString("car4", car4Number);
			editor.putString("car5", car5Number);
			editor.putString("car6", car6Number);
			editor.putString("car1Time", car1Time);
			editor.putString("car2Time", car2Time);
			editor.putString("car3Time", car3Time);
			editor.putString("car4Time", car4Time);
			editor.putString("car5Time", car5Time);
			editor.putString("car6Time", car6Time);
			editor.putString("car1_time_res", car1TimeRes);
			editor.putString("car2_time_res", car2TimeRes);
			editor.putString("car3_time_res", car3TimeRes);
			editor.putString("car4_time_res", car4TimeRes);
			editor.putString("car5_time_res", car5TimeRes);
			editor.putString("car6_time_res", car6TimeRes);
			editor.putString("car1_area_res", car1AreaRes);
			editor.putString("car2_area_res", car2AreaRes);
			editor.putString("car3_area_res", car3AreaRes);
			editor.putString("car4_area_res", car4AreaRes);
			editor.putString("car5_area_res", car5AreaRes);
			editor.putString("car6_area_res", car6AreaRes);
			editor.putString("car1_payable", car1Payable);
			editor.putString("car2_payable", car2Payable);
			editor.putString("car3_payable", car3Payable);
			editor.putString("car4_payable", car4Payable);
			editor.putString("car5_payable", car5Payable);
			editor.putString("car6_payable", car6Payable);
			editor.putString("web1", web1);
			editor.putString("web2", web2);
			editor.putString("appLink", appLinkStore);
			editor.putString("help_line", helpLine);
			editor.putString("mail", mail);
			editor.putString("gtype", gType);
			editor.putString("adWeb", advertWebUrl);
			editor.putString("adOnLits", advertOn);
			editor.putString("credit5", credit5);
			editor.putString("credit10", credit10);
			editor.putString("credit20", credit20);
			editor.putString("credit50", credit50);
			editor.putString("credit100", credit100);
			editor.putString("credit150", credit150);
			editor.putString("credit5display", credit5Display);
			editor.putString("credit10display", credit10Display);
			editor.putString("credit20display", credit20Display);
			editor.putString("credit50display", credit50Display);
			editor.putString("credit100display", credit100Display);
			editor.putString("credit150display", credit150Display);
			editor.putString("gst", gst);
			editor.putString("monthly_enabled", monthlyEnabled);
			editor.putString("residential_enabled", residentialEnabled);
			editor.putString("residential_value", residentialValue);
			editor.putString("residential_gateway", residentialGateway);
			editor.putString("residential_fee", residentialFee);
			editor.putString("multiMonthOn", multiMonthOn);
			// The numeric rates are stored as strings via String.valueOf, e.g. 0.5 becomes "0.5".
			editor.putString("monthly_pass", String.valueOf(monthlyPass));
			editor.putString("daily_pass", String.valueOf(dailyPass));
			editor.putString("daily_pass_display", String.valueOf(dailyPassDisplay));
			editor.putString("halfHourCost", String.valueOf(halfHourCost));
			editor.putString("transfer1", transfer1);
			editor.putString("transfer2", transfer2);
			editor.putString("transfer3", transfer3);
			editor.putString("transfer4", transfer4);
			editor.putString("iPayBank", iPayBank);
			editor.putString("iPayID", iPayId);
			editor.putString("iPayBankFull", iPayBankFull);
			editor.putString("iPayIDFull", iPayIdFull);
			editor.putString("fee", fee);
			editor.putString("fee2", fee2);
			editor.putString("fee3", fee3);
			editor.putString("mc", merchantCode);
			editor.putString("mk", merchantKey);
			editor.putString("iPayTest", iPayTest);
			editor.putString("backEnd", backEnd);
			editor.putString("urlPost", urlPost);
			editor.putString("urlRet", urlRet);
			editor.putString("urlEnc", urlEnc);
			editor.putString("gateway", payment);
			editor.putString("PBT", pbt);
			editor.putString("PBTdesc", pbtDesc);
			editor.putString("PbtDomain", pbtDomain);
			editor.putString("PbtLoc", pbtLoc);
			editor.putString("PbtPic", pbtPic);
			editor.putString("concessionPic", concessionPic);
			editor.putString("PbtMsg", pbtMsg);
			editor.putString("PbtTitle", pbtTitle);
			editor.putString("PbtGreetPic", pbtGreetPic);
			editor.putString("compoundPayment", compoundPayment);
			editor.putString("payDuration", payDuration);
			editor.putString("monthly_cost_display", monthlyCostDisplay);
			editor.putString("park_rate", parkRate);
			editor.putString("litsPic", litsPic);
			editor.putString("portalText1", portalText1);
			editor.putString("portalText2", portalText2);
			editor.putString("transferText", transferText);
			editor.putString("qrTopup", qrTopup);
			editor.putString("sms_number", smsNumber);
			editor.putString("sms_verified", smsVerified);
			editor.putString("payment_text", paymentText);
			editor.putString("payment_location", paymentLocation);
			// Both flags are forced back to "No" on every full save.
			editor.putString("from_summon", "No");
			editor.putString("topup_required", "No");
			editor.putBoolean("network_error", networkError);
			editor.commit();
		} catch (Exception e) {
			Log.v("Flexi", "Error recordlog gated parking is " + e.getMessage());
		}
	}

	/**
	 * Example: with sessionTimeout 60,000 ms, calling this at time T sets the deadline to T +
	 * 60,000 ms.
	 */
	public void resetSessionTimer() {
		sessionExpiry = sessionTimeout + System.currentTimeMillis();
	}

	public boolean isNetworkAvailable() {
		// No active network counts as offline.
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Redraws the selected car and restarts all twelve timers from the latest times. Each time
	 * string must be "Expired", "Tamat" or a whole number of seconds, because any other text makes
	 * Long.parseLong throw NumberFormatException out of this method.
	 */
	public void updateCarDisplay(Context context) {
		// Only one of the six blocks matches the selected index; its non-empty plate goes on the
		// button, otherwise the empty label for the current language does.
		if (selectedCarIndex == 1) {
			if (!car1Number.equals(R.string.empty) && !car1Number.equals("")) {
				carNumberButton.setText(car1Number);
			} else if (language == 0) {
				carNumberButton.setText(R.string.empty);
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
			} else {
				carNumberButton.setText(R.string.empty_bm);
			}
		}
		if (selectedCarIndex == 2) {
			if (!car2Number.equals(R.string.empty) && !car2Number.equals("")) {
				carNumberButton.setText(car2Number);
			} else if (language == 0) {
				carNumberButton.setText(R.string.empty);
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
			} else {
				carNumberButton.setText(R.string.empty_bm);
			}
		}
		if (selectedCarIndex == 3) {
			if (!car3Number.equals(R.string.empty) && !car3Number.equals("")) {
				carNumberButton.setText(car3Number);
			} else if (language == 0) {
				carNumberButton.setText(R.string.empty);
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
			} else {
				carNumberButton.setText(R.string.empty_bm);
			}
		}
		if (selectedCarIndex == 4) {
			if (!car4Number.equals(R.string.empty) && !car4Number.equals("")) {
				carNumberButton.setText(car4Number);
			} else if (language == 0) {
				carNumberButton.setText(R.string.empty);
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
			} else {
				carNumberButton.setText(R.string.empty_bm);
			}
		}
		if (selectedCarIndex == 5) {
			if (!car5Number.equals(R.string.empty) && !car5Number.equals("")) {
				carNumberButton.setText(car5Number);
			} else if (language == 0) {
				carNumberButton.setText(R.string.empty);
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
			} else {
				carNumberButton.setText(R.string.empty_bm);
			}
		}
		if (selectedCarIndex == 6) {
			if (!car6Number.equals(R.string.empty) && !car6Number.equals("")) {
				carNumberButton.setText(car6Number);
			} else if (language == 0) {
				carNumberButton.setText(R.string.empty);
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
			} else {
				carNumberButton.setText(R.string.empty_bm);
			}
		}
		// showCar sets the button and tips for the selected car; the blocks below then set its
		// vehicle caption.
		showCar(selectedCarIndex);
		if (!car1Time.equals("Expired") && !car1Time.equals("Tamat")) {
			if (selectedCarIndex == 1) vehicleText.setText(car1AreaRes);
			// Seconds become milliseconds: a value of N seconds gives a base of N × 1000 ms, and
			// the timer shows the time passed since that instant.
			carExpiry1 = Long.parseLong(car1Time) * 1000L;
			timerBase1 = carExpiry1;
		} else {
			if (selectedCarIndex == 1) vehicleText.setText(pbtChosen + ":");
			// An expired car gets a base one hour ahead, so its timer shows nothing and stops at
			// once.
			timerBase1 = System.currentTimeMillis() + 3600000L;
		}
		// Removing before posting keeps a single chain per car even if a previous one is still
		// pending.
		timerHandler1.removeCallbacks(carTimer1);
		timerHandler1.postDelayed(carTimer1, 0L);
		if (!car2Time.equals("Expired") && !car2Time.equals("Tamat")) {
			if (selectedCarIndex == 2) vehicleText.setText(car2AreaRes);
			carExpiry2 = Long.parseLong(car2Time) * 1000L;
			timerBase2 = carExpiry2;
		} else {
			if (selectedCarIndex == 2) vehicleText.setText(pbtChosen + ":");
			timerBase2 = System.currentTimeMillis() + 3600000L;
		}
		timerHandler2.removeCallbacks(carTimer2);
		timerHandler2.postDelayed(carTimer2, 0L);
		if (!car3Time.equals("Expired") && !car3Time.equals("Tamat")) {
			if (selectedCarIndex == 3) vehicleText.setText(car3AreaRes);
			carExpiry3 = Long.parseLong(car3Time) * 1000L;
			timerBase3 = carExpiry3;
		} else {
			if (selectedCarIndex == 3) vehicleText.setText(pbtChosen + ":");
			timerBase3 = System.currentTimeMillis() + 3600000L;
		}
		timerHandler3.removeCallbacks(carTimer3);
		timerHandler3.postDelayed(carTimer3, 0L);
		if (!car4Time.equals("Expired") && !car4Time.equals("Tamat")) {
			if (selectedCarIndex == 4) vehicleText.setText(car4AreaRes);
			carExpiry4 = Long.parseLong(car4Time) * 1000L;
			timerBase4 = carExpiry4;
		} else {
			if (selectedCarIndex == 4) vehicleText.setText(pbtChosen + ":");
			timerBase4 = System.currentTimeMillis() + 3600000L;
		}
		timerHandler4.removeCallbacks(carTimer4);
		timerHandler4.postDelayed(carTimer4, 0L);
		if (!car5Time.equals("Expired") && !car5Time.equals("Tamat")) {
			if (selectedCarIndex == 5) vehicleText.setText(car5AreaRes);
			carExpiry5 = Long.parseLong(car5Time) * 1000L;
			timerBase5 = carExpiry5;
		} else {
			if (selectedCarIndex == 5) vehicleText.setText(pbtChosen + ":");
			timerBase5 = System.currentTimeMillis() + 3600000L;
		}
		timerHandler5.removeCallbacks(carTimer5);
		timerHandler5.postDelayed(carTimer5, 0L);
		if (!car6Time.equals("Expired") && !car6Time.equals("Tamat")) {
			if (selectedCarIndex == 6) vehicleText.setText(car6AreaRes);
			carExpiry6 = Long.parseLong(car6Time) * 1000L;
			timerBase6 = carExpiry6;
		} else {
			if (selectedCarIndex == 6) vehicleText.setText(pbtChosen + ":");
			timerBase6 = System.currentTimeMillis() + 3600000L;
		}
		timerHandler6.removeCallbacks(carTimer6);
		timerHandler6.postDelayed(carTimer6, 0L);
		if (!car1TimeRes.equals("Expired") && !car1TimeRes.equals("Tamat")) {
			// Worked example: "3600" gives 3,600,000 ms, so the countdown ends an hour from now
			// and first shows "1:00:00".
			resDuration1 = Long.parseLong(car1TimeRes) * 1000L;
			resEnd1 = resDuration1 + System.currentTimeMillis();
		} else {
			// An end equal to now makes the first tick find no time left and hide the text.
			resEnd1 = System.currentTimeMillis();
		}
		resHandler1.removeCallbacks(resTimer1);
		resHandler1.postDelayed(resTimer1, 0L);
		if (!car2TimeRes.equals("Expired") && !car2TimeRes.equals("Tamat")) {
			resDuration2 = Long.parseLong(car2TimeRes) * 1000L;
			resEnd2 = resDuration2 + System.currentTimeMillis();
		} else {
			resEnd2 = System.currentTimeMillis();
		}
		resHandler2.removeCallbacks(resTimer2);
		resHandler2.postDelayed(resTimer2, 0L);
		if (!car3TimeRes.equals("Expired") && !car3TimeRes.equals("Tamat")) {
			resDuration3 = Long.parseLong(car3TimeRes) * 1000L;
			resEnd3 = resDuration3 + System.currentTimeMillis();
		} else {
			resEnd3 = System.currentTimeMillis();
		}
		resHandler3.removeCallbacks(resTimer3);
		resHandler3.postDelayed(resTimer3, 0L);
		if (!car4TimeRes.equals("Expired") && !car4TimeRes.equals("Tamat")) {
			resDuration4 = Long.parseLong(car4TimeRes) * 1000L;
			resEnd4 = resDuration4 + System.currentTimeMillis();
		} else {
			resEnd4 = System.currentTimeMillis();
		}
		resHandler4.removeCallbacks(resTimer4);
		resHandler4.postDelayed(resTimer4, 0L);
		if (!car5TimeRes.equals("Expired") && !car5TimeRes.equals("Tamat")) {
			resDuration5 = Long.parseLong(car5TimeRes) * 1000L;
			resEnd5 = resDuration5 + System.currentTimeMillis();
		} else {
			resEnd5 = System.currentTimeMillis();
		}
		resHandler5.removeCallbacks(resTimer5);
		resHandler5.postDelayed(resTimer5, 0L);
		if (!car6TimeRes.equals("Expired") && !car6TimeRes.equals("Tamat")) {
			resDuration6 = Long.parseLong(car6TimeRes) * 1000L;
			resEnd6 = resDuration6 + System.currentTimeMillis();
		} else {
			resEnd6 = System.currentTimeMillis();
		}
		resHandler6.removeCallbacks(resTimer6);
		resHandler6.postDelayed(resTimer6, 0L);
	}

	/**
	 * Shows a two-button dialog with the update text. OK opens the stored appLink with
	 * ACTION_VIEW; both buttons dismiss and extend the session.
	 */
	public void showUpdateDialog(Context context, String text) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.confirmation_dialog);
		dialog.setTitle(language == 0 ? R.string.information
				: language == 2 ? R.string.information_cn
				: R.string.information_bm);
		Button okButton = (Button) dialog.findViewById(R.id.confirmOK);
		Button cancelButton = (Button) dialog.findViewById(R.id.confirmCancel);
		((TextView) dialog.findViewById(R.id.confirmTextView)).setText(text);
		int cancelText;
		if (language == 0) {
			okButton.setText(R.string.OK);
			cancelText = R.string.cancel;
		} else if (language == 2) {
			okButton.setText(R.string.OK_cn);
			cancelText = R.string.cancel_cn;
		} else {
			okButton.setText(R.string.OK_bm);
			cancelText = R.string.cancel_bm;
		}
		cancelButton.setText(cancelText);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				Uri uri = Uri.parse(appLink);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				dialog.dismiss();
				resetSessionTimer();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				dialog.dismiss();
				resetSessionTimer();
			}
		});
		dialog.show();
	}

	/**
	 * Extends the session, and unless busy, refreshes the account when the network is up and the
	 * last request failed. With a network and no earlier error it does nothing more here; without
	 * a network it puts a notice in the tips text.
	 */
	public void topUp(View view) {
		resetSessionTimer();
		if (!busy) {
			networkAvailable = isNetworkAvailable();
			if (networkAvailable) {
				if (networkError) {
					refreshAccount();
				}
			} else {
				String text;
				if (language == 0) {
					text = "Network not available. Not able to top up amount.";
				} else if (language == 2) {
					text = "\u7f51\u7edc\u4e0d\u53ef\u7528 \u65e0\u6cd5\u8865\u8db3\u6570\u989d.";
				} else {
					text = "Rangkaian tidak dapat dihubungi. Penambahan kredit tidak dapat dilakukan.";
				}
				tipsText.setText(text);
			}
		}
	}

	/**
	 * Shows one slot: it puts the plate on the button, restarts that car's parking and residential
	 * timers at once and shows its compound message. An index outside 1 to 6 changes none of
	 * these, but the empty check below still runs.
	 */
	public void showCar(int carIndex) {
		switch (carIndex) {
			case 1:
				carNumberButton.setText(car1Number);
				// Removing before posting keeps one chain per timer even when this is called every
				// tips cycle.
				timerHandler1.removeCallbacks(carTimer1);
				timerHandler1.postDelayed(carTimer1, 0L);
				resHandler1.removeCallbacks(resTimer1);
				resHandler1.postDelayed(resTimer1, 0L);
				tipsText.setText(msgCompound1);
				break;
			case 2:
				carNumberButton.setText(car2Number);
				timerHandler2.removeCallbacks(carTimer2);
				timerHandler2.postDelayed(carTimer2, 0L);
				resHandler2.removeCallbacks(resTimer2);
				resHandler2.postDelayed(resTimer2, 0L);
				tipsText.setText(msgCompound2);
				break;
			case 3:
				carNumberButton.setText(car3Number);
				timerHandler3.removeCallbacks(carTimer3);
				timerHandler3.postDelayed(carTimer3, 0L);
				resHandler3.removeCallbacks(resTimer3);
				resHandler3.postDelayed(resTimer3, 0L);
				tipsText.setText(msgCompound3);
				break;
			case 4:
				carNumberButton.setText(car4Number);
				timerHandler4.removeCallbacks(carTimer4);
				timerHandler4.postDelayed(carTimer4, 0L);
				resHandler4.removeCallbacks(resTimer4);
				resHandler4.postDelayed(resTimer4, 0L);
				tipsText.setText(msgCompound4);
				break;
			case 5:
				carNumberButton.setText(car5Number);
				timerHandler5.removeCallbacks(carTimer5);
				timerHandler5.postDelayed(carTimer5, 0L);
				resHandler5.removeCallbacks(resTimer5);
				resHandler5.postDelayed(resTimer5, 0L);
				tipsText.setText(msgCompound5);
				break;
			case 6:
				carNumberButton.setText(car6Number);
				timerHandler6.removeCallbacks(carTimer6);
				timerHandler6.postDelayed(carTimer6, 0L);
				resHandler6.removeCallbacks(resTimer6);
				resHandler6.postDelayed(resTimer6, 0L);
				tipsText.setText(msgCompound6);
				break;
			default:
				break;
		}
		// Any of the three empty labels, or blank text, counts as an empty slot and is replaced by
		// the current language's label and an add-number hint.
		if (carNumberButton.getText().toString().equals(getString(R.string.empty))
				|| carNumberButton.getText().toString().equals(getString(R.string.empty_bm))
				|| carNumberButton.getText().toString().equals("")
				|| carNumberButton.getText().toString().equals(getString(R.string.empty_cn))) {
			int hintText;
			if (language == 0) {
				carNumberButton.setText(R.string.empty);
				hintText = R.string.add_number;
			} else if (language == 2) {
				carNumberButton.setText(R.string.empty_cn);
				hintText = R.string.add_number_cn;
			} else {
				carNumberButton.setText(R.string.empty_bm);
				hintText = R.string.add_number_bm;
			}
			vehicleText.setText(hintText);
		}
	}

	/**
	 * Restarts all work when the screen returns. stopTimers runs first so that every repost below
	 * creates a single chain. The posted runnables run only after this method returns, so they see
	 * the fields reloaded here and the fresh session deadline set at the end. Without that last
	 * reset, an old sessionExpiry could send the user to login at once.
	 */
	@Override
	public void onResume() {
		progressView = getActivity().findViewById(R.id.login_progress);
		stopTimers();
		timerHandler1.postDelayed(sessionRunnable, 0L);
		// The first tips change comes one interval (5,000 ms by default) after resuming.
		tipsHandler.postDelayed(tipsRunnable, tipsInterval);
		// These ticks use the timer bases from the last updateCarDisplay; the refresh below
		// replaces them when its reply arrives.
		timerHandler1.postDelayed(carTimer1, 0L);
		timerHandler2.postDelayed(carTimer2, 0L);
		timerHandler3.postDelayed(carTimer3, 0L);
		timerHandler4.postDelayed(carTimer4, 0L);
		timerHandler5.postDelayed(carTimer5, 0L);
		timerHandler6.postDelayed(carTimer6, 0L);
		resHandler1.postDelayed(resTimer1, 0L);
		resHandler2.postDelayed(resTimer2, 0L);
		resHandler3.postDelayed(resTimer3, 0L);
		resHandler4.postDelayed(resTimer4, 0L);
		resHandler5.postDelayed(resTimer5, 0L);
		resHandler6.postDelayed(resTimer6, 0L);
		readPreferences();
		Picasso.with(getActivity()).load(R.drawable.flexi_parking_logo).into(aboutButton);
		try {
			if (popupMessage.length() > 1) {
				showMessageDialog(getActivity(), title, popupMessage);
			}
			clearPopupMessage();
		} catch (Exception e) {
		}
		// Online, the account is refreshed; offline, the tips show the phone number without its
		// leading "6" followed by the notice, with language 1 and any other value getting the two
		// other texts.
		networkAvailable = isNetworkAvailable();
		if (networkAvailable) {
			refreshAccount();
		} else {
			String text;
			if (language == 0) {
				text = ": Welcome to SMART SELANGOR PARKING Application. Network not available, please try again when network available.";
			} else if (language == 1) {
				text = ": Selamat menggunakan aplikasi SMART SELANGOR PARKING. Rangkaian tidak dapat dihubungi, sila cuba lagi apabila rangkaian bersedia";
			} else {
				text = ": \u611f\u8c22\u60a8\u4f7f\u7528 SMART SELANGOR PARKING \u5e94\u7528\u7a0b\u5e8f. \u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u5728\u7f51\u7edc\u53ef\u7528\u65f6\u91cd\u8bd5";
			}
			tipsText.setText(phoneNumber.substring(1) + text);
		}
		resetSessionTimer();
		super.onResume();
	}

	@Override
	public void onPause() {
		// Stops every handler chain so nothing updates views while the screen is paused.
		stopTimers();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopTimers();
		super.onDestroy();
	}

	// Posts the account data to the server; the flag selects account refresh (1-3), advert (5) or gate scan (6).
	public class ServerRequestTask extends AsyncTask<String, Void, Boolean> {
		Context context;
		String userId;
		String amount;
		String car;
		String duration;
		String car1;
		String car2;
		String car3;
		String car4;
		String car5;
		String car6;
		String flag;
		/**
		 * Copy of barCode made when the task is built, so later changes to the field do not alter
		 * this request.
		 */
		String code;
		// The scan's own answer: the account refresh started beside it writes serverTitle and
		// serverMessage too, and may do so before this task's onPostExecute reads them.
		String scanTitle, scanMessage;
		/**
		 * Set by doInBackground when anything in the request or parsing throws; onPostExecute uses
		 * it to decide between the error and success paths.
		 */
		Exception error = null;

		/**
		 * amount becomes its Double text (0.0 gives "0.0") and duration its decimal text. A car
		 * value equal to the _bm or _cn empty label is sent as the R.string.empty text, so the
		 * server gets one empty label whatever the language.
		 */
		ServerRequestTask(Context context, String userId, Double amount, String car, long duration, String car1Value,
				String car2Value, String car3Value, String car4Value, String car5Value, String car6Value, int flag,
				int carIndex) {
			this.code = GatedParkingFragment.this.barCode;
			this.context = context;
			this.userId = userId;
			this.amount = amount.toString();
			this.car = car;
			this.duration = String.valueOf(duration);
			car1 = car1Value.equals(context.getString(R.string.empty_bm))
					|| car1Value.equals(context.getString(R.string.empty_cn))
					? GatedParkingFragment.this.getString(R.string.empty) : car1Value;
			if (!car2Value.equals(context.getString(R.string.empty_bm))
					&& !car2Value.equals(context.getString(R.string.empty_cn))) {
				car2 = car2Value;
			} else {
				car2 = GatedParkingFragment.this.getString(R.string.empty);
			}
			if (!car3Value.equals(context.getString(R.string.empty_bm))
					&& !car3Value.equals(context.getString(R.string.empty_cn))) {
				car3 = car3Value;
			} else {
				car3 = GatedParkingFragment.this.getString(R.string.empty);
			}
			if (!car4Value.equals(context.getString(R.string.empty_bm))
					&& !car4Value.equals(context.getString(R.string.empty_cn))) {
				car4 = car4Value;
			} else {
				car4 = GatedParkingFragment.this.getString(R.string.empty);
			}
			if (!car5Value.equals(context.getString(R.string.empty_bm))
					&& !car5Value.equals(context.getString(R.string.empty_cn))) {
				car5 = car5Value;
			} else {
				car5 = GatedParkingFragment.this.getString(R.string.empty);
			}
			if (!car6Value.equals(context.getString(R.string.empty_bm))
					&& !car6Value.equals(context.getString(R.string.empty_cn))) {
				car6 = car6Value;
			} else {
				car6 = GatedParkingFragment.this.getString(R.string.empty);
			}
			// Writes the outer field, not a task field, so the value actually sent is whichever
			// task was built last.
			whichCar = String.valueOf(carIndex);
			this.flag = String.valueOf(flag);
		}

		/**
		 * Runs off the main thread, yet it reads and writes the fragment's fields directly. A flag
		 * 6 scan clears the stored code and goes to testUrl. Flags 4 and 5 go to adWebUrl, and
		 * every other flag goes to testUrl. It always returns true; success or failure is carried
		 * only by the error field.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Log.v("Flexi", "Gated Flag value: " + flag);
				URL url;
				if (flag.equals("6")) {
					Log.v("Flexi", "Scan url: " + testUrl);
					url = new URL(testUrl);
					testFlag = "51";
					clearBarCode();
				} else {
					if (!flag.equals("5") && !flag.equals("4")) {
						url = new URL(testUrl);
					} else {
						url = new URL(adWebUrl);
					}
					testFlag = "1";
				}
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setReadTimeout(20000);
				connection.setConnectTimeout(20000);
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				// The body is form-encoded name=value pairs built with Uri.Builder and sent as
				// POST over a connection with 20-second connect and read timeouts.
				String encodedQuery = new Uri.Builder().appendQueryParameter("id", userId)
						.appendQueryParameter("version", version).appendQueryParameter("car", car)
						.appendQueryParameter("duration", duration).appendQueryParameter("flag", flag)
						.appendQueryParameter("location", location).appendQueryParameter("app_web", "AndroidSSP")
						.appendQueryParameter("test", testFlag).appendQueryParameter("whichCar", whichCar)
						.appendQueryParameter("secret", secret).appendQueryParameter("code", code)
						.appendQueryParameter("lang", String.valueOf(language)).appendQueryParameter("car1", car1)
						.appendQueryParameter("car2", car2).appendQueryParameter("car3", car3)
						.appendQueryParameter("car4", car4).appendQueryParameter("car5", car5)
						.appendQueryParameter("car6", car6).appendQueryParameter("agree", agree)
						.appendQueryParameter("adId", adId).build().getEncodedQuery();
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				writer.write(encodedQuery);
				writer.flush();
				writer.close();
				outputStream.close();
				connection.connect();
				int responseCode = connection.getResponseCode();
				String response = "";
				// Only HTTP 200 is read; any other status leaves the response empty.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						response = response + line;
					}
				} else {
					response = "";
				}
				// Only the text from the first "{" to the last "}" is parsed, so text around the
				// JSON is ignored. With an empty response, indexOf gives -1 and substring(-1, 0)
				// throws, which ends up in error like any other failure.
				JSONObject object = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
				// Flag 5 reads only the advert fields and flag 6 only the scan fields. Flags 1 to
				// 3 read the full account, and any other flag parses the JSON but stores nothing.
				if (flag.equals("5")) {
					adSourceLits = object.getString("adSource");
					adLinkLits = object.getString("adLink");
					adId = object.getString("adID");
				} else if (!flag.equals("1") && !flag.equals("2") && !flag.equals("3")) {
					if (flag.equals("6")) {
						scanMessage = object.getString("msg");
						scanTitle = object.getString("title");
						gatedLocation = object.getString("gated_location");
					}
				} else {
					// getString throws JSONException on the first absent key. The fields assigned
					// before it keep their new values, the later ones keep their old values, and
					// onPostExecute then reloads them from preferences.
					balanceAmount = object.getString("balance_amount");
					serverMessage = object.getString("msg");
					msgUpdate = object.getString("msg_update");
					serverTitle = object.getString("title");
					car1Number = object.getString("car1");
					car2Number = object.getString("car2");
					car3Number = object.getString("car3");
					car4Number = object.getString("car4");
					car5Number = object.getString("car5");
					car6Number = object.getString("car6");
					car1Time = object.getString("car1_time");
					car2Time = object.getString("car2_time");
					car3Time = object.getString("car3_time");
					car4Time = object.getString("car4_time");
					car5Time = object.getString("car5_time");
					car6Time = object.getString("car6_time");
					car1TimeRes = object.getString("car1_time_res");
					car2TimeRes = object.getString("car2_time_res");
					car3TimeRes = object.getString("car3_time_res");
					car4TimeRes = object.getString("car4_time_res");
					car5TimeRes = object.getString("car5_time_res");
					car6TimeRes = object.getString("car6_time_res");
					car1AreaRes = object.getString("car1_area_res");
					car2AreaRes = object.getString("car2_area_res");
					car3AreaRes = object.getString("car3_area_res");
					car4AreaRes = object.getString("car4_area_res");
					car5AreaRes = object.getString("car5_area_res");
					car6AreaRes = object.getString("car6_area_res");
					msgCompound1 = object.getString("msg_compound1");
					msgCompound2 = object.getString("msg_compound2");
					msgCompound3 = object.getString("msg_compound3");
					msgCompound4 = object.getString("msg_compound4");
					msgCompound5 = object.getString("msg_compound5");
					msgCompound6 = object.getString("msg_compound6");
					car1Payable = object.getString("car1_payable");
					car2Payable = object.getString("car2_payable");
					car3Payable = object.getString("car3_payable");
					car4Payable = object.getString("car4_payable");
					car5Payable = object.getString("car5_payable");
					car6Payable = object.getString("car6_payable");
					reminderExtra = object.getString("reminder_extra");
					reminderTime = object.getString("reminder_time");
					reminder1 = object.getString("reminder1");
					reminder2 = object.getString("reminder2");
					reminder3 = object.getString("reminder3");
					reminder4 = object.getString("reminder4");
					reminder5 = object.getString("reminder5");
					reminder6 = object.getString("reminder6");
					// Reply times are in seconds: "120" becomes 120,000 ms.
					notificationTime = Long.parseLong(object.getString("notification_time")) * 1000L;
					sessionTimeout = Long.parseLong(object.getString("timeout")) * 1000L;
					gType = object.getString("gtype");
					dailyPass = object.getDouble("flexi_daily");
					dailyPassDisplay = object.getDouble("flexi_daily_display");
					parkRate = object.getString("park_rate");
					monthlyPass = object.getDouble("flexi_monthly");
					halfHourCost = object.getDouble("park_value");
					monthlyEnabled = object.getString("monthlyPassOn");
					multiMonthOn = object.getString("multiMonthlyPassOn");
					credit5 = object.getString("credit5");
					credit10 = object.getString("credit10");
					credit20 = object.getString("credit20");
					credit50 = object.getString("credit50");
					credit100 = object.getString("credit100");
					credit150 = object.getString("credit150");
					credit5Display = object.getString("credit5display");
					credit10Display = object.getString("credit10display");
					credit20Display = object.getString("credit20display");
					credit50Display = object.getString("credit50display");
					credit100Display = object.getString("credit100display");
					credit150Display = object.getString("credit150display");
					iPayBank = object.getString("iPayBank");
					iPayId = object.getString("iPayID");
					iPayBankFull = object.getString("iPayBankFull");
					iPayIdFull = object.getString("iPayIDFull");
					fee = object.getString("fee");
					fee2 = object.getString("fee2");
					fee3 = object.getString("fee3");
					residentialEnabled = object.getString("residentialPassOn");
					residentialValue = object.getString("residentialPassValue");
					residentialGateway = object.getString("residentialGateway");
					residentialFee = object.getString("residentialPassFee");
					merchantCode = object.getString("mc");
					merchantKey = object.getString("mk");
					iPayTest = object.getString("iPayTest");
					backEnd = object.getString("backend");
					gst = object.getString("gst");
					urlPost = object.getString("urlPost");
					urlRet = object.getString("urlRet");
					urlEnc = object.getString("urlEnc");
					payment = object.getString("payment");
					transfer1 = object.getString("transfer1");
					transfer2 = object.getString("transfer2");
					transfer3 = object.getString("transfer3");
					transfer4 = object.getString("transfer4");
					web1 = object.getString("web1");
					web2 = object.getString("web2");
					helpLine = object.getString("help_setting");
					mail = object.getString("mail");
					appLinkStore = object.getString("appLink_store");
					advertWebUrl = object.getString("advert_web");
					// The advert URL from the account reply becomes the target of the next flag 5
					// request.
					adWebUrl = advertWebUrl;
					advertOn = object.getString("advert_on");
					pbt = object.getString("pbt");
					pbtDesc = object.getString("pbtDesc");
					pbtDomain = object.getString("pbtDomain");
					pbtLoc = object.getString("pbtLoc");
					pbtPic = object.getString("pbtPic");
					concessionPic = object.getString("concessionPic");
					pbtMsg = object.getString("pbtMsg");
					pbtTitle = object.getString("pbtTitle");
					pbtGreetPic = object.getString("pbtGreetPic");
					serverVersion = object.getString("server_version");
					compoundPayment = object.getString("compoundPayment");
					payDuration = object.getString("payDuration");
					monthlyCostDisplay = object.getString("monthly_cost_display");
					litsPic = object.getString("litsPic");
					portalText1 = object.getString("portalText1");
					portalText2 = object.getString("portalText2");
					transferText = object.getString("transferText");
					qrTopup = object.getString("qrTopup");
					smsNumber = object.getString("sms_phone");
					smsVerified = object.getString("verify_text");
					paymentText = object.getString("payment_text");
					// payment_location is the last key read, so a non-null paymentLocation means
					// every earlier key in this branch was read; savePreferences uses that to
					// decide between a full save and saving only the car choice.
					paymentLocation = object.getString("payment_location");
				}
			} catch (Exception e) {
				error = e;
			}
			return true;
		}

		/**
		 * Runs on the main thread after doInBackground.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			requestTime = 0L;
			// On failure the tips show a network notice, the spinner is hidden, and
			// readPreferences replaces any fields the partial reply changed. networkError is then
			// stored as true, so the next topUp refreshes.
			if (error != null) {
				String text;
				if (language == 0) {
					text = "Network error. Please check your internet connectivity.";
				} else if (language == 2) {
					text = "\u7f51\u7edc\u9519. \u8bf7\u68c0\u67e5\u60a8\u7684\u4e92\u8054\u7f51\u8fde\u63a5.";
				} else {
					text = "Rangkaian tidak dapat dihubungi. Sila pastikan sambungan internet anda.";
				}
				tipsText.setText(text);
				Log.v("Flexi", "JSON Error (Flag " + flag + "): " + error.getMessage());
				Log.v("Flexi", "testurl is " + testUrl);
				Log.v("Flexi", "adurl is " + adWebUrl);
				try {
					showProgress(false);
				} catch (Exception e) {
				}
				readPreferences();
				networkError = true;
				saveNetworkError();
			} else {
				// Success is not stored here; for flags 1 to 3 savePreferences writes networkError
				// false with the rest.
				networkError = false;
				try {
					showProgress(false);
				} catch (Exception e) {
				}
				resetSessionTimer();
				// A scan stores the returned gate location, shows the scan reply in a dialog and
				// then refreshes the account so the balance and cars reflect the gate event.
				if (flag.equals("6")) {
					saveGatedLocation();
					showMessageDialog(getActivity(), scanTitle, scanMessage);
					refreshAccount();
				}
				// The advert image is loaded into adView; a loading exception is only logged.
				if (flag.equals("5")) {
					try {
						Picasso.with(context).load(adSourceLits).into(adView);
					} catch (Exception e) {
						Log.v("Flexi", "Ad loading exception:" + e.getMessage());
					}
				}
				if (flag.equals("1") || flag.equals("2") || flag.equals("3")) {
					// Saving before the redraw means the stored state matches the reply even if a
					// later step throws.
					savePreferences();
					// Example: a balance_amount of "12.5" is shown as "12.50".
					balanceText.setText(String.format("%.2f", Double.parseDouble(balanceAmount)));
					// advert_on "1" starts a flag 5 request for the advert image.
					if (advertOn.equals("1")) {
						Log.v("Flexi", "Loading ad:" + advertOn);
						requestFlag = 5;
						new ServerRequestTask(getActivity(), phoneNumber, 0.0, "0", 0L, "0", "0", "0", "0", "0", "0",
								requestFlag, selectedCarIndex).execute("");
					}
					// A server message longer than one character opens a dialog, and an update
					// text longer than six characters opens the update dialog.
					if (serverMessage.length() > 1) {
						showMessageDialog(getActivity(), serverTitle, serverMessage);
					}
					if (msgUpdate.length() > 6) {
						showUpdateDialog(getActivity(), msgUpdate);
					}
					// Redraws the selected car and restarts every timer from the times just
					// received.
					updateCarDisplay(getActivity());
				}
			}
		}
	}
}
