// Stand-in for WeType's candidate strip (com.tencent.wetype); the module tells it by the end of
// its class name. Compiled for the tests only.
package com.tencent.wetype.plugin.hld.view;

import android.content.Context;
import android.view.View;

public class ImeCandidateView extends View {
    public ImeCandidateView(Context context) {
        super(context);
    }
}
