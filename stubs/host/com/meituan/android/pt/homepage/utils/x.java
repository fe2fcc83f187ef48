// Stand-in for Meituan's status-bar utility (com.sankuai.meituan), with only its cached status-bar
// height, the static field the module reflects on. Compiled for the tests only.
package com.meituan.android.pt.homepage.utils;

public class x {
    public static int a;
}
