/*
 * Factory interface whose single method, create, returns an AdsNetwork.
 */
package com.lorrario.ads;

public interface AdsFactory {
    public AdsNetwork create();
}
