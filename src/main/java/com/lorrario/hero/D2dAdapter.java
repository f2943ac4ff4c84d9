/*
 * Wraps the devtodev analytics SDK behind a static context that setup stores and terminate clears.
 * isEnabled treats the SDK as usable only while that context is set and both the app key and
 * secret resources are non-empty, and every session and event method checks it first. The instance
 * event methods also catch and log SDK exceptions, so analytics failures do not reach the caller.
 * A failed DevToDev.init clears the context, which turns all later calls into no-ops.
 */
package com.lorrario.hero;

import android.content.Context;
import android.util.Log;

import com.devtodev.core.DevToDev;
import com.devtodev.core.data.consts.SocialNetwork;
import com.devtodev.core.data.metrics.aggregated.events.CustomEventParams;
import com.beldetix.hero.R;

import java.util.HashMap;

public class D2dAdapter {
	private static Context _context = null;

	public static void setup(Context context) {
		_context = context;
		if (isEnabled()) {
			String appKey = context.getString(R.string.d2d_app_key);
			String appSecret = context.getString(R.string.d2d_app_secret);

			try {
				DevToDev.init(context, appKey, appSecret);
			} catch (Exception e) {
				Log.e("D2D", "setup", e);
				// Clearing the context makes isEnabled false, so no later call reaches an SDK that
				// failed to initialize.
				_context = null;
			}
		}
	}

	public static void terminate() {
		_context = null;
	}

	public static void startSession() {
		if (D2dAdapter.isEnabled()) {
			DevToDev.startSession();
		}
	}

	public static void endSession() {
		if (D2dAdapter.isEnabled()) {
			DevToDev.endSession();
		}
	}

	public static boolean isEnabled() {
		boolean result = false;
		try {
			// A missing resource throws here; the exception is logged and result stays false.
			if (_context != null && !_context.getString(R.string.d2d_app_key).isEmpty() && !_context.getString(R.string.d2d_app_secret).isEmpty())
				result = true;
		} catch (Exception e) {
			Log.e("D2D", "isEnabled", e);
		}
		return result;
	}

	public void realPayment(String orderId, float price, String productName, String currency) {
		if (D2dAdapter.isEnabled()) {
			try {
				DevToDev.realPayment(orderId, price, productName, currency);
			} catch (Exception e) {
				Log.e("D2D", "realPayment", e);
			}
		}
	}

	public void levelUp(int newLevel, int gold, int silver) {
		if (D2dAdapter.isEnabled()) {
			try {
				HashMap<String, Integer> res = new HashMap<>();
				// gold is reported under coins and silver under crystals. For example, levelUp(5,
				// 100, 20) sends level 5 with coins=100 and crystals=20.
				res.put("coins", gold);
				res.put("crystals", silver);
				DevToDev.levelUp(newLevel, res);
			} catch (Exception e) {
				Log.e("D2D", "levelUp", e);
			}
		}
	}

	public void socialNetworkConnect(String network) {
		if (D2dAdapter.isEnabled()) {
			try {
				SocialNetwork socialNetwork;
				switch (network) {
				case "fb":
					socialNetwork = SocialNetwork.Facebook;
					break;
				case "vk":
					socialNetwork = SocialNetwork.Vk;
					break;
				default:
					// Any name other than fb or vk is passed on as a custom network, so ok becomes
					// SocialNetwork.Custom("ok").
					socialNetwork = SocialNetwork.Custom(network);
				}

				DevToDev.socialNetworkConnect(socialNetwork);
			} catch (Exception e) {
				Log.e("D2D", "socialNetworkConnect", e);
			}
		}
	}

	public void purchaseItem(String name, String description, int amount, int realCurrency, String realCurrencyType) {
		if (D2dAdapter.isEnabled()) {
			try {
				DevToDev.inAppPurchase(name, description, amount, realCurrency, realCurrencyType);
			} catch (Exception e) {
				Log.e("D2D", "purchaseItem", e);
			}
		}
	}

	public void customEvent(String name, CustomEventParams params) {
		if (D2dAdapter.isEnabled()) {
			try {
				if (params == null)
					DevToDev.customEvent(name);
				else
					DevToDev.customEvent(name, params);
			} catch (Exception e) {
				Log.e("D2D", "purchaseItem", e);
			}
		}
	}
}
