// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation), whose only build here is
// for the old support library: only what the app calls.
package com.aurelhubert.ahbottomnavigation.notification;

/** A badge for one bottom-navigation item: its text and colours (0 = the bar's default). */
public class AHNotification {
    private String text;
    private int textColor;
    private int backgroundColor;

    /** True when there is no text, i.e. no badge. */
    public boolean isEmpty() {
        return text == null || text.isEmpty();
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public static class Builder {
        private String text;
        private int textColor;
        private int backgroundColor;

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public AHNotification build() {
            AHNotification notification = new AHNotification();
            notification.text = text;
            notification.textColor = textColor;
            notification.backgroundColor = backgroundColor;
            return notification;
        }
    }
}
