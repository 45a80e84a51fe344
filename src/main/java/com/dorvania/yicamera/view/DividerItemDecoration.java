/*
 * Adds nothing to ColorDividerDecoration beyond forwarding the colour to it.
 */
package com.dorvania.yicamera.view;

/**
 * The 1 px colour divider of ColorDividerDecoration under the name two list screens use.
 */
public class DividerItemDecoration extends ColorDividerDecoration {

    public DividerItemDecoration(int color) {
        super(color);
    }
}
