// Stand-in for androidx's ListAdapter as the flip launcher bundles it: an adapter over the list last
// submitted to it, with only the members the module reflects on.
package androidx.recyclerview.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private List<T> currentList = Collections.emptyList();

    public void submitList(List<T> list) {
        currentList = list == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(list));
        notifyDataSetChanged();
    }

    public List<T> getCurrentList() {
        return currentList;
    }

    protected T getItem(int position) {
        return currentList.get(position);
    }

    @Override
    public int getItemCount() {
        return currentList.size();
    }
}
