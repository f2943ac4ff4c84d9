/*
 * Empty abstract base for the ad network classes; it declares no members.
 */
package com.lorrario.ads;

public abstract class AdsNetwork {
}
