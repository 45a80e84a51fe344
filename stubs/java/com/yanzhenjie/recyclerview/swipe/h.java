// Stand-in for SwipeRecyclerView (yanzhenjie) 1.1.x: com.yanzhenjie.recyclerview.swipe.h, the
// shrunk name of SwipeMenuCreator: a(leftMenu, rightMenu, viewType) fills the menus of the rows of
// one view type.
package com.yanzhenjie.recyclerview.swipe;

public interface h {
    void a(f leftMenu, f rightMenu, int viewType);
}
