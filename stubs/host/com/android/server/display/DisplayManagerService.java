// Stand-in for system_server's com.android.server.display.DisplayManagerService: the displays'
// info, served to apps through its BinderService. Only the members the module reflects on, plus
// the constructor the host uses. Compiled for the example and the tests only.
package com.android.server.display;

import android.view.DisplayInfo;

public class DisplayManagerService {
    private final DisplayInfo mDefaultDisplayInfo;
    final BinderService mBinderService = new BinderService();

    DisplayManagerService(DisplayInfo defaultDisplayInfo) {
        mDefaultDisplayInfo = defaultDisplayInfo;
    }

    final class BinderService {
        /** A copy of the display's info, as a binder call hands it over; null for an unknown id. */
        public DisplayInfo getDisplayInfo(int displayId) {
            return displayId == 0 ? new DisplayInfo(mDefaultDisplayInfo) : null;
        }
    }
}
