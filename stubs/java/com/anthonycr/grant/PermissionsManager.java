/*
 * Stand-in for com.anthonycr.grant.PermissionsManager (runtime permission helper), which no
 * registry serves: called members only. It keeps the last results it was told of.
 */
package com.anthonycr.grant;

import java.util.HashMap;
import java.util.Map;

public class PermissionsManager {
    private static final PermissionsManager instance = new PermissionsManager();
    private final Map<String, Integer> results = new HashMap<>();

    public static PermissionsManager getInstance() {
        return instance;
    }

    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            this.results.put(permissions[i], results[i]);
        }
    }
}
