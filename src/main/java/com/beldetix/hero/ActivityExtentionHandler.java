/*
 * Builds the activity extensions for the active feature provider and passes the host activity's
 * create and destroy events on to them. The constructor registers class names through the
 * inherited add, then createExtentions instantiates those for the current provider. Each instance
 * is kept only if it casts to ActivityExtention.
 */
package com.beldetix.hero;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ActivityExtentionHandler extends ExtentionHandler
{
    private static final String           TAG      = "com.beldetix.hero.ActivityExtentionHandler";
    private final List<ActivityExtention> _activityExtentions = new ArrayList<ActivityExtention>();

    public ActivityExtentionHandler()
    {
        // Add extention for provider here:

        add( FeatureProvider.AMAZON, "com.beldetix.hero.ADMInit" );

        // Must follow every add call; names registered after this are never instantiated.
        List<Object> e = createExtentions();
        for( Object o : e )
        {
            try
            {
                // An object of another type throws ClassCastException here, is logged and skipped.
                _activityExtentions.add( (ActivityExtention)o );
            }
            catch ( Throwable t )
            {
                Log.e( TAG, "Exception on adding extention", t );
            }
        }
    }

    public void onCreate( Activity activity )
    {
        for ( ActivityExtention ex : _activityExtentions )
        {
            // Each callback is isolated so that one failing extension does not stop the rest.
            try
            {
                ex.onCreate( activity );
            }
            catch( Throwable t )
            {
                Log.e( TAG, "", t );
            }
        }
    }

    public void onDestroy( Activity activity )
    {
        for ( ActivityExtention ex : _activityExtentions )
        {
            try
            {
                ex.onDestroy( activity );
            }
            catch( Throwable t )
            {
                Log.e( TAG, "", t );
            }
        }
    }
}
