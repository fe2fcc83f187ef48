// Stand-in for system_server's com.android.server.wm.RootWindowContainer (vendor build): the root
// of the window tree, holding the displays. Compiled for the example and the tests only.
package com.android.server.wm;

public class RootWindowContainer extends WindowContainer {
    DisplayContent getDisplayContent(int displayId) {
        for (WindowContainer child : mChildren) {
            DisplayContent display = (DisplayContent) child;
            if (display.getDisplayId() == displayId) return display;
        }
        return null;
    }
}
