/*
 * Maps each feature provider to extension class names and instantiates by reflection only those
 * for the provider that FeatureProvider.get() reports. Subclasses register names with add in their
 * constructor and then call createExtentions. Classes that cannot be loaded or built are logged
 * and left out.
 */
package com.beldetix.hero;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtentionHandler
{
    private Map<FeatureProvider, List<String>> extentions = new HashMap<FeatureProvider, List<String>>();

    protected List<Object> createExtentions()
    {
        List<Object> ext = new ArrayList<Object>();
        // With no provider set, get() is null and the HashMap returns no list, so an empty list
        // comes back.
        List<String> extentionClasses = extentions.get( FeatureProvider.get() );
        if ( extentionClasses != null )
        {
            for( String clzz : extentionClasses )
            {
                Object e = createExtention( clzz );
                if ( e != null )
                {
                    ext.add( e );
                }
            }
        }

        return ext;
    }

    private Object createExtention(String clzz)
    {
        Object o = null;
        try {
            Class<?> cls = Class.forName(clzz);
            // Needs a public no-argument constructor; a missing class, a missing constructor or a
            // failing constructor yields null.
            o = cls.newInstance();
        }
        catch ( Throwable t )
        {
            Log.e( "com.beldetix.hero.ActivityExtentionHandler", "Can't create extention " + clzz, t );
        }

        return o;
    }

    protected void add( FeatureProvider provider, String extention )
    {
        // Names keep insertion order; adding one twice creates two instances.
        List<String> list = extentions.get( provider );
        if ( list == null )
        {
            list = new ArrayList<String>();
            extentions.put( provider, list );
        }
        list.add( extention );
    }

}
