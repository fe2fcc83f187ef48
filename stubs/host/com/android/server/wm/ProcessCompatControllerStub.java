// Stand-in for system_server's vendor interface com.android.server.wm.ProcessCompatControllerStub:
// the declared type of a process's compat controller. Compiled for the example and the tests only.
package com.android.server.wm;

public interface ProcessCompatControllerStub {
}
