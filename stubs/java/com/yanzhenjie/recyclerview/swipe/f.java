// Stand-in for SwipeRecyclerView (yanzhenjie) 1.1.x: com.yanzhenjie.recyclerview.swipe.f, the
// shrunk name of SwipeMenu: the items of one side's menu. a(item) is addMenuItem.
package com.yanzhenjie.recyclerview.swipe;

import java.util.ArrayList;
import java.util.List;

public class f {
    private final List<i> items = new ArrayList<>();

    /** addMenuItem */
    public void a(i item) {
        items.add(item);
    }

    List<i> getMenuItems() {
        return items;
    }
}
