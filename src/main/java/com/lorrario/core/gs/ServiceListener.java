/*
 * Receives the initialization status; GameServices forwards it to native code.
 */
package com.lorrario.core.gs;

public interface ServiceListener 
{
	public void onInitialized(GameServices.GSInitializationResult status, String msg);
}
