// Stand-in for system_server's com.android.server.wm.DisplayPolicy. The module only looks the
// class up (to deoptimize its insets methods), so it holds no members. Compiled for the example
// and the tests only.
package com.android.server.wm;

public class DisplayPolicy {
}
