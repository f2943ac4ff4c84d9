/*
 * Turns each request into an explicit intent for the imported LocalPushService class and starts
 * that service with it. Each public method sets the action and any extras on a fresh intent. No
 * request is sent when no context can be found.
 */
package com.beldetix.hero;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrario.LocalPushService;
import com.lorrario.core.MainActivity;

public class LocalPushServiceBinding
{
	private final static String TAG = LocalPushServiceBinding.class.getName();
	private Context _context = null;

	public LocalPushServiceBinding()
	{
	}

	public LocalPushServiceBinding(Context context)
	{
		this._context = context;
	}

    /**
     * Carries the due time and repeat period as long extras and the type as an int extra.
     */
    public void addPushNotification(int type, long when, long period)
    {
    	Log.v(TAG, "addPushNotification");

    	Intent service = getService();

    	if (service != null)
    	{
    		service.setAction(LocalPushService.PUSH_ACTION)
    			.putExtra(LocalPushService.PUSH_ACTION_date, when)
    			.putExtra(LocalPushService.PUSH_ACTION_period, period)
    			.putExtra(LocalPushService.PUSH_ACTION_type, type);
    		launchService(service);
    	}
    }

    public void clearTextCache()
    {
    	Log.v(TAG, "clearTextCache");

    	Intent service = getService();

    	if (service != null)
    	{
    		service.setAction(LocalPushService.CLEAR_TEXT_CACHE_ACTION);
    		launchService(service);
    	}
    }

    public void cancelAll()
    {
    	Log.v(TAG, "cancelAll");

    	Intent service = getService();

    	if (service != null)
    	{
    		service.setAction(LocalPushService.CANCEL_ALL_ACTION);
    		launchService(service);
    	}
    }

    public void addText(int type, String text)
    {
    	Log.v(TAG, "addText");

    	Intent service = getService();

    	if (service != null)
    	{
    		service.setAction(LocalPushService.ADD_TEXT_ACTION)
    			.putExtra(LocalPushService.PUSH_ACTION_type, type)
    			.putExtra(LocalPushService.ADD_TEXT_ACTION_text, text);
    		launchService(service);
    	}
    }

    public void saveState()
    {
    	Log.v(TAG, "saveState");

    	Intent service = getService();

    	if (service != null)
    	{
    		service.setAction(LocalPushService.SAVE_ACTION);
    		launchService(service);
    	}
    }

    public void restoreState()
    {
    	Log.v(TAG, "restoreState");

    	Intent service = getService();

    	if (service != null)
    	{
    		service.setAction(LocalPushService.RESTORE_ACTION);
    		launchService(service);
    	}
    }

	/**
	 * Prefers MainActivity.getInstance() and falls back to the constructor's context. An instance
	 * built with the no-argument constructor therefore works only while that activity instance
	 * exists.
	 */
	private Context getContext()
	{
		Context context = MainActivity.getInstance();

		if (context == null)
		{
			if (this._context == null)
			{
				Log.e(TAG, "Can't get activity context");
			}

			context = this._context;
		}

		return context;
    }

	private Intent getService()
	{
		Context context = getContext();

		// Returns null when there is no context, which makes the public methods skip the request.
		return context == null ? null : new Intent().setClass(context, LocalPushService.class);
	}

	private void launchService(Intent intent)
	{
		Context context = getContext();

		if (context == null)
		{
			return;
		}

		try
		{
			context.startService(intent);
		}
		catch (SecurityException e)
		{
			// The request is logged and dropped rather than retried.
			Log.e(TAG, "Exception on starting service");
		}
	}
}
