/*
 * Stand-in for the Zalo SDK's share content (com.zing.zalo.zalosdk.oauth.FeedData): the SDK is not
 * served here.
 */
package com.zing.zalo.zalosdk.oauth;

/**
 * Holds share fields; only msg and link can be read back here.
 */
public class FeedData {
    private String msg, link, linkTitle, linkSource;
    private String[] linkThumb;

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public void setLinkSource(String linkSource) {
        this.linkSource = linkSource;
    }

    public void setLinkThumb(String[] linkThumb) {
        this.linkThumb = linkThumb;
    }
}
