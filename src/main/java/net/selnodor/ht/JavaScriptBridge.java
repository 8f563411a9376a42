/*
 * Exposes print and log methods to page JavaScript in a WebView and forwards print requests to one
 * PrintCallback. Each print method posts to a main-looper Handler, so the callback runs on the UI
 * thread rather than on the background thread WebView uses for interface calls.
 */
package net.selnodor.ht;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaScriptBridge {

    public interface PrintCallback {
        void onPrintRequested(String data, boolean isVoucher);
    }

    private PrintCallback printCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JavaScriptBridge(Context ctx, PrintCallback callback) {
        this.printCallback = callback;
    }

    /**
     * Both voucher methods pass true for isVoucher; only printHtml passes false.
     */
    @JavascriptInterface
    public void printVoucher(String jsonVoucherData) {
        handler.post(() -> {
            if (printCallback != null) {
                printCallback.onPrintRequested(jsonVoucherData, true);
            }
        });
    }

    @JavascriptInterface
    public void printVouchersBitmap(String jsonVoucherImages) {
        handler.post(() -> {
            if (printCallback != null) {
                printCallback.onPrintRequested(jsonVoucherImages, true);
            }
        });
    }

    @JavascriptInterface
    public void printHtml(String htmlContent) {
        handler.post(() -> {
            if (printCallback != null) {
                printCallback.onPrintRequested(htmlContent, false);
            }
        });
    }

    @JavascriptInterface
    public void log(String message) {
        Log.d("WebViewJS", message);
    }
}
