// Stand-in for system_server's com.android.server.wm.WindowContainer (vendor build): a node of
// the window tree with its children and display, with only the members the module reflects on.
// Compiled for the example and the tests only.
package com.android.server.wm;

import java.util.ArrayList;
import java.util.function.Consumer;

public class WindowContainer extends ConfigurationContainer {
    protected final ArrayList<WindowContainer> mChildren = new ArrayList<>();
    protected DisplayContent mDisplayContent;

    void addChild(WindowContainer child) {
        mChildren.add(child);
        child.mDisplayContent = getDisplayContent();
        child.onConfigurationChanged(getConfiguration());
    }

    DisplayContent getDisplayContent() {
        return mDisplayContent;
    }

    /** Calls the callback for every window below this node, top-most first when asked. */
    void forAllWindows(Consumer<WindowState> callback, boolean traverseTopToBottom) {
        int count = mChildren.size();
        for (int i = 0; i < count; i++) {
            mChildren.get(traverseTopToBottom ? count - 1 - i : i)
                    .forAllWindows(callback, traverseTopToBottom);
        }
    }

    @Override
    protected int getChildCount() {
        return mChildren.size();
    }

    @Override
    protected WindowContainer getChildAt(int index) {
        return mChildren.get(index);
    }
}
