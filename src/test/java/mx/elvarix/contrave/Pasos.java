package mx.elvarix.contrave;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** What the tests share: waiting for the app's worker threads, and the WebView's requests. */
final class Pasos {
    private Pasos() {}

    /** Runs the main looper until the condition holds (the app copies and saves off the UI thread). */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** A navigation as the WebView reports it. */
    static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
