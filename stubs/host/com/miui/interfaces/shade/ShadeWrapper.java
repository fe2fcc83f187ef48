// Stand-in for MIUI SystemUI's shade interface (com.miui.interfaces.shade.ShadeWrapper), of which
// the module uses only the expand listener that the control centre calls. Compiled for the tests
// only.
package com.miui.interfaces.shade;

public interface ShadeWrapper {
    interface OnExpandChangedListener {
        void onExpandChanged(boolean expanded);
    }
}
