// Stand-in for system_server's com.android.server.wm.ConfigurationContainer (vendor build): the
// requested, resolved, merged-override and full configurations of a window-manager node, with
// only the members the module reflects on. Compiled for the example and the tests only.
package com.android.server.wm;

import android.content.res.Configuration;

public abstract class ConfigurationContainer {
    private final Configuration mRequestedOverrideConfiguration = new Configuration();
    private final Configuration mResolvedOverrideConfiguration = new Configuration();
    private final Configuration mFullConfiguration = new Configuration();
    private final Configuration mMergedOverrideConfiguration = new Configuration();

    public Configuration getConfiguration() {
        return mFullConfiguration;
    }

    public Configuration getRequestedOverrideConfiguration() {
        return mRequestedOverrideConfiguration;
    }

    public Configuration getResolvedOverrideConfiguration() {
        return mResolvedOverrideConfiguration;
    }

    public Configuration getMergedOverrideConfiguration() {
        return mMergedOverrideConfiguration;
    }

    /** Resolves the override against the parent's configuration and passes the result down. */
    public void onConfigurationChanged(Configuration newParentConfig) {
        resolveOverrideConfiguration(newParentConfig);
        mFullConfiguration.setTo(newParentConfig);
        mFullConfiguration.updateFrom(mResolvedOverrideConfiguration);
        mMergedOverrideConfiguration.setTo(mResolvedOverrideConfiguration);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).onConfigurationChanged(mFullConfiguration);
        }
    }

    void resolveOverrideConfiguration(Configuration newParentConfig) {
        mResolvedOverrideConfiguration.setTo(mRequestedOverrideConfiguration);
    }

    public int getWindowingMode() {
        return mFullConfiguration.windowConfiguration.getWindowingMode();
    }

    protected int getChildCount() {
        return 0;
    }

    protected ConfigurationContainer getChildAt(int index) {
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }
}
