// Stand-in for system_server's com.android.server.wm.WindowToken (vendor build): the token that
// groups a client's windows on a display. Compiled for the example and the tests only.
package com.android.server.wm;

import android.os.IBinder;

public class WindowToken extends WindowContainer {
    final IBinder token;
    final int windowType;

    WindowToken(IBinder token, int type, DisplayContent dc) {
        this.token = token;
        this.windowType = type;
        dc.addWindowToken(token, this);
    }

    ActivityRecord asActivityRecord() {
        return null;
    }
}
