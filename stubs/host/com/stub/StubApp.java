// Stand-in for the shell Application that a packer (360 Jiagu) puts in front of a protected app;
// the module tells a packed app by this class name in its manifest. Compiled for the tests only.
package com.stub;

import android.app.Application;

public class StubApp extends Application {
}
