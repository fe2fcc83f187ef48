// Stand-in for WeType's application delegate (com.tencent.wetype), which the module hooks to keep
// the keyboard's cover state across the app's own lifecycle. Compiled for the tests only.
package com.tencent.wetype;

import android.app.Application;
import android.content.res.Configuration;

public class HldApplicationLike {
    private final Application application;

    public HldApplicationLike(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public void onCreate() {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }
}
