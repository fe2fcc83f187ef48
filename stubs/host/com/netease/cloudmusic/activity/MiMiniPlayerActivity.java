// Stand-in for NetEase Cloud Music's mini player activity (com.netease.cloudmusic), which has its
// own cover layout. H8 is its display-cutout callback that the module calls; here it counts its
// calls. Compiled for the tests only.
package com.netease.cloudmusic.activity;

import android.app.Activity;

public class MiMiniPlayerActivity extends Activity {
    public int cutoutCallbacks;

    void H8() {
        cutoutCallbacks++;
    }
}
