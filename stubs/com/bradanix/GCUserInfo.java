/*
 * Stand-in for the sign-in service's user (the service is not part of this project).
 */
package com.bradanix;

public class GCUserInfo {
    public String sid;
    public boolean isGuest;

    public GCUserInfo(String sid, boolean isGuest) {
        this.sid = sid;
        this.isGuest = isGuest;
    }
}
