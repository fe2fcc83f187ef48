// Stand-in for Meituan's home activity (com.sankuai.meituan), with only the fields the module
// reflects on: the status-bar height it cached (G), its status-bar placeholder (F) and the view it
// pushes below the status bar by a top margin (j0). Compiled for the tests only.
package com.meituan.android.pt.homepage.activity;

import android.app.Activity;
import android.view.View;

public class MainActivity extends Activity {
    public int G;
    public View F;
    public View j0;
}
