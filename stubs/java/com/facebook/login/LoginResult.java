// Stand-in for the Facebook SDK 4's com.facebook.login.LoginResult: the permissions granted and
// denied in a login.
package com.facebook.login;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Unlike the SDK's LoginResult, carries no access token, only the permission sets.
 */
public class LoginResult {
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    LoginResult(Collection<String> recentlyGrantedPermissions, Collection<String> recentlyDeniedPermissions) {
        this.recentlyGrantedPermissions = new HashSet<String>(recentlyGrantedPermissions);
        this.recentlyDeniedPermissions = new HashSet<String>(recentlyDeniedPermissions);
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
