/*
 * Callback contract for network changes: one method for connectivity gained, one for connectivity
 * lost.
 */
package com.dd.template.android.libs.DDNetworkWatcher;

public abstract class DDNetworkListener {
    public abstract void onNetworkAvailable();
    public abstract void onNetworkUnavailable();
}
