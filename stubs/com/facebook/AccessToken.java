// Stand-in for the Facebook SDK AccessToken (sign-in service, served only as an AAR). The current
// token is process-wide; each change reaches every tracking AccessTokenTracker on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccessToken {
    static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();
    /**
     * Kept only in memory, where the SDK also caches the current token across restarts.
     */
    private static volatile AccessToken current;

    private final String token;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Set<String> expiredPermissions;
    private final Date expires;
    private final Date dataAccessExpirationTime;

    public AccessToken(String token, Set<String> permissions, Set<String> declinedPermissions,
                       Set<String> expiredPermissions, Date expires, Date dataAccessExpirationTime) {
        this.token = token;
        this.permissions = permissions;
        this.declinedPermissions = declinedPermissions;
        this.expiredPermissions = expiredPermissions;
        this.expires = expires;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        final AccessToken old = current;
        current = accessToken;
        // With no equals override this compares identity, so an equal new token still notifies
        // trackers, unlike the SDK.
        if (!Objects.equals(old, accessToken)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                for (AccessTokenTracker tracker : TRACKERS) {
                    tracker.onCurrentAccessTokenChanged(old, accessToken);
                }
            });
        }
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Set<String> getExpiredPermissions() {
        return expiredPermissions;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }
}
