/*
 * Abstracts the billing service calls Billing makes, so the service stub stays hidden behind
 * GoogleBilling; every method may throw RemoteException.
 */
package com.lorrario.googleadapter.billing;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

public interface BillingInterface {
    int isBillingSupported() throws RemoteException;
    Bundle getBuyIntent(String sku, String extraData) throws RemoteException;
    int consumePurchase(String token) throws RemoteException;
    Bundle getPurchases(String continueToken) throws RemoteException;
    Bundle getSkuDetails(ArrayList<String> skuList) throws RemoteException;
}
