package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Facebook side of the Funzay login. The SDK starts no Facebook activity of its own: the page's token
 * requests go to the game's FzObserver.onFacebookTokenRequested, which answers through a FacebookConnector.
 */
public class FacebookAuth {

    /**
     * Takes the activity results that FzView passes on; none of them comes from an activity of this SDK.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
