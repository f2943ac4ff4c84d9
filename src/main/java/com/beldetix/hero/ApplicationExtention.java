/*
 * Callback an application-level extension receives with the application on create.
 */
package com.beldetix.hero;

public interface ApplicationExtention
{
    public void onCreate( MainApplication application );
}
