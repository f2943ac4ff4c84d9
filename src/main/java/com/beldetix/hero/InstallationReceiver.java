/*
 * Handles the install-referrer broadcast. It stores the raw referrer and any decoded utm_source,
 * utm_medium and utm_campaign values in a private preferences file, then hands the same intent to
 * every receiver class named in this receiver's manifest meta-data under keys starting with
 * "fwd.". Except for broadcasts with another action, forwarding follows both successful and
 * failing parsing, so downstream receivers get the broadcast even when the referrer is empty or
 * unreadable. Stored values are read back through retrieveReferralParams.
 */
package com.beldetix.hero;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstallationReceiver extends BroadcastReceiver
{
    private static final String TAG                       = InstallationReceiver.class.getName();
    private static final String PREFS_FILE_NAME           = "ReferralParamsFile";
    private static final String RAW_REFERRER              = "raw_referrer";
    /**
     * Only these keys are ever written to preferences; other referrer parameters are dropped when
     * storing.
     */
    private static final String[] EXPECTED_PARAMETERS     =  {"utm_source", "utm_medium", "utm_campaign", RAW_REFERRER};


    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.v( TAG, TAG );
        // Stays null until a referrer is found, so the outer catch stores only what was parsed
        // before a failure.
        Map<String, String> params = null;

        try
        {
            //Verify if this is a valid Broadcast that we can handle
            if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
            {
                // ignore referral
                return;
            }

            // A malformed extras bundle fails here rather than in getStringExtra; parsing is then
            // skipped, but the intent is still forwarded.
            try
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    extras.containsKey(null); //This most probably will throw a "bad bundle" Exception
                }
            }
            catch (Exception e)
            {
                Log.e( TAG, "Exception on getting intenet", e );
                launchOtherReceivers( context, intent );
                return;
            }

            String referrer     = intent.getStringExtra("referrer");
            // A missing or empty referrer stores nothing and is only forwarded.
            if ( (referrer == null) || (referrer.length() == 0) )
            {
                //We dont have parameters so return.
                launchOtherReceivers( context, intent );
                return;
            }

            params              = new HashMap<String, String>();
            Log.v( TAG, "encoded referrer: " + referrer );

            // say, raw_referrer is what we originally received
            params.put( RAW_REFERRER, referrer );

            // The undecoded value is already kept as raw_referrer. Decoding turns
            // utm_source%3Dx%26utm_medium%3Dy into utm_source=x&utm_medium=y for the split below.
            // A malformed escape such as a lone % throws IllegalArgumentException, and the outer
            // catch then stores only the raw value.
            try
            {
                referrer    = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                storeReferralParams(context, params);
                launchOtherReceivers( context, intent );
                Log.e( TAG, "Exception on decoding url", e );
                return;
            }

            Log.v( TAG, "referrer: " + referrer );
            // Values are not decoded a second time; for the example above, params gains
            // utm_source=x and utm_medium=y.
            String[] paramsSplit = referrer.split("&");
            for (String paramSplit : paramsSplit) {
                String[] keyandvalue = paramSplit.split("=");
                // Only pieces that split into exactly a key and a value are kept, and a decoded
                // raw_referrer key can never replace the value received.
                if (!keyandvalue[0].equals(RAW_REFERRER) && (keyandvalue.length == 2) ) {
                    Log.v( TAG, keyandvalue[0] + "=" + keyandvalue[1] );
                    params.put(keyandvalue[0], keyandvalue[1]);
                }
            }

            storeReferralParams(context, params);

        }
        catch ( Throwable t )
        {
            // Partial results, at least the raw referrer, are still saved before the final
            // forward.
            if ( params != null )
            {
                storeReferralParams(context, params);
            }
            Log.e( TAG, "Excption on receiving instalation", t );
        }

        // Reached after success and after any caught failure, including a null action; the early
        // returns above forward on their own.
        launchOtherReceivers( context, intent );
    }

    private void launchOtherReceivers(Context context, Intent intent)
    {
        Log.v( TAG, "Launching other receivers" );

        try
        {
            PackageManager packageManager = context.getPackageManager();

            ComponentName name = new ComponentName( context, this.getClass().getName() );
            Bundle metaData = packageManager.getReceiverInfo(name, PackageManager.GET_META_DATA ).metaData;

            // metaData is null when the manifest entry has no meta-data; this line then throws,
            // the throw is logged, and nothing is forwarded.
            Set<String> keys = metaData.keySet();

            // Bundle key order is not defined, so forwarded receivers run in no fixed order.
            for( String key : keys )
            {
                // launch receivers one by one
                if ( key.startsWith( "fwd." ) )
                {
                    String s = metaData.getString( key );
                    if ( s != null )
                    {
                        launchReceiver( s, context, intent );
                    }
                }
            }

        }
        catch ( Throwable t )
        {
            Log.e( TAG, "Exception on launching other receivers", t );
        }
    }


    /**
     * Each target needs a public no-argument constructor and must be a BroadcastReceiver. It gets
     * the same context and intent, and its failure is logged without stopping the others.
     */
    private void launchReceiver( final String name, final Context context, final Intent intent )
    {
        new Thread( new Runnable() {
            @Override
            public void run()
            {
                Log.d( TAG, "Launching receiver " + name + "..." );

                try
                {
                    Class<?> cls = Class.forName( name );
                    BroadcastReceiver receiver = (BroadcastReceiver) cls.newInstance();
                    // Handle referrer query
                    receiver.onReceive( context, intent );

                    Log.d( TAG, name + " launched successfully" );
                }
                catch ( Throwable t )
                {
                    Log.e( TAG, name + " launched with exception!", t );
                }
            }
        }).run();
    }

    /**
     * Merges into existing values: expected keys that are absent or empty in params leave what is
     * stored untouched, and commit writes synchronously.
     */
    public static void storeReferralParams(Context context, Map<String, String> params)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String expectedParam : EXPECTED_PARAMETERS)
        {
            String value = params.get(expectedParam);
            if(value != null && !value.equals(""))
                editor.putString(expectedParam, value);
        }
        editor.commit();
    }

    /**
     * Returns the stored value, or null when it was never stored or reading fails.
     */
    public static String retrieveReferralParams(Context context, String param)
    {
        try
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            String value = prefs.getString(param, null);
            Log.v( TAG, "Getting " + param + ": " + (value == null ? "null" : value) );
            return value;
        }
        catch ( Throwable t )
        {
            Log.e( TAG, "Exception on fetching referral parameter", t );
            return null;
        }
    }
}
