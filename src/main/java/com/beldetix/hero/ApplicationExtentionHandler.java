/*
 * Instantiates the application extensions registered for the active feature provider and forwards
 * the application's create event to each, logging and skipping any failure.
 */
package com.beldetix.hero;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ApplicationExtentionHandler extends ExtentionHandler
{
    private static final String            TAG       = "com.beldetix.hero.ApplicationExtentionHandler";
    private final List<ApplicationExtention> extentions = new ArrayList<ApplicationExtention>();

    public ApplicationExtentionHandler()
    {
        // Add extention for provider here:
        List<Object> e = createExtentions();
        // No add call comes before createExtentions, so the inherited map is empty and this loop
        // sees no objects until registrations are added above.
        for( Object o : e )
        {
            try
            {
                // Objects that are not ApplicationExtention are logged and dropped.
                extentions.add( (ApplicationExtention)o );
            }
            catch ( Throwable t )
            {
                Log.e( TAG, "Exception on adding extention", t );
            }
        }
    }

    public void onCreate( MainApplication application )
    {
        for ( ApplicationExtention ex : extentions )
        {
            try
            {
                ex.onCreate( application );
            }
            catch( Throwable t )
            {
                Log.e( TAG, "", t );
            }
        }
    }
}
