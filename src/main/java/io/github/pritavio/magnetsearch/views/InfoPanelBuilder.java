/*
 * Rows are added to a vertical LinearLayout in call order, and build wraps that panel in a
 * ScrollView. Headers, plain values, text lines and links differ only in colour, typeface,
 * underline and click handling, all set on top of addRow. Call build once, since the panel can
 * have only one parent and a second ScrollView would throw when adding it.
 */
package io.github.pritavio.magnetsearch.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.pritavio.magnetsearch.R;

/**
 * Builds a scrolling panel of headers, labelled values, text lines and links, one row each.
 */
public class InfoPanelBuilder {
    private Context mContext;
    private LinearLayout mPanel;

    public InfoPanelBuilder(Context context) {
        mContext = context;
        mPanel = new LinearLayout(context);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels; at density 2 this is 32 px of side and bottom padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        mPanel.setPadding(padding, 0, padding, padding);
    }

    private TextView addRow(CharSequence text, int colorRes) {
        TextView row = new TextView(mContext);
        row.setText(text);
        row.setTextColor(mContext.getResources().getColor(colorRes));
        // Raw pixels, not dp, unlike the panel padding.
        row.setPadding(0, 8, 0, 8);
        mPanel.addView(row);
        return row;
    }

    public void addHeader(String text) {
        TextView header = addRow(text, R.color.textThreed);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        // Replaces the row padding with more space above, to separate sections.
        header.setPadding(0, 32, 0, 8);
    }

    public void addItem(String label, String value) {
        addRow(label + "：" + value, R.color.textPrimary);
    }

    public void addClickableItem(String label, String value, View.OnClickListener listener) {
        addLink(label + "：" + value, listener);
    }

    public void addText(String text) {
        addRow(text, R.color.textSecond);
    }

    public void addLink(String text, View.OnClickListener listener) {
        TextView link = addRow(text, R.color.textThreed);
        // OR keeps the flags the TextView already has.
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(listener);
    }

    public View build() {
        ScrollView scrollView = new ScrollView(mContext);
        scrollView.addView(mPanel);
        return scrollView;
    }
}
