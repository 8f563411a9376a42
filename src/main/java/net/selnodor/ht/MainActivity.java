/*
 * Hosts a web portal in a WebView and sends its print requests to a Bluetooth thermal printer or
 * to the system print service. onCreate finds the views, configures the WebView with a JavaScript
 * bridge and two clients, asks for Bluetooth-related permissions, and then either loads the portal
 * or shows the error panel when offline. After each portal page finishes loading, injected script
 * replaces window.print so that vouchers are rendered to PNG images and handed to the bridge. The
 * activity is passed to the bridge as its PrintCallback, so print requests arrive in
 * onPrintRequested, which lets the user pick thermal or PDF printing. The shared
 * BluetoothPrinterManager singleton is reconnected on background threads at start, on resume and
 * before a thermal print, and its state sets the toolbar's printer icon.
 */
package net.selnodor.ht;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.MaterialToolbar;

public class MainActivity extends AppCompatActivity implements JavaScriptBridge.PrintCallback {

  /**
   * Only the host of this address is used for routing. isPortalUrl compares every link's host
   * against it, so changing it also changes which links stay in the WebView and which pages get
   * the print hook.
   */
  private static final String URL_TARGET = "https://portal.example/app"; 
  private WebView webView;
  private ProgressBar progressBar;
  private LinearLayout layoutError;
  private Button btnRetry;
  private MaterialToolbar toolbar;
  /**
   * The same code is passed with both permission requests, and onRequestPermissionsResult does not
   * branch on it.
   */
  private static final int PERMISSION_REQUEST_CODE = 100;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Setup Toolbar
    toolbar = findViewById(R.id.toolbar);
    // Making the toolbar the action bar lets it host the options menu inflated in
    // onCreateOptionsMenu.
    setSupportActionBar(toolbar);

    // Initialize Components
    webView = findViewById(R.id.webView);
    layoutError = findViewById(R.id.layoutError);
    btnRetry = findViewById(R.id.btnRetry);
    progressBar = findViewById(R.id.progressBar);

    // The WebView is configured before any loadUrl call, so the first page already gets the
    // bridge, the clients and the settings.
    setupWebView();
    // The permission dialog does not block, so the first load and the reconnect thread below go
    // ahead while it is shown.
    checkAndRequestPermissions();

    // Handle Retry Button
    btnRetry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The error panel is hidden first and shown again only if the network is still
        // unavailable, so a retry while offline ends with the same screen plus a toast.
        layoutError.setVisibility(View.GONE);
        // This checks only that some network is active. A page can still fail to load, and then
        // onReceivedError hides the WebView and shows the panel again.
        if (isNetworkAvailable()) {
          // The WebView is hidden after a main-frame load error
          webView.setVisibility(View.VISIBLE);
          webView.loadUrl(URL_TARGET);
        } else {
          layoutError.setVisibility(View.VISIBLE);
          Toast.makeText(MainActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Initial Load
    if (isNetworkAvailable()) {
      webView.loadUrl(URL_TARGET);
    } else {
      // When the app starts offline, nothing is loaded, and the retry button then makes the first
      // load.
      layoutError.setVisibility(View.VISIBLE);
    }

    // Try to reconnect to saved printer in background
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The reconnect runs on its own thread so onCreate returns without waiting for it. Its
        // boolean result is ignored here, and the toolbar icon is refreshed by onResume instead.
        BluetoothPrinterManager.getInstance().autoConnectSaved(MainActivity.this);
      }
    }).start();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-sync printer connection status in background
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Reconnecting is tried only when the singleton reports no connection. The code then
        // switches back to the UI thread, because toolbar views may only be changed there.
        if (!BluetoothPrinterManager.getInstance().isConnected()) {
          BluetoothPrinterManager.getInstance().autoConnectSaved(MainActivity.this);
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // This is the only caller of updatePrinterToolbarStatus, so the printer icon first
            // appears on resume and shows the state after the reconnect attempt above.
            updatePrinterToolbarStatus();
          }
        });
      }
    }).start();
  }

  /**
   * Rebuilds the navigation icon on each call from the printer drawable. It is tinted green with a
   * "connected" content description when the singleton reports a connection, and gray with a
   * "disconnected" description otherwise.
   */
  private void updatePrinterToolbarStatus() {
    if (toolbar != null) {
      Drawable originalIcon = ContextCompat.getDrawable(this, R.drawable.ic_printer);
      if (originalIcon != null) {
        Drawable navIcon = DrawableCompat.wrap(originalIcon);
        if (BluetoothPrinterManager.getInstance().isConnected()) {
          DrawableCompat.setTint(navIcon, ContextCompat.getColor(this, android.R.color.holo_green_light));
          toolbar.setNavigationContentDescription(R.string.status_connected);
        } else {
          DrawableCompat.setTint(navIcon, ContextCompat.getColor(this, android.R.color.darker_gray));
          toolbar.setNavigationContentDescription(R.string.status_disconnected);
        }
        // The icon is set only after tinting. If the drawable can't be loaded, no icon is set, but
        // the click listener below is still attached.
        toolbar.setNavigationIcon(navIcon);
      }
      
      // The navigation button opens SettingsActivity whatever the connection state, just as the
      // settings menu item does.
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        }
      });
    }
  }

  private void setupWebView() {
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setSupportZoom(true);
    webSettings.setBuiltInZoomControls(true);
    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
    webSettings.setDisplayZoomControls(false);
    webSettings.setLoadsImagesAutomatically(true);
    // Compatibility mode lets an HTTPS page load some plain-HTTP subresources, such as images,
    // that the strict mode would block.
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    // Enable support for multiple windows
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    // With the previous line, windows opened by script reach onCreateWindow below instead of
    // replacing the current page.
    webSettings.setSupportMultipleWindows(true);

    // Setup Cookies
    CookieManager.getInstance().setAcceptCookie(true);
    // Accepting cookies is a global switch, but third-party cookies are allowed per WebView, so
    // this call takes the instance.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    // Bridge to facilitate printing
    JavaScriptBridge bridge = new JavaScriptBridge(this, this);
    // One bridge object is exposed under two global names. The injected script tries AndroidBridge
    // first and falls back to JavaScriptBridge.
    webView.addJavascriptInterface(bridge, "AndroidBridge");
    webView.addJavascriptInterface(bridge, "JavaScriptBridge"); // Alias

    // Held in a local variable so that the popup client created in onCreateWindow can forward its
    // navigations to it.
    WebViewClient webViewClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Every branch returns true, so the WebView never proceeds with a navigation by itself.
        // Portal links are loaded explicitly, and all other links are offered to other apps.
        String url = request.getUrl().toString();
        
        // Hand tel:, mailto:, market: and intent: links to other apps
        if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("market:") || url.startsWith("intent:")) {
          // If no app takes the link, it is dropped, so the WebView never tries to load the scheme.
          try {
            // An intent: link is sent as a plain ACTION_VIEW with its URI and is not parsed into
            // the intent it describes.
            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            view.getContext().startActivity(intent);
            return true;
          } catch (Exception e) {
            return true;
          }
        }
        
        // Pages of the portal stay inside the WebView, everything else opens in another app
        if (isPortalUrl(url)) {
          // Loading explicitly has the same effect as letting the WebView proceed. It also works
          // when the popup client calls in, because that call passes the main WebView as view.
          view.loadUrl(url);
          return true;
        }
        try {
          // For example, an https link to another host opens in whatever app handles it, such as a
          // browser, and the WebView stays on the current page.
          Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
          view.getContext().startActivity(intent);
        } catch (Exception e) {
          // No app can handle this link
        }
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The progress bar is hidden here as well as in onProgressChanged at 100, so either
        // callback clears it.
        progressBar.setVisibility(View.GONE);
        // A finished URL matches when it is http or https and its host equals the portal host. A
        // different path on that host matches, while a subdomain does not, because the hosts must
        // be equal.
        if (!isPortalUrl(url)) {
          // Pages outside the portal keep the browser's own window.print. Portal pages get the
          // hook after every finished load, and a window flag in the script stops a second run on
          // the same document.
          return;
        }
        
        // Replace window.print with a hook that renders vouchers to PNG images and passes them to the bridge
        String jsInjection = 
          "(function() {" +
          "if (window.hotToolsInjected) return;" +
          "window.hotToolsInjected = true;" +
          "var loadHtml2Canvas = function(callback) {" +
          "  if (window.html2canvas) {" +
          "    callback();" +
          "    return;" +
          "  }" +
          "  var script = document.createElement('script');" +
          "  script.src = 'https://cdnjs.cloudflare.com/ajax/libs/html2canvas/1.4.1/html2canvas.min.js';" +
          "  script.onload = callback;" +
          "  script.onerror = function() {" +
          "    console.error('Failed to load html2canvas');" +
          "  };" +
          "  document.head.appendChild(script);" +
          "};" +
          
          "window.print = function() {" +
          "  try {" +
          "    loadHtml2Canvas(function() {" +
          "      var selectors = '.qr-print, .qr-voucher, [data-template*=\"qr\"], .small-print, .micro-small, [data-template*=\"small\"], [class*=\"small-print\"], [class*=\"micro-small\"], .voucher, .card, .ticket, .voucher-box, .print-box, .print-ticket, .hotspot-voucher, .pos-voucher, .voucher-item, .print-item, .ticket-box, [class*=\"voucher\"], [class*=\"ticket\"], [class*=\"card\"]';" +
          "      var voucherEls = Array.from(document.querySelectorAll(selectors)).filter(function(el, idx, arr) { return arr.indexOf(el) === idx; });" +
          "      if (voucherEls.length === 0) {" +
          "        var printArea = document.querySelector('#print-area, .print-area, .print-container, .print-content, .print-section');" +
          "        if (printArea) {" +
          "          voucherEls = Array.from(printArea.querySelectorAll(selectors + ', table, tr, td, div')).filter(function(el, idx, arr) { return arr.indexOf(el) === idx; });" +
          "        } else {" +
          "          voucherEls = Array.from(document.querySelectorAll(selectors + ', table, .col')).filter(function(el, idx, arr) { return arr.indexOf(el) === idx; });" +
          "        }" +
          "      }" +
          "      var validEls = [];" +
          "      voucherEls.forEach(function(el) {" +
          "        var text = el.innerText || '';" +
          "        var upperText = text.toUpperCase();" +
          "        if (upperText.indexOf('BATCH:') !== -1 ||" +
          "            upperText.indexOf('ROUTER:') !== -1 ||" +
          "            upperText.indexOf('TEMPLATE:') !== -1 ||" +
          "            upperText.indexOf('SELECT TEMPLATE') !== -1 ||" +
          "            upperText.indexOf('PAPER SIZE') !== -1 ||" +
          "            upperText.indexOf('DASHBOARD') !== -1 ||" +
          "            upperText.indexOf('LOGOUT') !== -1 ||" +
          "            upperText.indexOf('SETTINGS') !== -1 ||" +
          "            upperText.indexOf('BACK') !== -1 ||" +
          "            (upperText.indexOf('PRINT') !== -1 && upperText.length > 300)) {" +
          "          return;" +
          "        }" +
          "        if (el.offsetWidth > 10 && el.offsetHeight > 10) {" +
          "          var hasContent = (upperText.indexOf('USER') !== -1 || upperText.indexOf('PASS') !== -1 || upperText.indexOf('CODE') !== -1 || upperText.indexOf('PRICE') !== -1 || upperText.indexOf('DURATION') !== -1) || el.querySelector('canvas, img, svg');" +
          "          var isClassMatch = el.matches(selectors);" +
          "          if (isClassMatch || hasContent) {" +
          "            var skip = false;" +
          "            var toRemove = [];" +
          "            validEls.forEach(function(existing) {" +
          "              if (existing === el) {" +
          "                skip = true;" +
          "              } else if (existing.contains(el)) {" +
          "                toRemove.push(existing);" +
          "              } else if (el.contains(existing)) {" +
          "                skip = true;" +
          "              } else if (existing.innerText.trim() === text.trim() && text.trim().length > 0) {" +
          "                skip = true;" +
          "              }" +
          "            });" +
          "            if (!skip) {" +
          "              toRemove.forEach(function(rem) {" +
          "                var idx = validEls.indexOf(rem);" +
          "                if (idx !== -1) validEls.splice(idx, 1);" +
          "              });" +
          "              if (validEls.indexOf(el) === -1) {" +
          "                validEls.push(el);" +
          "              }" +
          "            }" +
          "          }" +
          "        }" +
          "      });" +
          "      if (validEls.length === 0) {" +
          "        var allDivs = document.querySelectorAll('div, table, section');" +
          "        allDivs.forEach(function(el) {" +
          "          var text = el.innerText || '';" +
          "          var upper = text.toUpperCase();" +
          "          if ((upper.includes('USER') || upper.includes('PASS') || upper.includes('CODE') || upper.includes('PRICE')) &&" +
          "              text.length < 500 && el.offsetWidth > 20 && el.offsetHeight > 20 &&" +
          "              !upper.includes('BATCH:') && !upper.includes('ROUTER:')) {" +
          "            if (validEls.indexOf(el) === -1) {" +
          "              validEls.push(el);" +
          "            }" +
          "          }" +
          "        });" +
          "      }" +
          "      if (validEls.length === 0) {" +
          "        var printArea = document.querySelector('#print-area, .print-area, .print-container');" +
          "        validEls = printArea ? [printArea] : [document.body];" +
          "      }" +
          "      var uniqueValidEls = [];" +
          "      var seenTexts = [];" +
          "      validEls.forEach(function(el) {" +
          "        var t = (el.innerText || '').replace(/\\s+/g, ' ').trim();" +
          "        if (t.length > 5) {" +
          "          if (seenTexts.indexOf(t) === -1) {" +
          "            seenTexts.push(t);" +
          "            uniqueValidEls.push(el);" +
          "          }" +
          "        } else {" +
          "          uniqueValidEls.push(el);" +
          "        }" +
          "      });" +
          "      validEls = uniqueValidEls;" +
          "      var promises = validEls.map(function(el) {" +
          "        var clone = el.cloneNode(true);" +
          "        var classNameStr = (el.className || '') + ' ' + (el.id || '') + ' ' + (el.getAttribute('data-template') || '');" +
          "        var isQr = el.matches('.qr-print, .qr-voucher, [data-template*=\"qr\"]') ||" +
          "                   classNameStr.toLowerCase().indexOf('qr') !== -1;" +
          "        var isSmallOrMicro = el.matches('.small-print, .micro-small, [data-template*=\"small\"]') ||" +
          "                             classNameStr.toLowerCase().indexOf('small-print') !== -1 ||" +
          "                             classNameStr.toLowerCase().indexOf('micro-small') !== -1;" +
          "        clone.style.width = isSmallOrMicro ? '42mm' : (isQr ? (el.style.width || (el.offsetWidth ? el.offsetWidth + 'px' : 'auto')) : 'max-content');" +
          "        clone.style.height = isSmallOrMicro ? '32mm' : 'auto';" +
          "        clone.style.overflow = isSmallOrMicro ? 'hidden' : 'visible';" +
          "        clone.style.position = 'absolute';" +
          "        clone.style.left = '-9999px';" +
          "        clone.style.top = '0';" +
          "        clone.style.background = '#ffffff';" +
          "        clone.style.color = '#000000';" +
          "        clone.style.transform = 'none';" +
          "        clone.style.boxSizing = 'border-box';" +
          "        if (isSmallOrMicro) {" +
          "          clone.style.width = '42mm';" +
          "          clone.style.height = '32mm';" +
          "          clone.style.boxSizing = 'border-box';" +
          "          clone.style.fontSize = '8px';" +
          "          clone.style.padding = '2mm';" +
          "          clone.style.margin = '0';" +
          "          clone.style.lineHeight = '1.1';" +
          "          var descendants = clone.querySelectorAll('*');" +
          "          descendants.forEach(function(child) {" +
          "            child.style.fontSize = '8px';" +
          "            child.style.lineHeight = '1.1';" +
          "            child.style.padding = '1px 2px';" +
          "            child.style.margin = '0';" +
          "            child.style.boxSizing = 'border-box';" +
          "            child.style.color = '#000000';" +
          "          });" +
          "        } else if (isQr) {" +
          "          clone.style.padding = '8px';" +
          "          clone.style.paddingBottom = '6mm';" +
          "          var qrImgs = clone.querySelectorAll('canvas, img, svg');" +
          "          qrImgs.forEach(function(item) {" +
          "            item.style.display = 'block';" +
          "            item.style.margin = '4px auto';" +
          "            item.style.maxWidth = '150px';" +
          "            item.style.maxHeight = '150px';" +
          "            item.style.objectFit = 'contain';" +
          "          });" +
          "        }" +
          "        var originalCanvases = el.querySelectorAll('canvas');" +
          "        var cloneCanvases = clone.querySelectorAll('canvas');" +
          "        for (var i = 0; i < originalCanvases.length; i++) {" +
          "          var origCanvas = originalCanvases[i];" +
          "          var cloneCanvas = cloneCanvases[i];" +
          "          if (cloneCanvas) {" +
          "            try {" +
          "              var dataUrl = origCanvas.toDataURL('image/png');" +
          "              var img = document.createElement('img');" +
          "              img.src = dataUrl;" +
          "              img.style.width = origCanvas.style.width || (origCanvas.width ? origCanvas.width + 'px' : '150px');" +
          "              img.style.height = origCanvas.style.height || (origCanvas.height ? origCanvas.height + 'px' : '150px');" +
          "              img.style.display = 'block';" +
          "              img.style.margin = '0 auto';" +
          "              cloneCanvas.parentNode.replaceChild(img, cloneCanvas);" +
          "            } catch (e) {" +
          "              console.error('Error converting canvas to image:', e);" +
          "            }" +
          "          }" +
          "        }" +
          "        document.body.appendChild(clone);" +
          "        var imgs = clone.querySelectorAll('img');" +
          "        var imgPromises = Array.from(imgs).map(function(img) {" +
          "          if (img.complete) return Promise.resolve();" +
          "          return new Promise(function(resolve) {" +
          "            img.onload = resolve;" +
          "            img.onerror = resolve;" +
          "          });" +
          "        });" +
          "        return Promise.all(imgPromises).then(function() {" +
          "          return html2canvas(clone, {" +
          "            scale: 2," +
          "            logging: false," +
          "            backgroundColor: '#ffffff'," +
          "            windowWidth: clone.scrollWidth + 50," +
          "            windowHeight: clone.scrollHeight + 50" +
          "          });" +
          "        }).then(function(canvas) {" +
          "          if (clone.parentNode) clone.parentNode.removeChild(clone);" +
          "          return canvas;" +
          "        }).catch(function(err) {" +
          "          if (clone.parentNode) clone.parentNode.removeChild(clone);" +
          "          throw err;" +
          "        });" +
          "      });" +
          "      Promise.all(promises).then(function(canvases) {" +
          "        var images = canvases.map(function(c) { return c.toDataURL('image/png'); });" +
          "        var payload = { voucherImages: images };" +
          "        if (window.AndroidBridge && typeof window.AndroidBridge.printVouchersBitmap === 'function') {" +
          "          window.AndroidBridge.printVouchersBitmap(JSON.stringify(payload));" +
          "        } else if (window.JavaScriptBridge && typeof window.JavaScriptBridge.printVouchersBitmap === 'function') {" +
          "          window.JavaScriptBridge.printVouchersBitmap(JSON.stringify(payload));" +
          "        }" +
          "      }).catch(function(err) {" +
          "        console.error(err);" +
          "      });" +
          "    });" +
          "  } catch(err) { console.error(err); }" +
          "};" +
          "})();";
          
        // The script loads html2canvas only on the first print, and if loading fails, the callback
        // never runs and nothing is sent. It picks voucher elements by class and text, drops page
        // chrome such as text containing BATCH: or LOGOUT, keeps innermost matches and removes
        // text duplicates, and falls back to a print area or the whole body. Each element is
        // cloned off screen, with small or micro templates forced to 42 by 32 mm and 8px text.
        // Canvases become PNG images, each clone is rendered at scale 2, and the data URLs are
        // sent as {voucherImages: [...]} JSON to printVouchersBitmap.
        view.evaluateJavascript(jsInjection, null);
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only a failure of the main document switches to the error panel, so a failed image or
        // script leaves the page in view. The WebView stays hidden until the retry button shows it
        // again.
        if (request.isForMainFrame()) {
          webView.setVisibility(View.GONE);
          layoutError.setVisibility(View.VISIBLE);
        }
      }
    };
    webView.setWebViewClient(webViewClient);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        // The bar is made visible on every progress update and hidden at 100, so each new load
        // shows it again after an earlier load hid it.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(newProgress);
        if (newProgress == 100) {
          progressBar.setVisibility(View.GONE);
        }
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A WebView can't host its own popup, so the new window gets an unshown WebView that hands
        // each link it would open to the main WebView's client, which routes it like a click
        WebView popup = new WebView(view.getContext());
        popup.setWebViewClient(new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
            // The main client's return value is ignored. Returning true stops the popup from
            // loading anything itself, so a window opened by script only ever leads to its link
            // being routed.
            webViewClient.shouldOverrideUrlLoading(view, request);
            return true;
          }
        });
        // The framework puts a WebViewTransport in resultMsg.obj. Setting the popup on it and
        // sending the message completes window creation, and returning true reports that a window
        // was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popup);
        resultMsg.sendToTarget();
        return true;
      }
    });
  }

  /**
   * Accepts http or https in any letter case, with a host equal to the portal host ignoring case.
   * Port and path are not compared. A null URL, a tel: link, or a string without a host such as a
   * relative path returns false.
   */
  private static boolean isPortalUrl(String url) {
    if (url == null) {
      return false;
    }
    Uri uri = Uri.parse(url);
    Uri portal = Uri.parse(URL_TARGET);
    String scheme = uri.getScheme();
    return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
        && uri.getHost() != null
        && uri.getHost().equalsIgnoreCase(portal.getHost());
  }

  /**
   * A null active network, as in airplane mode, gives false. A network that is still connecting
   * counts as available, so a load can start before the link is fully up.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
    return false;
  }

  /**
   * Requests the runtime permissions the Bluetooth code needs on this API level: BLUETOOTH_CONNECT
   * and BLUETOOTH_SCAN from API 31, and fine location before that. If they are already granted,
   * nothing is asked.
   */
  private void checkAndRequestPermissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Android 12+ requires BLUETOOTH_CONNECT and BLUETOOTH_SCAN
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
          ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
            PERMISSION_REQUEST_CODE);
      }
    } else {
      // Pre-Android 12 requires LOCATION
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            PERMISSION_REQUEST_CODE);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The answer is only passed on to the superclass, so neither a grant nor a denial changes
    // anything in this activity.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The settings menu item opens the same SettingsActivity as the toolbar's navigation button.
    if (id == R.id.action_settings) {
      startActivity(new Intent(this, SettingsActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Back steps through the WebView's history first and leaves the activity only when there is no
    // earlier page.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  // Implementation of PrintCallback interface
  @Override
  public void onPrintRequested(final String data, final boolean isVoucher) {
    // Methods of a JavaScript interface are called off the UI thread, so the dialog is built and
    // shown through runOnUiThread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Let user choose between Bluetooth Thermal or System PDF
        final CharSequence[] options = {getString(R.string.print_thermal_bluetooth), getString(R.string.print_pdf_system)};
        new AlertDialog.Builder(MainActivity.this)
          .setTitle(R.string.choose_print_method)
          .setItems(options, (dialog, which) -> {
            // The index follows the options array, so 0 is thermal. The PDF branch prints what the
            // WebView currently shows and ignores data and isVoucher.
            if (which == 0) {
              // Thermal Bluetooth Printing
              performThermalPrint(data, isVoucher);
            } else {
              // System PDF Printing
              PdfGenerator.printWebView(MainActivity.this, webView, "HotTools Print");
            }
          })
          .show();
      }
    });
  }

  /**
   * Shows a toast, then reconnects, encodes and sends on a worker thread, and reports the outcome
   * through runOnUiThread. If the printer is disconnected and the saved one can't be reconnected,
   * only the "not connected" toast appears and nothing is sent.
   */
  private void performThermalPrint(final String data, final boolean isVoucher) {
    Toast.makeText(this, "Preparing thermal print...", Toast.LENGTH_SHORT).show();
    new Thread(new Runnable() {
      @Override
      public void run() {
        BluetoothPrinterManager printerManager = BluetoothPrinterManager.getInstance();
        if (!printerManager.isConnected()) {
          boolean reconnected = printerManager.autoConnectSaved(MainActivity.this);
          if (!reconnected) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Printer not connected. Please connect in settings.", Toast.LENGTH_LONG).show());
            return;
          }
        }

        // Convert to ESC/POS bytes
        byte[] printBytes;
        // isVoucher chooses between the voucher JSON renderer and plain text printing.
        if (isVoucher) {
          // Render voucher JSON
          printBytes = VoucherRenderer.renderVoucherJson(MainActivity.this, data);
        } else {
          // Plain text or strip HTML if we have HTML data
          String textToPrint = data;
          // Only data starting with "<" is stripped. For example, "<b>Hi</b> " becomes "Hi", while
          // entities such as &amp; stay as written.
          if (data != null && data.startsWith("<")) {
            textToPrint = data.replaceAll("<[^>]*>", "").trim(); // Fallback strip tags
          }
          // Two line feeds follow the text. If data is null, Java string concatenation makes the
          // printed text the word null followed by them.
          printBytes = EscPosPrinter.text(textToPrint + "\n\n", false, false, false);
        }

        // Send to printer
        boolean success = printerManager.sendData(printBytes);
        runOnUiThread(() -> {
          if (success) {
            Toast.makeText(MainActivity.this, "Voucher printed successfully via Thermal Printer!", Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(MainActivity.this, "Print failed. Check printer connection.", Toast.LENGTH_SHORT).show();
          }
        });
      }
    }).start();
  }
}
