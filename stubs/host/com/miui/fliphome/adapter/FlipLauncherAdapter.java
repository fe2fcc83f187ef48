// Stand-in for the flip launcher's desktop adapter (com.miui.fliphome.adapter.FlipLauncherAdapter):
// only its header holder, which wraps the header view above the app cells, is reached by the module.
package com.miui.fliphome.adapter;

import android.view.View;

public class FlipLauncherAdapter {
    public static class HeaderViewHolder {
        public final View itemView;

        public HeaderViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
