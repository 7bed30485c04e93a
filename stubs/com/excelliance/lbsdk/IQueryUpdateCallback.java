/*
 * Stand-in for the update service's callback (the service is not part of this project).
 */
package com.excelliance.lbsdk;

public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
