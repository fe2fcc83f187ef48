// Stand-in for androidx's ListAdapter as the flip launcher bundles it (the module loads it through
// the launcher's class loader): an adapter that shows the list last submitted to it. Only the
// members the module reflects on, and the list it shows. Compiled for the tests only.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListAdapter<T> extends RecyclerView.Adapter {
    private List<T> mCurrentList = Collections.emptyList();

    public void submitList(List<T> list) {
        mCurrentList = list == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(list));
    }

    protected T getItem(int position) {
        return mCurrentList.get(position);
    }

    public List<T> getCurrentList() {
        return mCurrentList;
    }
}
