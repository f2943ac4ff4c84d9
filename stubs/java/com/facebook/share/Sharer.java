// Stand-in for the Facebook SDK 4's com.facebook.share.Sharer: its Result, the outcome of a share.
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
