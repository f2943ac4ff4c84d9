package com.fyber.ads;

/**
 * Stand-in for Fyber's ad formats: the one that is requested here.
 */
public enum AdFormat {
    REWARDED_VIDEO
}
