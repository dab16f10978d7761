/*
 * Stand-in for the ad SDK's banner view (the SDK is not served, and ad services are not rebuilt).
 * loadAD() fetches nothing: it shows a plain placeholder banner and reports onADReceiv(). A click on
 * the banner reports onADClicked(); with setShowClose(true) a close control removes the banner and
 * reports onADClosed().
 */
package com.qq.e.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {
    private BannerADListener mListener;
    private boolean mShowClose;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
        // nothing is fetched, so nothing is refreshed
    }

    public void setADListener(BannerADListener listener) {
        mListener = listener;
    }

    public void setShowClose(boolean showClose) {
        mShowClose = showClose;
    }

    public void loadAD() {
        removeAllViews();
        TextView banner = new TextView(getContext());
        banner.setText("广告");
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFFE082);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, 40, 0, 40);
        banner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onADClicked();
            }
        });
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (mShowClose) {
            TextView close = new TextView(getContext());
            close.setText("关闭");
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(0xFF616161);
            close.setPadding(24, 8, 24, 8);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAllViews();
                    mListener.onADClosed();
                }
            });
            addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END));
        }
        mListener.onADReceiv();
    }
}
