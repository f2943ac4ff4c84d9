/*
 * Runs the native game activity on top of the shared core activity. It loads the native "hero"
 * library, fixes the screen orientation from a stored or computed layout, attaches the FzView,
 * starts analytics sessions, and forwards lifecycle, key and result events to the view. The launch
 * URI from each incoming intent is kept in lastIntentUri, which getLastIntentUri returns once and
 * then clears. The static helpers reach the running activity through getInstance().
 * setForcedDisplayLayout stores a layout and restarts the process, so that onCreate reads the new
 * value.
 */
package com.lorrario.hero;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;

import com.lorrario.TestsListener;
import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.service.FzService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.beldetix.hero.R;
import com.tune.Tune;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.hockeyapp.android.UpdateManager;
import net.openudid.android.OpenUDID;

/**
 * Activity hosting the native game. getInstance() comes from the base class and may be null, so
 * the static helpers here check it first, except showAlert, which needs a live activity.
 */
public abstract class MainActivity extends com.lorrario.core.MainActivity {
	/**
	 * Values for the layout stored under "layout" in the deviceLayout preferences; UNKNOWN means
	 * no layout has been forced.
	 */
	public static final int LAYOUT_UNKNOWN  = 0;
	public static final int LAYOUT_PORTRAIT  = 1;
	public static final int LAYOUT_LANDSCAPE = 2;

    /**
     * Diagonal in inches at or above which getScreenLayout picks landscape.
     */
    public static final double LANDSCAPE_DIAGONAL_THRESHOLD = 6.7;

    private static final String TAG = "Hero-Main-Activity";
    /**
     * Intent extra whose string value takes precedence in setIntentUri.
     */
    private static final String REQUEST_URL_KEY = "extra_launch_uri";

	static {
		// Runs once when the class is loaded, before any instance exists.
		System.loadLibrary("hero");
	}
	
	/**
	 * Set by setIntentUri and cleared by getLastIntentUri, so each URI is handed out at most once
	 * unless a newer intent replaces it first.
	 */
	private String lastIntentUri = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Orientation is requested before the view is built; when getScreenLayout returns unknown,
        // no orientation is requested and the system default stays.
        setupOrientation();

		Log.v(TAG, "Create activity");

        // The launching intent is read here; later intents arrive through onNewIntent.
        setIntentUri(this.getIntent());

        // OpenUDID is synced before its ID is read for Crashlytics here and for the FzView support
        // ID in setupGIC.
        setupOpenUDID();

		String userId = OpenUDID.getOpenUDIDInContext();
		Crashlytics.setUserIdentifier(userId);
		Crashlytics.setString("deviceId", userId);

        setupGA();

        setupAppsflyer();

		if (getArguments().length == 0) {
        }

        setupGIC();

        D2dAdapter.setup(this);

        logNativeMemory("onCreate");
	}
	
	/**
	 * Logs allocated, free and total native heap bytes; the return value is only Log's count of
	 * bytes written.
	 */
	private int logNativeMemory(String place) {
	    return Log.v("MEMORY", "Native memory in " + place + ": " + Debug.getNativeHeapAllocatedSize() + " " + Debug.getNativeHeapFreeSize() + " " + Debug.getNativeHeapSize());
	}
	
	private void setupOrientation() {
        int layout = getScreenLayout();
        if(layout == LAYOUT_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            if(layout == LAYOUT_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        Log.i(TAG, "setup orientation");
	}

    private FzView fzView;
    private TestsListener testListener;

    private HeroFzObserver fzObserver = new HeroFzObserver();
    /**
     * Creates a full-screen FzView, adds it to the base class's mLayout, registers the observer
     * before init and sets the support ID from OpenUDID. The other lifecycle methods check fzView
     * for null in case this has not run.
     */
    protected void setupGIC() {

        fzView = new FzView(this);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        fzView.setLayoutParams(layoutParams);
        mLayout.addView(fzView);
        fzView.addObserver(fzObserver);
        fzView.init(new HeroFzValuesProvider(this));
        fzView.getController().setSupportId(OpenUDID.getOpenUDIDInContext());
    }

    private void setupHockey() {
		UpdateManager.register(this, getHockeyAppId());
	}

	@Override
    public void onLowMemory() {
		Log.e(TAG, "low memory " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
		super.onLowMemory();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
        if (fzView != null) {
            fzView.removeObserver(fzObserver);
        }
		stopService(new Intent(this, FzService.class));
		D2dAdapter.terminate();
		super.onDestroy();
		logNativeMemory("onDestroy");
		Log.v(TAG, "onDestroy end");
	}

    /**
     * Schedules the activity to relaunch, then ends the process. Each alarm gets its own request
     * code, 123456 to 123461, so FLAG_CANCEL_CURRENT does not cancel the earlier ones. This gives
     * five alarms at 200, 400, 600, 800 and 1000 ms and a last one at 2000 ms.
     */
    private void restartApp() {
        Log.d(TAG, "Restarting app");
        Intent intent = new Intent(getApplicationContext(), getClass());
        int id = 123456;
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Log.d(TAG, "Setting alarm...");
        for(long delay = 200;delay <= 1000;delay += 200) {
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
            id++;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent);
        Log.d(TAG, "Setting alarm... done");
        // The process ends here; the pending alarms relaunch the activity.
        System.exit(0);
    }
	
	@Override
    protected void onStart() {
		Log.v(TAG, "onStart");
		super.onStart();
		
		startSessions();

		logNativeMemory("onStart");
		Log.v(TAG, "onStart end");
	}
	
	@Override
	protected void onStop() {
		Log.v(TAG, "onStop");
		logNativeMemory("onStop");

		endSessions();
		
		super.onStop();
		Log.v(TAG, "onStop end");
	}
	
	/**
	 * A failure is only logged; the ID is still read right after this call.
	 */
	private void setupOpenUDID() {
		try {
			OpenUDID.syncContext(this);
		} catch (Throwable e) {
			Log.wtf(TAG, "OpenUDID Failure", e);
		}
	}

    private String getChartBoostId() {
        return getString(R.string.chartboost_id);
    }

    private String getChartBoostSig() {
        return getString(R.string.chartboost_sig);
    }
	
	private void setupGA() {
	}

    public final String getAppsflyerId() {
        return getString(R.string.appsflyer_id);
    }

    /**
     * An empty appsflyer_id string resource turns AppsFlyer tracking off.
     */
    private void setupAppsflyer() {
        String afid = getAppsflyerId();
        if (afid.isEmpty()) {
            Log.v("APPSFLYER", "No SDK key provided");
        } else {
            Log.d("APPSFLYER", "Start initializing appsflyer");
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), afid);
            Log.d("APPSFLYER", "Appsflyer initialized successfully");
        }
    }

    /**
     * Read and clear: a second call returns null until a new intent sets the field. Also returns
     * null when no activity instance exists.
     */
    public static String getLastIntentUri() {
        String res = null;
        MainActivity activity;
        if (MainActivity.getInstance() == null) {
            return null;
        }
        activity = (MainActivity) MainActivity.getInstance();
        res = activity.lastIntentUri;
        activity.lastIntentUri = null;
        return res;
    }
	
	private void startSessions() {
		FlurryAgent.onStartSession(this);
		D2dAdapter.startSession();
	}
	
	/**
	 * Each end call is guarded on its own, so a failure in Flurry still lets the D2dAdapter
	 * session end.
	 */
	private void endSessions() {
		Log.v(TAG, "endSessions");

        try {
            Log.v(TAG, "FlurryAgent.onEndSession");
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        try {
            Log.v(TAG, "D2dAdapter.endSession");
            D2dAdapter.endSession();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        Log.v(TAG, "endSessions end");
	}

    /**
     * The listener is used only by onNativeFinished.
     */
    public void startTest(TestsListener listener) {
        this.testListener = listener;
    }

    @Override
    protected void onNativeFinished(int res) {
        if (this.testListener != null) {
            this.testListener.TestFinished(0, 0, res);
        }
        logNativeMemory("onNativeFinished");
    }

    @Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, "onNewIntent");
		super.onNewIntent(intent);
        setIntentUri(intent);
        Log.v(TAG, "onNewIntent end");
	}

    private void setIntentUri(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            lastIntentUri = null;
        } else {
            Set<String> keys = extras.keySet();
            Log.d(TAG, "onNewIntent extra size " + keys.size());
            for (String key : keys) {
                Log.d(TAG, key + ": " + extras.get(key));
            }

            lastIntentUri = extras.getString(REQUEST_URL_KEY);
            if (lastIntentUri == null) {
                boolean isVkRequest = extras.getBoolean("request", false);
                if(isVkRequest) {
                    String key = extras.getString("key");
                    lastIntentUri = "vk://request" + ( key == null ? "" : "?key=" + key );
                }
            }
        }
        if(lastIntentUri == null) {
            lastIntentUri = intent.getDataString();
        }
        Log.d(TAG, "onNewIntent " + lastIntentUri + " " + intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	private String getHockeyAppId() {
		return getString(R.string.hockey_id);
	}

    @Override
    public void onResume() {
        super.onResume();
        if (fzView != null) {
            fzView.onResume();
        }

        // Referral sources and the session are measured only when a Tune instance is available.
        if (Tune.getInstance() != null) {
            Tune.getInstance().setReferralSources(this);
            Tune.getInstance().measureSession();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fzView != null) {
            fzView.onPause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fzView != null) {
            fzView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public FzView getFunzayView() {
        return fzView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (fzView != null) {
            // The view gets the key first; the activity handles it only when the view returns
            // false.
            return fzView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The Advertising ID lookup is synchronous, and the library throws when it is called on the
     * main thread; any exception yields null. Limited ad tracking is only logged, and the ID is
     * still returned. An empty ID is turned into null.
     */
    public static String getAID(){
        String aid;
        if (MainActivity.getInstance() == null) {
            return null;
        }
        try{
            AdvertisingIdClient.Info adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getInstance().getApplicationContext());
            Log.d("Ads", "AID: " + adInfo);
            if (adInfo.isLimitAdTrackingEnabled()) {
                Log.w("Ads", "LimitAdTrackingEnabled");
            }
            aid = adInfo.getId();
            if (aid == null || aid.isEmpty()) {
                Log.d("Ads", "return null");
                aid = null;
            } else {
                Log.d("Ads", "return " + aid);
            }
        } catch (Exception e) {
            Log.e("Ads", "Can't get aid", e);
            aid = null;
        }
        return aid;
    }

    /**
     * Returns the diagonal in inches from pixels divided by densityDpi, or -1 when there is no
     * activity. Example: 1080x1920 at 480 dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) ≈
     * 4.59 maps to portrait. 1600x2560 at 320 dpi gives 5 and 8 inches, about 9.43, which maps to
     * landscape.
     */
    public static double getDisplayDiagonal() {
        double diagonal;
        if (MainActivity.getInstance() == null) {
            return -1;
        }

        DisplayMetrics dm = new DisplayMetrics();
        MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int dens = dm.densityDpi;

        double wi = (double)width / (double)dens;
        double hi = (double)height / (double)dens;

        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);

        diagonal = Math.sqrt(x + y);

        Log.d("LAYOUT", "Calculated diagonal " + diagonal);

        return diagonal;
    }

    /**
     * A forced layout from preferences wins. Otherwise the diagonal decides, and a negative
     * diagonal (no activity) gives unknown.
     */
    public static int getScreenLayout() {
        int layout = getForcedDisplayLayout();
        if(layout != LAYOUT_UNKNOWN) {
            Log.v("LAYOUT", "Returning of forced layout " + layout);
        } else {
            Log.v("LAYOUT", "Calc layout");
            double diag = getDisplayDiagonal();
            if(diag < 0) {
                layout = LAYOUT_UNKNOWN;
            } else if(diag < LANDSCAPE_DIAGONAL_THRESHOLD) {
                layout = LAYOUT_PORTRAIT;
            } else {
                layout = LAYOUT_LANDSCAPE;
            }
        }
        return layout;
    }

    /**
     * Returns unknown when no activity exists or nothing was stored.
     */
    private static int getForcedDisplayLayout() {
        int layout = LAYOUT_UNKNOWN;
        if (MainActivity.getInstance() != null) {
            SharedPreferences prefs = MainActivity.getInstance().getSharedPreferences("deviceLayout", Context.MODE_PRIVATE);
            layout = prefs.getInt("layout", LAYOUT_UNKNOWN);
        }
        return layout;
    }

    /**
     * Only PORTRAIT and LANDSCAPE are accepted, so a forced layout cannot be reset to unknown
     * here. commit() writes synchronously before the restart is scheduled, so the new process
     * reads the new value. The app restarts only when the stored value changes; the caller, off
     * the UI thread, then waits for the restart to end the process.
     */
    public static void setForcedDisplayLayout(int layout) {
        if (MainActivity.getInstance() == null) {
            

        } else {
            if(layout == LAYOUT_PORTRAIT || layout == LAYOUT_LANDSCAPE) {

                SharedPreferences prefs = getInstance().getSharedPreferences(
                        "deviceLayout", MODE_PRIVATE);

                int forcedLayout = prefs.getInt("layout", LAYOUT_UNKNOWN);
                if(forcedLayout != layout) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("layout", layout);
                    editor.commit();
                    // The restart is posted to the UI thread while this thread goes on to block
                    // below.
                    getInstance().runOnUiThread(new java.lang.Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "Restarting app on the main thread");
                            ((MainActivity)MainActivity.getInstance()).restartApp();
                        }
                    });
                    try {
                        // Nothing notifies this new lock object, so the caller stays blocked until
                        // restartApp exits the process or the thread is interrupted.
                        Object restart = new Object();
                        synchronized (restart) {
                            restart.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller until OK is pressed or the alert is cancelled, and needs a live activity.
     * It must not be called on the UI thread: the wait would block the thread that handles the
     * click.
     */
    public static void showAlert(String m) {
        final com.lorrario.core.MainActivity activity = MainActivity.getInstance();
        // A count of one: either the OK click or a cancel releases the caller.
        final CountDownLatch lock = new CountDownLatch(1);
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(m).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lock.countDown();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                lock.countDown();
            }
        });
        // The dialog is created and shown on the UI thread while the caller waits on the latch.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        try {
            // An interrupt ends the wait early, even though the dialog may still be showing.
            lock.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
