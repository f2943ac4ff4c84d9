/*
 * Gives the shared game activity its Google Play pieces: a billing helper built from this activity
 * and the secret array it is handed, and a game-services wrapper around the GameServices it is
 * passed.
 */
package com.beldetix.hero;

import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;
import com.lorrario.googleadapter.billing.Billing;
import com.lorrario.googleadapter.gs.GPG;

/**
 * The game's activity with Google Play billing and game services.
 */
public class MainActivity extends com.lorrario.hero.MainActivity {

	@Override
	public BillingHelper createBilling(String[] secret) {
		return new Billing(this, secret);
	}

	@Override
	public Service createGS(GameServices service) {
		return new GPG(service);
	}
}
