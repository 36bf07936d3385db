package com.tordemex.popup;

import android.graphics.drawable.Drawable;

/**
 * One entry of an ActionPopup: the id reported to the listener, a title and an optional icon.
 * A non-sticky item closes the popup when it is selected.
 */
public class ActionItem {
    private final int actionId;
    private final String title;
    private final Drawable icon;
    private boolean sticky;

    public ActionItem(int id, String title, Drawable icon) {
        this.actionId = id;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSticky() {
        return sticky;
    }
}
