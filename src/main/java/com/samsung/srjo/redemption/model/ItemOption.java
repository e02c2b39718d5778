/*
 * Describes one option: a request id, title and icon ints, and an enabled flag that the
 * three-argument constructor sets to true.
 */
package com.samsung.srjo.redemption.model;

public class ItemOption {
    private int requestId;
    private int icon;
    private int title;
    private boolean enabled;

    /**
     * The arguments come as title then icon, the reverse of the field order. Since both are int,
     * swapping them compiles without complaint.
     */
    public ItemOption(int requestId, int title, int icon, boolean enabled) {
        this.requestId = requestId;
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
    }

    public ItemOption(int requestId, int title, int icon) {
        this.requestId = requestId;
        this.icon = icon;
        this.title = title;
        this.enabled = true;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    /**
     * Despite its name, this overload sets the flag; the no-argument isEnabled reads it.
     */
    public void isEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
