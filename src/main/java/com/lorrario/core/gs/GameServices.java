/*
 * Creates its service on the UI thread, while callers on other threads may already be asking for
 * it, so every create, initialize and deinitialize step runs under _serviceInitLock. Until
 * creation finishes, GSInitialize and GSDeInitialize only record their requests in flags, and the
 * creation runnable applies them once the service exists. The other GS methods do nothing, or
 * return false or null, while no service is held. The UI-showing methods post their work to the UI
 * thread.
 */
package com.lorrario.core.gs;

import android.util.Log;

import com.lorrario.core.MainActivity;

/**
 * Gets its Service from the activity's createGS and forwards calls to it. The
 * initialization outcome reaches native code through onInitialized.
 */
public class GameServices implements ServiceListener 
{
	private static final String TAG = "com.lorrario.gs.GameServices"; 
	
	/**
	 * Sent to native code by ordinal, so INITIALIZING is 0, SERVICE_CONNECTED 1, SERVICE_FAILED 2
	 * and SERVICE_YARRRR 3; reordering the constants changes the values native code sees.
	 */
	public enum GSInitializationResult
    {
        INITIALIZING, SERVICE_CONNECTED, SERVICE_FAILED, SERVICE_YARRRR
    }

    private Service _service;
    private Object _serviceInitLock = new Object();
    /**
     * Requests recorded while the service is being created; only the creation runnable reads them.
     */
    private boolean _initServiceAfterCreation = false;
    private boolean _deinitServiceAfterCreation = false;
    /**
     * Starts true, so calls made before the UI-thread runnable runs are deferred instead of being
     * treated as having no service.
     */
    private boolean _serviceIsCreating = true;

    public GameServices()
    {
        final GameServices that = this;
        MainActivity.getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (that._serviceInitLock)
                {
                    that._service = createService();
                    that._serviceIsCreating = false;
                    // With no service, the recorded requests are dropped, and a deferred
                    // GSInitialize that returned 0 gets no further result from here.
                    if(that._service == null)
                    {
                        return;
                    }
                    // If both were requested before creation finished, deinit wins and initialize
                    // is never called; the service is then dropped, as GSDeInitialize drops it.
                    if(that._deinitServiceAfterCreation)
                    {
                        that._service.deInitialize();
                        that._service = null;
                    }
                    else if(that._initServiceAfterCreation)
                    {
                        that._service.initialize();
                    }
                }
            }
        });
    }

    /**
     * Returns null when the activity gives no service or creating it fails. Throwable is caught so
     * a failure only logs.
     */
    private Service createService()
    {
        Service s = null;
        try
        {
            s = MainActivity.getInstance().createGS(this);
        }
        catch (Throwable th)
        {
            Log.e(TAG, "Can't get GameService instance", th);
        }

        return s;
    }

    /**
     * Returns 0 when the request is deferred until creation, the service's own initialize result
     * when a service exists, and -1 when creation ended without a service or after GSDeInitialize.
     */
    public int GSInitialize()
    {
    	Log.d(TAG, "GSInitialize");
        synchronized (_serviceInitLock)
        {
            if(_serviceIsCreating)
            {
            	Log.d(TAG, "_serviceIsCreating");
                _initServiceAfterCreation = true;
                return 0;
            }
            if (_service != null)
            {
            	Log.d(TAG, "_service != null");
                return _service.initialize();
            }
        }
        Log.d(TAG, "return -1");
        return -1;
    }

    /**
     * Clears _service even while creation is pending; the recorded flag then makes the creation
     * runnable deinitialize and drop the new service.
     */
    public void GSDeInitialize()
    {
        synchronized (_serviceInitLock)
        {
            if(_serviceIsCreating)
            {
                _deinitServiceAfterCreation = true;
            }
            else if (_service != null)
            {
                _service.deInitialize();
            }
            _service = null;
        }
    }

    public void GSUnlockAchievement(String achievementID)
    {
        if (_service != null)
        {
            _service.unlockAchievement(achievementID);
        }
    }

    public void GSUnlockIncrementalAchievement(String achievementID, int step, int progress, int total)
    {
        if (_service != null)
        {
            _service.unlockIncrementalAchievement(achievementID, step, progress, total);
        }
    }

    public void GSShowAchievementsUI()
    {
        if (_service != null)
        {
            // The service is captured now, so the posted task still uses it if GSDeInitialize
            // clears the field before the task runs.
            final Service s = _service;
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
				@Override
				public void run()
				{
                    s.showAchievementsUI();
				}
            });
        }
    }

    public void GSSubmitLeaderboardScore(String leaderboardId, long score)
    {
        if (_service != null)
        {
            _service.submitLeaderboardScore(leaderboardId, score);
        }
    }

    public void GSShowLeaderboardUI(String leaderboardID)
    {
        if (_service != null)
        {
        	final Service s = _service;
        	final String leaderboard = leaderboardID;
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
				@Override
				public void run()
				{
                    s.showLeaderboardUI(leaderboard);
				}
            });
        }
    }

    public void GSShowLeaderboardsUI()
    {
        if (_service != null)
        {
        	final Service s = _service;
            MainActivity.getInstance().runOnUiThread(new Runnable()
            {
				@Override
				public void run()
				{
                    s.showLeaderboardsUI();
				}
            });
        }
    }

    public boolean GSIsSignedIn()
    {
        return (_service != null) ? _service.isSignedIn() : false;
    }

    public boolean GSIsGuest()
    {
        return (_service != null) ? _service.isGuest() : false;
    }

    public String GSGetPlayerId()
    {
        return (_service != null) ? _service.getPlayerId() : null;
    }
    
    // C++ bridge
    private native void native_INITIALIZATION(int status, String msg);
    
    /**
     * UnsatisfiedLinkError is thrown when no native method is bound to native_INITIALIZATION; it
     * is caught so the status is only logged in that case.
     */
    private void safe_native_INITIALIZATION(int status, String msg) 
    {
    	try 
    	{
    	  native_INITIALIZATION(status, msg);
    	}
    	catch (UnsatisfiedLinkError e) 
    	{
    		Log.v(TAG, "No native handlers installed for native_INITIALIZATION yet (this is expected as it is the main activity), Google Play reported: " + status + " " + msg);
    	}
    }
    
    // ServiceListener
	@Override
	public void onInitialized(GSInitializationResult status, String message) 
	{
		safe_native_INITIALIZATION(status.ordinal(), message);
	}        
}
