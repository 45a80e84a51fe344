/*
 * Holds an invitation id, share token and URL that fromJson reads from "invitationid",
 * "share_token" and "url". A null object gives null, and absent keys become empty strings.
 */
package com.dorvania.yicamera.bean.deviceshare;

import org.json.JSONObject;

public class InvitationLink {
    private String invitationId;
    private String shareToken;
    private String url;

    public static InvitationLink fromJson(JSONObject json) {
        InvitationLink link = json == null ? null : new InvitationLink();
        if (link != null) {
            link.invitationId = json.optString("invitationid");
            link.shareToken = json.optString("share_token");
            link.url = json.optString("url");
        }
        return link;
    }
}
