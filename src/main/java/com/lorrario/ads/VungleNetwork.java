/*
 * Empty AdsNetwork subclass with no configuration or behavior of its own.
 */
package com.lorrario.ads;

public class VungleNetwork extends AdsNetwork {
}
