// Stand-in for the maker's media library's MediaInfo, the type its info natives return.
package com.syvolin.media;

public class MediaInfo {
}
