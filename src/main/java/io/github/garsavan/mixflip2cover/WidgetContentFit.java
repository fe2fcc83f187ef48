package io.github.garsavan.mixflip2cover;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits the launcher's recent-task widget content to square cards.
 */
final class WidgetContentFit {
    private static final String TAG = "MF2C.WidgetFit";
    // Square cards leave room for four recent tasks.
    private static final int SQUARE_ITEMS = 4;

    private WidgetContentFit() {
    }

    /**
     * Caps the RecentTaskView's mValues at the first four tasks, written back as a new list. A
     * list of four or fewer, or no list, is left as it is.
     */
    static void truncateRecentListField(View view) throws ReflectiveOperationException {
        Object values = CoverGeometry.field(view, "mValues");
        if (!(values instanceof List<?> list) || list.size() <= SQUARE_ITEMS) {
            return;
        }
        CoverGeometry.setField(view, "mValues", new ArrayList<>(list.subList(0, SQUARE_ITEMS)));
        ModLog.i(TAG, "recent list capped from " + list.size() + " to " + SQUARE_ITEMS);
    }
}
