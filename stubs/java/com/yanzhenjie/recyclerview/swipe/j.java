// Stand-in for SwipeRecyclerView (yanzhenjie) 1.1.x: com.yanzhenjie.recyclerview.swipe.j, the
// shrunk name of SwipeMenuItemClickListener: a(bridge) hears a tap on a menu item.
package com.yanzhenjie.recyclerview.swipe;

public interface j {
    void a(g menuBridge);
}
