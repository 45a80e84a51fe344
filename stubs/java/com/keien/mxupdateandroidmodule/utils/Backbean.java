// Stand-in for the "mxupdateandroidmodule" banner/ads module: com.keien.mxupdateandroidmodule.utils.Backbean,
// the callback that receives banner image URLs and their click-through URLs.
package com.keien.mxupdateandroidmodule.utils;

import java.util.List;

public abstract class Backbean {
    public abstract void Callblackbean(List<String> imageUrls, List<String> linkUrls);
}
