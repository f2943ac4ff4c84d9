package com.elravo.fzmobile.fzview;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

/**
 * Class for describe notification
 */
public final class FzNotification {

    private boolean shown = false;

    /**
     * The reference is weak so a pending notification does not keep the view alive. Once the view
     * is gone, every event is ignored.
     */
    private final WeakReference<FzView> viewRef;

    final private String jsCallback;
    final private String text;

    /**
     * @hide
     * @param text display text
     * @param jsCallback js callback
     */
    public FzNotification(FzView view, String text, String jsCallback) {
        viewRef = new WeakReference<FzView>(view);
        this.text = text;
        this.jsCallback = jsCallback;
    }

    /**
     * Fire notification click event
     */
    public void click() {
        raiseEvent(NotificationEvent.USER_CLICK);
    }

    /**
     * Fire notification close event
     */
    public void close() {
        raiseEvent(NotificationEvent.USER_CLOSE);
    }

    /**
     * Get notification text
     * @return display text
     */
    public String getText() {
        return this.text;
    }

    /**
     * Check that notification has been shown
     * @return
     */
    public boolean isShown() {
        return shown;
    }

    /**
     * Raise event for notification.
     * This method should not be called manually
     * @param event NotificationEvent
     * @hide
     */
    public void raiseEvent(NotificationEvent event) {
        if (event == null) {
            return;
        }
        FzView view = viewRef.get();
        if (view == null) {
            return;
        }
        // Every event other than SHOW clears shown. This must happen before setNotification(null)
        // below; otherwise FzView would still see a shown notification and keep it.
        shown = event.equals(NotificationEvent.SHOW);
        if (event.equals(NotificationEvent.USER_CLICK) || event.equals(NotificationEvent.USER_CLOSE)) {
            view.setNotification(null);
        }
        if (!TextUtils.isEmpty(jsCallback)) {
            // The leading semicolon keeps the call apart from earlier script. For example,
            // callback "onNote" with SHOW gives
            // ";onNote(FZ.Constants.NOTIFICATIONS.STATUS.SHOW);".
            String script = MessageFormat.format(";{0}({1});", jsCallback, event);
            view.getBridge().runOrQueue(script);
        }
    }

    /**
     * Available notification events
     */
    public enum NotificationEvent {

        /**Hide event*/
        HIDE("HIDE"),

        /**Show event*/
        SHOW("SHOW"),

        /**User click event*/
        USER_CLICK("USER_CLICK"),

        /**User close event*/
        USER_CLOSE("USER_CLOSE"),

        /**Notification busy*/
        BUSY("BUSY"),

        /**Dissmiss event*/
        DISMISS("DISMISS");

        final private String jsName;

        private NotificationEvent(String jsName) {
            this.jsName = jsName;
        }

        @Override
        public String toString() {
            // raiseEvent writes this JS constant path into the script, not the enum name.
            return "FZ.Constants.NOTIFICATIONS.STATUS." + jsName;
        }
    }

}
