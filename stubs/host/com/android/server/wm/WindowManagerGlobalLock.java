// Stand-in for system_server's com.android.server.wm.WindowManagerGlobalLock: the window
// manager's global lock object. Compiled for the example and the tests only.
package com.android.server.wm;

public class WindowManagerGlobalLock {
}
