// Stand-in for SystemUI's Application (com.android.systemui.application.impl.SystemUIApplicationImpl),
// whose onCreate the module hooks to start its SystemUI observers. Compiled for the tests only.
package com.android.systemui.application.impl;

import android.app.Application;

public class SystemUIApplicationImpl extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
