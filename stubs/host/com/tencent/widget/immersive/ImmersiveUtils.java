// Stand-in for QQ's immersive-mode utility (com.tencent.mobileqq), with only its cached status-bar
// height, the static int field the module reflects on. Compiled for the tests only.
package com.tencent.widget.immersive;

public class ImmersiveUtils {
    public static int statusBarHeight;
}
