/*
 * Base type of a notification drawer entry: an action to run plus its index, title, message and
 * selected flag.
 */
package com.torvofen;

public abstract class DrawerEntry {
    /**
     * ItemActionClickListener passes this to NotificationDrawer.select after execute runs.
     */
    public int index;
    public abstract void execute();

    public String title = null;
    public String message = null;
    public boolean selected = false;
}
