// Stand-in for system_server's com.android.server.wm.InsetsStateController: the insets sources a
// display provides (status bar, IME...). Compiled for the example and the tests only.
package com.android.server.wm;

import android.view.InsetsState;

public class InsetsStateController {
    private final InsetsState mState = new InsetsState();

    InsetsState getRawInsetsState() {
        return mState;
    }
}
