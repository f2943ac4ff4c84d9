/*
 * Base loader activity that ties analytics, ads, provider extensions and registered listeners into
 * the Android lifecycle, and keeps the game view in immersive fullscreen. onCreate sets up
 * OpenUDID, Flurry, Chartboost, the extensions and the network observer. onStart and onStop open
 * and close the GA timing, Flurry and Chartboost sessions, and lifecycle callbacks are forwarded
 * to the static listener list. Incoming intents are reduced to a URI string that other code takes
 * once through getLastIntentUri. Subclasses supply the Chartboost credentials.
 */
package com.beldetix.hero;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.welratra.NetworkObserver;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.ArrayList;
import java.util.List;

import net.openudid.android.OpenUDID;

abstract public class BaseMainActivity extends LoaderActivity
{

	/**
	 * Casts the loader's static current activity; a null activity passes through, which
	 * getLastIntentUri checks for.
	 */
	public static BaseMainActivity getInstance()
	{
		return (BaseMainActivity)LoaderActivity.m_Activity;
	}

	private void setIntentUri(Intent intent) {
		final Bundle bundle = intent.getExtras();
		lastIntentUri = intent.getDataString();
		if (bundle != null && lastIntentUri == null) {
			final boolean isVkRequest = bundle.getBoolean("request", false);
			if (isVkRequest) {
				String key = bundle.getString("key");
				lastIntentUri = "vk://request" + (key == null ? "" : "?key=" + key);
			}
		}

		Log.d(TAG, "onNewIntent " + lastIntentUri + " " + intent);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "MainActivity.onCreate");
		super.onCreate(savedInstanceState);

        // Captures the launch intent's URI early, so getLastIntentUri can return it.
        setIntentUri(getIntent());

        setupOpenUDID();
		setupGA();
        setupFlurry();
        // Chartboost is set up in onCreate because startChartBoostSession, run from onStart, uses
        // the chartboost field assigned here.
        setupChartBoost();
        setupActivityExtentions();
		// Listeners registered before creation get onCreate; each failure is logged so the rest
		// still run.
		for( ActivityListener listener: activityListeners )
		{
			try
			{
				listener.onCreate();
			}
			catch(Throwable t)
			{
				Log.e(TAG, "listener.onCreate()", t);
			}
		}

		// Immersive sticky mode needs API 19. The same flag set is reapplied on focus gain, on
		// first view creation and whenever the bars reappear.
		if ( Build.VERSION.SDK_INT >= 19 )
		{
			Log.i("MainActivity", "createView setSystemUiVisibility");
			m_View.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
			final View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange( final int uiVisibility )
				{
					// A cleared fullscreen bit means the system bars came back, so the immersive
					// flags are set again to hide them.
					if ( ( uiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0 )
					{
						Log.v( "KEYBOARDBAR", "bar is visible" );
						m_View.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );

					}
					else
					{
						Log.v( "KEYBOARDBAR", "bar is not visible" );
					}
				}
			} );

		}


        // Created last; getNetworkObserver returns null until this runs and again after onDestroy.
        networkObserver = new NetworkObserver(this);

		Log.d(TAG, "MainActivity.onCreate end");
	}

    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        Log.i("MainActivity", "onWindowFocusChanged " + hasFocus);
        // Flags are reapplied only when focus is gained, not when it is lost.
        if ( hasFocus && Build.VERSION.SDK_INT >= 19 )
        {
            Log.i("MainActivity", "createView setSystemUiVisibility");
            m_View.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        }
    }

	@Override
    public void createView(boolean ms_firstTime)
    {
		super.createView( ms_firstTime );
		// Only the first view creation sets the flags here; later creations rely on the focus and
		// visibility handlers.
		if ( ms_firstTime && Build.VERSION.SDK_INT >= 19 )
		{
			Log.i("MainActivity", "createView setSystemUiVisibility");
			m_View.setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
		}
		Log.i("MainActivity", "createView " + ms_firstTime + " " + Build.VERSION.SDK_INT);
    }

    /**
     * The handler's constructor instantiates the provider's extensions, so FeatureProvider must
     * already be initialised or none are created.
     */
    private void setupActivityExtentions()
    {
        extentionHandler = new ActivityExtentionHandler();
        extentionHandler.onCreate( this );
    }

    /**
     * Subclasses supply the Chartboost app id and signature passed to Chartboost.onCreate.
     */
    abstract String getChartBoostId();

    abstract String getChartBoostSig();

    /**
     * Failures are logged so activity creation continues without Chartboost.
     */
    private void setupChartBoost()
    {
        try
        {
            chartboost = Chartboost.sharedChartboost();
            chartboost.onCreate(this, getChartBoostId(), getChartBoostSig(), null );
            chartboost.startSession();

        }
        catch(Throwable t)
        {
            Log.e( TAG, "Exception on ChartBoost.", t );
        }
    }

    private void setupFlurry()
    {
        try
        {
            // Location reporting is turned off and event logging on before any Flurry session
            // starts in onStart.
            FlurryAgent.setReportLocation( false );
            FlurryAgent.setLogEvents( true );
        }
        catch(Throwable t)
        {
            Log.e( TAG, "Exception on setting flurry properties.", t);
        }
    }

    private void setupGA()
    {
    }

    private void setupOpenUDID()
    {
        try
        {
            // A failure is logged at assert level through wtf and does not stop creation.
            OpenUDID.syncContext(this);
        }
        catch ( Throwable t )
        {
            Log.wtf( TAG, "OpenUDID Failure", t );
        }
    }


    /**
     * Static, so listeners are shared by all instances and outlive any one activity. A listener
     * must not add or remove listeners while being notified, since ArrayList iteration would then
     * throw ConcurrentModificationException.
     */
    private static final List<ActivityListener> activityListeners = new ArrayList< ActivityListener >();
    private static final String                 TAG                = "Hero-Main-Activity";
    /**
     * Wall-clock milliseconds at the last onStart, read by endGASession to compute the session
     * length.
     */
    long          gaSessionStartTime;
    /**
     * Latest intent URI not yet read; cleared by getLastIntentUri.
     */
    private       String                        lastIntentUri      = null;
    private       Chartboost                    chartboost;
    private       ActivityExtentionHandler      extentionHandler;
    private       NetworkObserver               networkObserver    = null;

    public static void addActivityListener( ActivityListener listener )
    {
        activityListeners.add( listener );
    }

    public static void removeActivityListener( ActivityListener listener )
    {
        activityListeners.remove( listener );
    }

    @Override
    public void onResume()
    {

        Log.d(TAG, "MainActivity.onResume");
        super.onResume();
        // As in onCreate, a throwing listener is logged and the others still get onResume.
        for( ActivityListener listener: activityListeners )
        {
            try
            {
                listener.onResume();
            }
            catch(Throwable t)
            {
                Log.e(TAG, "listener.onResume()", t);
            }
        }
        Log.d(TAG, "MainActivity.onResume end");
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "MainActivity.onPause");
        super.onPause();
        for( ActivityListener listener: activityListeners )
        {
            listener.onPause();
        }
        Log.d(TAG, "MainActivity.onPause end");
    }

    public void onClickCheckButton( View view )
    {
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "activity listeners");
        // Every listener receives every result, whatever the request code.
        for( ActivityListener listener: activityListeners )
        {
            Log.d(TAG, "\t" + listener);

            listener.onActivityResult( requestCode, resultCode, data );

            Log.d(TAG, "\t\tDONE");
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "MainActivity.onDestroy");
        super.onDestroy();
        for( ActivityListener listener: activityListeners )
        {
            listener.onDestroy();
        }

        chartboost.onDestroy(this);

        // Null when onCreate did not reach setupActivityExtentions.
        if ( extentionHandler != null )
        {
            extentionHandler.onDestroy( this );
        }

        // Nulling after destroy makes getNetworkObserver return null to callers that still hold
        // this activity.
        networkObserver.destroy();
        networkObserver = null;

        Log.d(TAG, "MainActivity.onDestroy end");
    }

    @Override
    protected void onStart()
    {
        Log.d(TAG, "MainActivity.onStart");
        super.onStart();

        // Sessions start before listeners are told, the reverse of onStop, which ends sessions
        // before notifying listeners.
        startSessions();

        for( ActivityListener listener: activityListeners )
        {
            listener.onStart();
        }

        Log.d(TAG, "MainActivity.end");
    }

    private void startGASession()
    {
        gaSessionStartTime = System.currentTimeMillis();
    }


    /**
     * Sends the milliseconds elapsed since onStart as a GA timing hit in category "session". A
     * negative interval from a clock change is clamped to 0; a start of 1000 and a current time of
     * 61000 sends 60000.
     */
    private void endGASession()
    {
        try {
            long timeInterval = System.currentTimeMillis() - gaSessionStartTime;
            if (timeInterval < 0l)
                timeInterval = 0l;
            // The application must be a MainApplication; any other type throws ClassCastException,
            // which is caught below.
            Tracker t = ((MainApplication) this.getApplication()).getAppTracker();
            t.send(new HitBuilders.TimingBuilder().setCategory("session").setValue(timeInterval).build());
        } catch (Throwable t)
        {
            Log.e(TAG, "Exception on stopping GA session", t);
        }
    }


    private void startFlurrySession()
    {
        try
        {
            Log.v(TAG, "startFlurrySession");
            // The Flurry key is looked up by resource name. If the string is absent the id is 0,
            // getString throws, and the catch logs it.
            int id = getResources().getIdentifier("flurry_key", "string", getPackageName());
            String key = getResources().getString(id);

            FlurryAgent.onStartSession( this, key );
        }
        catch ( Throwable t )
        {
            Log.e( TAG, "Exception on starting flurry session", t );
        }
    }


    private void endFlurrySession()
    {
        try
        {
            FlurryAgent.onEndSession( this );
        }
        catch ( Throwable t )
        {
            Log.e( TAG, "Exception on ending flurry session", t );
        }
    }

    /**
     * Called from onStart; endSessions, called from onStop, closes the same three sessions.
     */
    private void startSessions()
    {
        startGASession();
        startFlurrySession();
        startChartBoostSession();
    }

    private void startChartBoostSession()
    {
        try
        {
            chartboost.onStart(this);
        }
        catch ( Throwable t )
        {
            Log.e( TAG, "Exception on starting ChartBoost session", t );
        }
    }

    private void endSessions()
    {
        endGASession();
        endFlurrySession();
        endCharBoostSession();
    }

    private void endCharBoostSession()
    {
        try
        {
            chartboost.onStop(this);
        }
        catch ( Throwable t )
        {
            Log.e("Hero-Main-Activity", "Exception on ending ChartBoost session", t);
        }
    }

    @Override
    protected void onStop()
    {
        Log.d(TAG, "MainActivity.onStop");
        super.onStop();


        endSessions();

        for( ActivityListener listener: activityListeners )
        {
            listener.onStop();
        }

        Log.d(TAG, "MainActivity.onStop end");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The new intent replaces any URI not yet taken before listeners see it.
        setIntentUri( intent );

        for ( ActivityListener listener: activityListeners )
        {
            listener.onNewIntent(intent);
        }
    }

    /**
     * Read-once: returns the pending URI and clears it, so a second call returns null until
     * another intent arrives. Also returns null when no activity exists.
     */
    static String getLastIntentUri() {
        String result = null;
        if (getInstance() == null)
        {
            result = null;
        }
        else
        {
            result = getInstance().lastIntentUri;
            getInstance().lastIntentUri = null;
        }

        return result;
    }

    public NetworkObserver getNetworkObserver()
    {
        return networkObserver;
    }
}
