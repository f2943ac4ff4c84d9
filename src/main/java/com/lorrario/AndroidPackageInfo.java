package com.lorrario;

/**
 * The app's package information. AdsManager only constructs it.
 */
public class AndroidPackageInfo {
}
