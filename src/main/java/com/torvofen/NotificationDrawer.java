/*
 * Keeps one drawer object for the current BabyPhone screen plus a static pending flag per message.
 * attach runs when a screen is built, to add the toolbar toggle. show(phone, id) marks a message
 * pending and opens an overlay listing the pending messages. Clicking a message runs its entry,
 * then select clears its flag. refresh keeps the toggle visible only while something is pending.
 * MSG_IDS, MSG_TEXTS, pending and entries are parallel arrays sharing one index per message.
 */
package com.torvofen;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * The in-app notification drawer. Each entry stands for one drawer message (its view id is one of
 * the R.id.notificationDrawerMsg* ids): a missing permission or "waiting for receiver". A message
 * shows from the time it is posted until its entry is clicked; the click runs the entry, which
 * opens the settings screen or permission request. While messages are pending, the toolbar has a
 * button that opens and closes the drawer.
 */
final class NotificationDrawer {
    // The message view ids, in entry index order.
    static final int[] MSG_IDS = {
            R.id.notificationDrawerMsgNotificationPolicyAccessRequest,
            R.id.notificationDrawerMsgWaitingForReceiverAddNewReceiver,
            R.id.notificationDrawerMsgPermissionRequestPostNotifications,
            R.id.notificationDrawerMsgPermissionRequestSystemAlertWindow};
    /**
     * Title string per message, read in the constructor; must keep the same length and order as
     * MSG_IDS.
     */
    static final int[] MSG_TEXTS = {
            R.string.NOTIFICATION_DRAWER_MSG_NotificationPolicyAccessRequest,
            R.string.NOTIFICATION_DRAWER_MSG_WaitingForReceiverAddNewReceiver,
            R.string.NOTIFICATION_DRAWER_MSG_PermissionRequestPostNotifications,
            R.string.NOTIFICATION_DRAWER_MSG_PermissionRequestSystemAlertWindow};

    // Pending messages outlive the activity, so a rebuilt screen still offers them.
    static final boolean[] pending = new boolean[MSG_IDS.length];

    /**
     * The single drawer instance, replaced whenever a different BabyPhone asks for one.
     */
    static NotificationDrawer drawer;

    final BabyPhone phone;
    final DrawerEntry[] entries;
    /**
     * Both views belong to the current screen; attach clears them so a rebuilt screen never reuses
     * old ones.
     */
    View toggleButton;
    View drawerView;

    NotificationDrawer(BabyPhone phone) {
        this.phone = phone;
        // Entry order must match MSG_IDS, because the loop below gives each entry its array
        // position as index and title.
        entries = new DrawerEntry[]{
                new NotificationPolicyAction(this, phone),
                new StopMonitoringAction(),
                new PostNotificationPermissionAction(this, phone),
                new OverlayPermissionItem(this, phone)};
        for (int i = 0; i < entries.length; i++) {
            entries[i].index = i;
            entries[i].title = phone.getString(MSG_TEXTS[i]);
        }
    }

    static NotificationDrawer get(BabyPhone phone) {
        // Identity comparison means a recreated activity gets a new drawer with fresh entries,
        // while the static pending flags carry over.
        if (drawer == null || drawer.phone != phone) {
            drawer = new NotificationDrawer(phone);
        }
        return drawer;
    }

    /** Puts the drawer's toggle button into the toolbar of the screen just built. */
    static void attach(BabyPhone phone, Toolbar toolbar) {
        NotificationDrawer d = get(phone);
        // Old views are dropped first. With no toolbar there is no toggle, but messages stay
        // pending.
        d.drawerView = null;
        d.toggleButton = null;
        if (toolbar != null) {
            ImageButton button = new ImageButton(phone);
            button.setId(R.id.notificationDrawerToggle);
            button.setImageResource(R.drawable.ic_status_bar);
            button.setContentDescription(phone.getString(R.string.NOTIFICATION_DRAWER_Title));
            button.setOnClickListener(new ToggleClickListener(phone));
            toolbar.addView(button, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
            d.toggleButton = button;
        }
        // Sets the new button's visibility from the pending flags straight away.
        d.refresh();
    }

    static boolean isShowing() {
        // True only while the overlay is still attached to a parent view.
        return drawer != null && drawer.drawerView != null && drawer.drawerView.getParent() != null;
    }

    /** Opens the drawer with the pending messages. */
    static void show(BabyPhone phone) {
        NotificationDrawer d = get(phone);
        // Any open overlay is removed first, so repeated calls rebuild it instead of stacking
        // copies.
        d.close();
        ViewGroup content = (ViewGroup) phone.findViewById(android.R.id.content);
        // Without a content view nothing is shown, and drawerView stays null after the close
        // above.
        if (content == null) {
            return;
        }
        // A click on the dimmed background outside the list closes the drawer.
        FrameLayout background = new FrameLayout(phone);
        // ARGB value: alpha 0x80, about half opaque, over black.
        background.setBackgroundColor(0x80000000);
        background.setOnClickListener(new HideDrawerClickListener(phone));
        LinearLayout list = new LinearLayout(phone);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        // Only pending messages get a row; with none pending, the overlay shows an empty list on
        // the dimmed background.
        for (DrawerEntry entry : d.entries) {
            if (pending[entry.index]) {
                TextView msg = new TextView(phone);
                msg.setId(MSG_IDS[entry.index]);
                msg.setText(entry.title);
                msg.setTextColor(Color.BLACK);
                msg.setPadding(32, 32, 32, 32);
                msg.setOnClickListener(new ItemActionClickListener(entry, phone));
                list.addView(msg);
            }
        }
        background.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        content.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        d.drawerView = background;
    }

    /** Posts the message with that view id and opens the drawer. */
    static void show(BabyPhone phone, int msgViewId) {
        // An id not in MSG_IDS marks nothing, but the drawer is still refreshed and opened.
        for (int i = 0; i < MSG_IDS.length; i++) {
            if (MSG_IDS[i] == msgViewId) {
                pending[i] = true;
                get(phone).entries[i].selected = false;
            }
        }
        get(phone).refresh();
        show(phone);
    }

    static void hide(BabyPhone phone) {
        get(phone).close();
    }

    /** The entry with that index was acted on, so its message goes away. */
    static void select(int index) {
        // The flag is cleared even when no drawer exists; an index outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        pending[index] = false;
        if (drawer != null) {
            drawer.entries[index].selected = true;
            drawer.refresh();
        }
    }

    /** A receiver is there (or the session ended): the "waiting for receiver" message goes away. */
    static void removeWaitingForReceiver(BabyPhone phone) {
        // Index 1 is the waiting-for-receiver message in MSG_IDS.
        pending[1] = false;
        NotificationDrawer d = get(phone);
        if (isShowing()) {
            // An open drawer is rebuilt without that message while others remain, and closed when
            // none are left.
            if (d.refresh()) {
                show(phone);
            } else {
                d.close();
            }
        } else {
            d.refresh();
        }
    }

    void close() {
        // Removes the overlay from whatever parent holds it; when nothing is shown, only the field
        // is cleared.
        if (drawerView != null && drawerView.getParent() != null) {
            ((ViewGroup) drawerView.getParent()).removeView(drawerView);
        }
        drawerView = null;
    }

    // The toggle button shows only while a message is pending. Returns whether one is.
    boolean refresh() {
        boolean any = false;
        for (boolean p : pending) {
            // Example: with only index 2 pending, any becomes true and the toggle stays visible.
            any |= p;
        }
        if (toggleButton != null) {
            toggleButton.setVisibility(any ? View.VISIBLE : View.GONE);
        }
        return any;
    }
}
