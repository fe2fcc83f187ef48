// Stand-in for androidx's ListAdapter as the flip launcher bundles it (the module loads it through
// the launcher's class loader): an adapter that shows the list last submitted to it, through the
// module's hooks on every call, as the framework's patch runs them. Only the members the module
// reflects on, and the list it shows. Compiled for the tests only.
package androidx.recyclerview.widget;

import io.github.libxposed.api.XposedModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListAdapter<T> extends RecyclerView.Adapter {
    private List<T> mCurrentList = Collections.emptyList();

    public void submitList(List<T> list) {
        // The launcher calls this itself (RecentTaskView); the module's hooks run on every call.
        if (XposedModule.throughHooks(ListAdapter.class, "submitList", new Class<?>[]{List.class},
                this, list)) return;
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
