// Stand-in for Xiaomi Shop's base activity (com.xiaomi.shop), with only the status-bar height it
// caches, the field the module reflects on. Compiled for the tests only.
package com.xiaomi.shop2.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
    public int statusBarHeight;
}
