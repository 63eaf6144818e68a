// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation), whose only build here is
// for the old support library: only what the app calls.
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.notification.AHNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal bar with one equal-width item view per item. Child i (also
 * {@link #getViewAtPosition(int)}) is a FrameLayout whose content description is the title and
 * which holds a vertical LinearLayout (icon ImageView, title TextView) and, as its second child,
 * the badge TextView: VISIBLE with the notification's text, or GONE with empty text when there is
 * none. Tapping an item selects it as setCurrentItem does.
 */
public class AHBottomNavigation extends LinearLayout {

    public enum TitleState {
        SHOW_WHEN_ACTIVE, ALWAYS_SHOW, ALWAYS_HIDE
    }

    public interface OnTabSelectedListener {
        /** @return true to let the tab become the current one */
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private static final int INACTIVE_COLOR = 0xFF747474;
    private static final int NOTIFICATION_BACKGROUND_COLOR = 0xFFF63D2B;

    private final List<AHBottomNavigationItem> items = new ArrayList<>();
    private final List<AHNotification> notifications = new ArrayList<>();
    private final int accentColor;
    private OnTabSelectedListener tabSelectedListener;
    private TitleState titleState = TitleState.SHOW_WHEN_ACTIVE;
    private boolean colored;
    /**
     * No item is selected until setCurrentItem or a tap, whereas the library starts with item 0 as
     * current.
     */
    private int currentItem = -1;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        TypedValue value = new TypedValue();
        accentColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : 0xFF3F51B5;
    }

    public void addItem(AHBottomNavigationItem item) {
        items.add(item);
        notifications.add(null);
        addView(createItemView(items.size() - 1),
                new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        refresh();
    }

    public AHBottomNavigationItem getItem(int position) {
        return items.get(position);
    }

    /** The item view at {@code position} (see the class comment for its children). */
    public View getViewAtPosition(int position) {
        return getChildAt(position);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Selects the item, asking the listener first (with wasSelected if it already was). */
    public void setCurrentItem(int position) {
        // An out-of-range position throws here, while the library only logs a warning and leaves
        // the selection as it is.
        if (position < 0 || position >= items.size()) {
            throw new IndexOutOfBoundsException("No item " + position + " of " + items.size());
        }
        boolean wasSelected = position == currentItem;
        if (tabSelectedListener != null
                && !tabSelectedListener.onTabSelected(position, wasSelected)) {
            return;
        }
        currentItem = position;
        refresh();
    }

    public TitleState getTitleState() {
        return titleState;
    }

    public void setTitleState(TitleState titleState) {
        this.titleState = titleState;
        refresh();
    }

    /** Whether the bar takes the current item's colour (white icons) instead of a tinted icon. */
    public boolean isColored() {
        return colored;
    }

    public void setColored(boolean colored) {
        this.colored = colored;
        refresh();
    }

    /** Shows the badge on the item, or removes it when {@code notification} is null or empty. */
    public void setNotification(AHNotification notification, int position) {
        if (position < 0 || position >= items.size()) {
            throw new IndexOutOfBoundsException("No item " + position + " of " + items.size());
        }
        notifications.set(position, notification);
        refresh();
    }

    private View createItemView(final int position) {
        Context context = getContext();
        AHBottomNavigationItem item = items.get(position);

        FrameLayout itemView = new FrameLayout(context);
        itemView.setContentDescription(item.getTitle());
        itemView.setClickable(true);
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentItem(position);
            }
        });

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, dp(8), 0, dp(8));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(item.getDrawable() == null ? null : item.getDrawable().mutate());
        content.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));
        TextView title = new TextView(context);
        title.setText(item.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        title.setSingleLine(true);
        content.addView(title, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        itemView.addView(content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView badge = new TextView(context);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        badge.setVisibility(GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.leftMargin = dp(20);
        badgeParams.topMargin = dp(4);
        itemView.addView(badge, badgeParams);
        return itemView;
    }

    private void refresh() {
        int barColor = Color.WHITE;
        if (colored && currentItem >= 0 && items.get(currentItem).getColor() != 0) {
            barColor = items.get(currentItem).getColor();
        }
        setBackgroundColor(barColor);
        for (int i = 0; i < items.size(); i++) {
            boolean selected = i == currentItem;
            int tint = colored ? (selected ? Color.WHITE : 0xB3FFFFFF)
                    : (selected ? accentColor : INACTIVE_COLOR);
            FrameLayout itemView = (FrameLayout) getChildAt(i);
            LinearLayout content = (LinearLayout) itemView.getChildAt(0);
            ((ImageView) content.getChildAt(0)).setColorFilter(tint);
            TextView title = (TextView) content.getChildAt(1);
            title.setTextColor(tint);
            boolean showTitle = titleState == TitleState.ALWAYS_SHOW
                    || (titleState == TitleState.SHOW_WHEN_ACTIVE && selected);
            title.setVisibility(showTitle ? VISIBLE : GONE);
            itemView.setSelected(selected);

            TextView badge = (TextView) itemView.getChildAt(1);
            AHNotification notification = notifications.get(i);
            if (notification == null || notification.isEmpty()) {
                badge.setText("");
                badge.setVisibility(GONE);
            } else {
                badge.setText(notification.getText());
                badge.setTextColor(notification.getTextColor() != 0
                        ? notification.getTextColor() : Color.WHITE);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(dp(8));
                background.setColor(notification.getBackgroundColor() != 0
                        ? notification.getBackgroundColor() : NOTIFICATION_BACKGROUND_COLOR);
                badge.setBackground(background);
                badge.setVisibility(VISIBLE);
            }
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
