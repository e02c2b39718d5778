package com.samsung.srjo.redemption.model;

/**
 * One image of a marketing notification: the image url and what tapping it does (action and its
 * actionUrl), as read from the message's "images" array.
 */
public class NotificationCenterImage {

    private String url;
    private String action;
    private String actionUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }
}
