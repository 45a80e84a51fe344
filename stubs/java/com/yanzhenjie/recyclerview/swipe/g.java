// Stand-in for SwipeRecyclerView (yanzhenjie) 1.1.x: com.yanzhenjie.recyclerview.swipe.g, the
// shrunk name of SwipeMenuBridge, what a menu item tap reports. Shrunk names: a() getDirection
// (SwipeMenuRecyclerView.LEFT_DIRECTION or RIGHT_DIRECTION), b() getPosition (index of the item in
// its menu), c() getAdapterPosition (the row), d() closeMenu.
package com.yanzhenjie.recyclerview.swipe;

public class g {
    private final SwipeMenuLayout row;
    private final int direction;
    private final int position;
    private final int adapterPosition;

    g(SwipeMenuLayout row, int direction, int position, int adapterPosition) {
        this.row = row;
        this.direction = direction;
        this.position = position;
        this.adapterPosition = adapterPosition;
    }

    /** getDirection */
    public int a() {
        return direction;
    }

    /** getPosition */
    public int b() {
        return position;
    }

    /** getAdapterPosition */
    public int c() {
        return adapterPosition;
    }

    /** closeMenu */
    public void d() {
        row.closeMenus();
    }
}
