/*
 * Opens Android's print flow for a WebView. It submits the view's own print document adapter to
 * the print service, with default attributes.
 */
package net.selnodor.ht;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Hands a WebView's print document to Android's print service, which offers PDF and the system's
 * printers.
 */
public class PdfGenerator {

    public static void printWebView(Context context, WebView webView, String jobName) {
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        // The same job name labels both the print job and the document the adapter produces.
        printManager.print(jobName, webView.createPrintDocumentAdapter(jobName),
                new PrintAttributes.Builder().build());
    }
}
