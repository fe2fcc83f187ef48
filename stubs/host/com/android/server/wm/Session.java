// Stand-in for system_server's com.android.server.wm.Session: a client process's window session.
// Compiled for the example and the tests only.
package com.android.server.wm;

public class Session {
    final WindowProcessController mProcess;

    Session(WindowProcessController process) {
        mProcess = process;
    }
}
