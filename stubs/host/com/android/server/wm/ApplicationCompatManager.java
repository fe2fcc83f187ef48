// Stand-in for system_server's vendor class com.android.server.wm.ApplicationCompatManager: answers
// compat properties an app declares in its application meta-data. Only the members the module
// hooks. Compiled for the example and the tests only.
package com.android.server.wm;

import android.content.pm.ApplicationInfo;

public class ApplicationCompatManager {
    static boolean hasPropertyByApplication(ApplicationInfo appInfo, String propertyName) {
        return appInfo.metaData != null && appInfo.metaData.containsKey(propertyName);
    }

    static int getPropertyIntByApplication(ApplicationInfo appInfo, String propertyName,
                                           int defaultValue) {
        return appInfo.metaData != null ? appInfo.metaData.getInt(propertyName, defaultValue)
                : defaultValue;
    }
}
