// Stand-in for SystemUI's CommandQueue (com.android.systemui.statusbar.CommandQueue), through which
// system_server tells SystemUI about the keyboard window and app transitions. SystemUI hands these
// calls on to its own callbacks; none of those take part here. Compiled for the tests only.
package com.android.systemui.statusbar;

public class CommandQueue {
    public void setImeWindowStatus(int displayId, int vis, int backDisposition,
                                   boolean showImeSwitcher) {
    }

    public void appTransitionPending(int displayId, boolean forced) {
    }

    public void appTransitionStarting(int displayId, long startTime, long duration,
                                      boolean forced) {
    }
}
