/*
 * Two callbacks that AdsManager implements to settle a shown ad as finished or skipped.
 */
package com.lorrario.ads;

interface AdListener {
    public void onAdFinished();
    public void onAdSkipped();
}
