/*
 * Extends the base application so that, on startup, it enables legacy token upgrade, initializes
 * the Facebook SDK, tells the adapter when that finishes, then activates app event logging.
 */
package com.beldetix.hero;

import com.lorrario.facebookadapter.FacebookAdapter;
import com.lorrario.hero.MainApplication;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FbMainApplication extends MainApplication {

   @Override
   public void onCreate() {
      super.onCreate();

      FacebookSdk.setLegacyTokenUpgradeSupported(true);
		
      FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {

         @Override
         public void onInitialized(){
            // Runs from the SDK's callback once initialization completes, not in onCreate's own
            // flow.
            FacebookAdapter.setSdkInitialized();
         }
      });

      AppEventsLogger.activateApp(this);
   }
}
