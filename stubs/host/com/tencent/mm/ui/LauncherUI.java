// Stand-in for WeChat's main activity (com.tencent.mm), which the module tells by its name.
// Compiled for the tests only.
package com.tencent.mm.ui;

import android.app.Activity;

public class LauncherUI extends Activity {
}
