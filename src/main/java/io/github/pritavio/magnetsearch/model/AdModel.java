/*
 * Creates and caches a single banner ad view for the activity. Later calls detach it from its old
 * parent and return it again. The SDK listener sends receive, click and close events to analytics.
 * On a close, it shows a dialog offering an ad-free app from the store, unless a stored "asked"
 * flag is already set. Either dialog button sets that flag, so the dialog stops appearing after
 * the user answers it once. The caller adds the returned view to its own layout.
 */
package io.github.pritavio.magnetsearch.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AdModel {
    private static final String TAG = AdModel.class.getSimpleName();
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_BANNER_ID = "YOUR_QQ_BANNER_ID";

    /**
     * The activity is the context for the banner, analytics, preferences and dialog; an
     * AlertDialog needs an Activity context to show.
     */
    private Activity mContext;
    private BannerView mBannerView;

    public AdModel(Activity context) {
        mContext = context;
    }

    /**
     * These IDs are read only when the banner is first built, so changing them after the first
     * getBannerView call has no effect.
     */
    public String appId = QQ_APP_ID;
    public String bannerId = QQ_BANNER_ID;

    public View getBannerView() {
        BannerView bannerView;
        // A View may have only one parent, so the cached banner must be removed from its old
        // layout before the caller adds it to a new one; otherwise addView throws
        // IllegalStateException.
        if (mBannerView != null) {
            if (mBannerView.getParent() != null) {
                Log.d(TAG, "getBannerView 从父view移除");
                ((ViewGroup)mBannerView.getParent()).removeView(mBannerView);
            }
            bannerView = mBannerView;
        } else {
            bannerView = new BannerView(mContext, ADSize.BANNER, appId, bannerId);
            bannerView.setRefresh(30);
            bannerView.setADListener(new BannerADListener() {

                @Override
                public void onADReceiv() {
                    MobclickAgent.onEvent(mContext, "ShowAD");
                }

                @Override
                public void onADExposure() {
                    // ignore
                }

                @Override
                public void onADClosed() {
                    Log.d(TAG, "关闭广告");
                    MobclickAgent.onEvent(mContext, "CloseAD");
                    // The flag defaults to false. Dismissing the dialog with back runs neither
                    // button listener, so the dialog appears again on the next close.
                    final SharedPreferences prefs = mContext.getSharedPreferences("Ad", Context.MODE_PRIVATE);
                    final boolean asked = prefs.getBoolean("asked", false);
                    if (!asked) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("移除广告")
                                .setMessage("请在GooglePlay上安装无广告版本")
                                .setPositiveButton("去安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("asked", true);
                                        // The flag is written before the store is launched, so it
                                        // stays set even if the user never returns to this screen.
                                        editor.apply();
                                        MobclickAgent.onEvent(mContext, "NoAdClick");

                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=io.github.pritavio.magnetsearchpro"));
                                        final PackageManager packageManager = mContext.getPackageManager();
                                        // This checks that some activity can handle the store URI;
                                        // calling startActivity with no handler would throw
                                        // ActivityNotFoundException.
                                        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                                                PackageManager.MATCH_DEFAULT_ONLY);
                                        boolean isIntentSafe = list.size() > 0;
                                        if (isIntentSafe) {
                                            mContext.startActivity(intent);
                                        }
                                        else {
                                            Toast.makeText(mContext, "你手机没有安装应用商店", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setNegativeButton("不用了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("asked", true);
                                        editor.apply();
                                    }
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onADClicked() {
                    Log.d(TAG, "点击广告");
                    MobclickAgent.onEvent(mContext, "ClickAD");
                }

                @Override
                public void onADCloseOverlay() {
                    // ignore
                }

                @Override
                public void onADLeftApplication() {
                    // ignore
                }

                @Override
                public void onADOpenOverlay() {
                    // ignore
                }

                @Override
                public void onNoAD(int errorCode) {
                    Log.d(TAG, "onNoAD" );
                }
            });
            // The close button is what triggers onADClosed and, with it, the install dialog.
            bannerView.setShowClose(true);
            // 调用loadAD方法，拉取广告
            bannerView.loadAD();
            // The banner is cached only after loadAD, so every later call reuses this loaded view
            // instead of requesting a new one.
            mBannerView = bannerView;
        }
        return bannerView;
    }
}
