/*
 * Callbacks an activity extension receives with the host activity on create and destroy.
 */
package com.beldetix.hero;

import android.app.Activity;

public interface ActivityExtention
{
    public void onCreate(Activity activity);
    public void onDestroy(Activity activity);
}
