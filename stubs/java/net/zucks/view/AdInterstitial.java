// Stand-in for the ad network's interstitial (the real SDK is not available here): load() reports
// an ad received on the main looper, show() opens a plain "広告" dialog and reports it shown.
package net.zucks.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import net.zucks.listener.AdInterstitialListener;

public class AdInterstitial {
    private final Context context;
    private final AdInterstitialListener listener;
    private boolean loaded = false;

    public AdInterstitial(Context context, String unitId, AdInterstitialListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onReceiveAd();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        TextView text = new TextView(context);
        text.setText("広告");
        text.setTextSize(32);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.onCloseAd();
            }
        });
        dialog.show();
        listener.onShowAd();
    }
}
