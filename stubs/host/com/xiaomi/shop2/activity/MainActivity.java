// Stand-in for Xiaomi Shop's home activity (com.xiaomi.shop), which the module tells by its name.
// Compiled for the tests only.
package com.xiaomi.shop2.activity;

public class MainActivity extends BaseActivity {
}
