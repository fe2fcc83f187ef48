// Stand-in for the flip launcher's desktop list (com.miui.fliphome.recyclerview.HomeRecyclerView),
// the recycler the module finds by its id recycle_view.
package com.miui.fliphome.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class HomeRecyclerView extends RecyclerView {
    public HomeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
