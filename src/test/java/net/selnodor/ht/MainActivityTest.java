/*
 * Drives MainActivity under Robolectric through its main paths: launch, offline retry, page load
 * errors, link routing, popups, back navigation, the print hook and bridge, the system print path,
 * and the launch permission request. Every test gets the WebView shadow below, because the print
 * path needs a print document adapter. Each test starts from a fresh printer manager. Most tests
 * launch with the Bluetooth permissions already granted, so that no permission request interrupts
 * setup. Network state, web requests and the print service are built inside the test, so each case
 * controls exactly what the activity sees.
 */
package net.selnodor.ht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.appbar.MaterialToolbar;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PrintableWebView.class)
public class MainActivityTest {
  /**
   * The page the activity must load at launch. Loaded URLs are compared against it exactly, and
   * subresource and popup URLs are built from it.
   */
  private static final String PORTAL = "https://portal.example/app";

  /** Robolectric's WebView makes no print document; this one hands out an empty one. */
  @Implements(WebView.class)
  public static class PrintableWebView extends ShadowWebView {
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
      // Both callbacks do nothing, so a job using this adapter never lays out or writes pages;
      // only the job's submission can be observed.
      return new PrintDocumentAdapter() {
        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {}

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal signal, WriteResultCallback callback) {}
      };
    }
  }

  @Before
  public void setUp() {
    // Clears the shared printer manager, so that an adapter or connection from one test cannot
    // leak into the next.
    Printer.resetManager();
  }

  /** Launched by a user who granted the Bluetooth permissions before. */
  private static MainActivity launch() {
    // Granting before setup keeps the activity from requesting permissions, which the last test
    // relies on to tell the two launches apart.
    Printer.grantPermissions();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static void setOnline(boolean online) {
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A connected Wi-Fi network counts as online. A null active network is what the activity reads
    // as offline.
    shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED) : null);
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // Only the URL and the main-frame flag vary between calls. The other fields return fixed
    // values that the client code is not expected to branch on.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test
  public void launchLoadsPortalAndToolbarIconOpensSettings() throws Exception {
    MainActivity activity = launch();
    WebView webView = activity.findViewById(R.id.webView);
    // Launch must load the portal with JavaScript, DOM storage and cookies all enabled.
    assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(CookieManager.getInstance().acceptCookie());

    MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
    // The toolbar icon is set only after the background printer check posts back, so the main
    // looper is pumped until it appears.
    assertTrue(Printer.waitFor(() -> toolbar.getNavigationIcon() != null));
    assertEquals("Disconnected", toolbar.getNavigationContentDescription());
    ArrayList<View> icon = new ArrayList<>();
    // The navigation button is found through its content description and then clicked as a user
    // would click it.
    toolbar.findViewsWithText(icon, "Disconnected", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    icon.get(0).performClick();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
  }

  @Test
  public void offlineShowsErrorAndRetryChecksNetworkAgain() {
    setOnline(false);
    MainActivity activity = launch();
    WebView webView = activity.findViewById(R.id.webView);
    View error = activity.findViewById(R.id.layoutError);
    // Offline at launch means the error layout shows and no URL is loaded at all.
    assertEquals(View.VISIBLE, error.getVisibility());
    assertNull(shadowOf(webView).getLastLoadedUrl());

    // Retrying while still offline keeps the error layout and shows a toast instead of loading.
    activity.findViewById(R.id.btnRetry).performClick();
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

    setOnline(true);
    activity.findViewById(R.id.btnRetry).performClick();
    // Once online, a retry hides the error layout and loads the portal.
    assertEquals(View.GONE, error.getVisibility());
    assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void onlyMainFrameLoadErrorSwapsWebViewForErrorLayout() {
    MainActivity activity = launch();
    WebView webView = activity.findViewById(R.id.webView);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    WebResourceError error = new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    // A failed subresource request leaves the page visible. Only a main-frame failure replaces the
    // WebView with the error layout.
    client.onReceivedError(webView, request(PORTAL + "/logo.png", false), error);
    assertEquals(View.VISIBLE, webView.getVisibility());
    client.onReceivedError(webView, request(PORTAL, true), error);
    assertEquals(View.GONE, webView.getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutError).getVisibility());
  }

  @Test
  public void linksRouteByHostAndBackWalksHistory() {
    MainActivity activity = launch();
    WebView webView = activity.findViewById(R.id.webView);
    WebViewClient client = shadowOf(webView).getWebViewClient();

    // A tel: link is claimed by the client and handed to another app as an ACTION_VIEW intent
    // carrying the same URI.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+255700000000", true)));
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, dial.getAction());
    assertEquals("tel:+255700000000", dial.getDataString());

    // A link on the portal host stays inside the WebView and starts no activity.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://portal.example/vouchers?batch=2", true)));
    assertEquals("https://portal.example/vouchers?batch=2", shadowOf(webView).getLastLoadedUrl());
    assertNull(shadowOf(activity).getNextStartedActivity());

    // A link to any other host is also claimed, but it opens in an external activity.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/help", true)));
    assertEquals("https://other.example/help", shadowOf(activity).getNextStartedActivity().getDataString());

    // onCreateWindow must return the new WebView through the transport inside the message, and
    // return true to accept the popup.
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
    assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
    WebView popup = transport.getWebView();
    assertNotSame(webView, popup); // a WebView that hosts its own popup throws
    // A portal link opened in the popup is loaded into the main WebView, not into the popup.
    assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(PORTAL + "/new", true)));
    assertEquals(PORTAL + "/new", shadowOf(webView).getLastLoadedUrl());

    // Back walks the WebView's history while it has any, and finishes the activity only once
    // history is empty.
    shadowOf(webView).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void printHookOnPortalPagesOnlyAndBridgeOpensPrintDialog() throws Exception {
    MainActivity activity = launch();
    WebView webView = activity.findViewById(R.id.webView);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // The print hook is injected only on portal pages. A foreign page gets no script evaluated,
    // while the portal page gets a script that replaces window.print.
    client.onPageFinished(webView, "https://other.example/");
    assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    client.onPageFinished(webView, PORTAL);
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.print = function"));

    JavaScriptBridge bridge = (JavaScriptBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    // The same bridge object is registered under two names, so pages may use either one.
    assertSame(bridge, shadowOf(webView).getJavascriptInterface("JavaScriptBridge"));
    // The bridge is called from a separate thread, as WebView JavaScript interface calls are. The
    // dialog therefore only appears after the main looper runs the work that call posted.
    Thread page = new Thread(() -> bridge.printHtml("<p>Voucher</p>"));
    page.start();
    page.join();
    assertTrue(Printer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Choose print method", shadowOf(dialog).getTitle().toString());
    // Item 0 is the thermal printer and item 1 is system print. Other tests click items by these
    // indexes.
    assertArrayEquals(new String[] {"Bluetooth thermal printer", "System print (PDF)"},
        toStrings(shadowOf(dialog).getItems()));
  }

  private static String[] toStrings(CharSequence[] items) {
    String[] out = new String[items.length];
    for (int i = 0; i < items.length; i++) out[i] = items[i].toString();
    return out;
  }

  @Test
  public void systemPrintHandsWebViewToPrintService() throws Exception {
    MainActivity activity = launch();
    List<Object> jobs = new ArrayList<>();
    // A dynamic proxy implements the print manager's binder interface. It records the first
    // argument of every print call and answers every other call with null.
    IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
        new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
          if (method.getName().equals("print")) jobs.add(args[0]);
          return null;
        });
    ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
    // The activity's base context now returns a PrintManager backed by that proxy.
    context.setSystemService(Context.PRINT_SERVICE, new PrintManager(activity, service, 0, 0));

    activity.onPrintRequested("{\"code\":\"a1b2\"}", true);
    // Requesting a print posts the method dialog to the main looper. Clicking item 1 then picks
    // system print, which must submit exactly one job under the asserted name.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals(List.of("HotTools Print"), jobs);
  }

  @Test
  public void bluetoothPermissionsAskedAtLaunchUnlessGranted() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // With no permissions granted, setup requests both Bluetooth permissions in this order. After
    // granting, a second launch requests nothing.
    assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertNull(shadowOf(launch()).getLastRequestedPermission());
  }
}
