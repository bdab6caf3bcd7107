/*
 * Tests PortalActivity, the screen MainActivity opens for government links, by routing a link
 * through MainActivity's WebView client and building PortalActivity from the intent that results.
 * The static block installs a URL handler for https, so every connection the activity opens is
 * answered from servido: status 200 with its body, or 404 while it is null. The layout is found by
 * position under the root: child 0 is the progress bar, 1 the WebView, and 2 the button row. The
 * downloaded fill script is read by reflection from the field "script". antes clears servido and
 * Store.llenar so each test starts with no script and no data.
 */
package mx.elvarix.contrave;

import static mx.elvarix.contrave.Pasos.esperar;
import static mx.elvarix.contrave.Pasos.pedido;
import static mx.elvarix.contrave.Pasos.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.SelectorDelMotorWeb;
import stubs.ServicioDeImpresion;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServicioDeImpresion.class, SelectorDelMotorWeb.class})
public class PortalActivityTest {
    /** The fill script's host, served here: the body that an https request for it answers, or 404. */
    static volatile String servido;
    static {
        // Returning null for other protocols leaves their default handlers in place; only https is
        // served from this class.
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new HttpURLConnection(u) {
                    // servido is read when the request is made, and it is volatile because the
                    // activity fetches on a worker thread.
                    public int getResponseCode() { return servido == null ? 404 : 200; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(servido.getBytes()); }
                    public void connect() {}
                    public void disconnect() {}
                    public boolean usingProxy() { return false; }
                };
            }
        });
    }

    PortalActivity p;
    WebView web;
    ShadowWebView sw;

    @Before
    public void antes() { Store.llenar = ""; servido = null; }

    /** Opens the portal from the link MainActivity hands on. */
    void abrir(String enlace) throws Exception {
        MainActivity m = (MainActivity) StartTest.lanzar();
        shadowOf(StartTest.web(m)).getWebViewClient().shouldOverrideUrlLoading(StartTest.web(m), pedido(enlace));
        Intent it = shadowOf(m).getNextStartedActivity();
        p = Robolectric.buildActivity(PortalActivity.class, it).setup().get();
        web = (WebView) raiz().getChildAt(1);
        sw = shadowOf(web);
    }

    // Null until the fill script has been downloaded or read from the cached copy, which is what
    // the tests poll for with esperar.
    Object script() { return ReflectionHelpers.getField(p, "script"); }

    ViewGroup raiz() { return (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0); }

    // Buttons by position: 0 fills the form, 1 shows the data and 2 prints.
    void boton(int i) {
        ((ViewGroup) raiz().getChildAt(2)).getChildAt(i).performClick();
    }

    // ── 11 ──

    @Test
    public void abreElPortal() throws Exception {
        abrir("https://www.sat.gob.mx/tramite#ctv-llenar");
        // The "#ctv-llenar" fragment is stripped before loading the page.
        assertEquals("https://www.sat.gob.mx/tramite", sw.getLastLoadedUrl());
        ActionBar ab = p.getActionBar();
        assertTrue(ab.isShowing());
        assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        View barra = ((ViewGroup) web.getParent()).getChildAt(0);
        sw.getWebChromeClient().onProgressChanged(web, 100);
        // Progress 100 hides the bar.
        assertEquals(View.GONE, barra.getVisibility());
        sw.getWebViewClient().onPageFinished(web, "https://www.sat.gob.mx/tramite");
        assertEquals(web.getTitle(), p.getTitle().toString());
        // Computer view is the default; the choice is remembered.
        assertTrue(web.getSettings().getUserAgentString().startsWith(PortalActivity.UA_PC));
        p.onOptionsItemSelected(new RoboMenuItem(3));
        assertFalse(p.getSharedPreferences("contrave", 0).getBoolean("portal_pc", true));
        assertFalse(web.getSettings().getUserAgentString().startsWith(PortalActivity.UA_PC));
        p.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(2, sw.getReloadInvocations());
        p.onOptionsItemSelected(new RoboMenuItem(2));
        // Item 2 opens the page outside the app, the home button finishes the activity, and Back
        // walks the WebView history.
        assertEquals(Intent.ACTION_VIEW, shadowOf(p).getNextStartedActivity().getAction());
        sw.setCanGoBack(true);
        p.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        p.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(p.isFinishing());
    }

    // ── 12 ──

    @Test
    public void llenaConElScriptDescargado() throws Exception {
        // The served body contains the text "CONTRAVE". The next test shows that a body without it
        // is not taken.
        servido = "/* CONTRAVE */ llenar();";
        Store.llenar = "{\"sgv\":1}";
        abrir("https://www.gob.mx/t#ctv-llenar");
        esperar(() -> script() != null);
        sw.getWebViewClient().onPageFinished(web, "https://www.gob.mx/t");
        // Injection follows page finish after a delay, so the clock is moved on 1.5 s before
        // reading the evaluated script.
        shadowOf(p.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String js = sw.getLastEvaluatedJavascript();
        // The data goes first, as a JSON string literal assigned to window.__CTV_LLENAR inside
        // try, and the downloaded script follows.
        assertTrue(js.startsWith("try{window.__CTV_LLENAR=\"{\\\"sgv\\\":1}\";}"));
        assertTrue(js.endsWith(servido));
        assertTrue(new File(p.getCacheDir(), "sgv-llenar.js").exists());
        boton(0);
        assertTrue(sw.getLastEvaluatedJavascript().endsWith(servido));
        web.loadUrl("https://otro.example/");
        // After loading a foreign page, the fill button refuses with a toast instead of injecting.
        boton(0);
        assertEquals("Esta página no es del portal.", toast());
    }

    @Test
    public void scriptSinContraveUsaLaCopiaGuardada() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Cached copy written first. Since the served body lacks the marker, the cached copy is
        // the one kept.
        try (FileOutputStream o = new FileOutputStream(new File(app.getCacheDir(), "sgv-llenar.js"))) {
            o.write("guardado();".getBytes());
        }
        servido = "otro();";
        Store.llenar = "{\"sgv\":1}";
        abrir("https://www.gob.mx/t");
        esperar(() -> script() != null);
        assertEquals("guardado();", script());
    }

    @Test
    public void llenarYDatosSinDatosOSinScript() throws Exception {
        abrir("https://www.gob.mx/t");
        boton(0);
        // With no data both buttons only toast. With data but no script, since servido is null and
        // the download gets 404, the fill button says the script is still loading.
        assertEquals("No hay datos del trámite: ábrelo en CONTRAVE y toca «Portal».", toast());
        boton(1);
        assertEquals("No hay datos del trámite.", toast());
        Store.llenar = "{\"sgv\":1}";
        boton(0);
        assertEquals("Cargando el llenado… intenta en un momento.", toast());
    }

    // ── 13 ──

    @Test
    public void datosSeCopian() throws Exception {
        abrir("https://www.gob.mx/t");
        // Empty and null values are left out, leaving two items. Underscores in keys become spaces
        // in the label, and the title starts with the folio.
        Store.llenar = "{\"sgv\":1,\"folio\":\"F-9\",\"datos\":{\"nombre_completo\":\"Ana\",\"placa\":\"ABC\",\"vacio\":\"\",\"nulo\":null}}";
        boton(1);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("F-9 · toca uno para copiarlo", d.getTitle());
        assertEquals(2, d.getItems().length);
        assertEquals("nombre completo: Ana", d.getItems()[0]);
        d.clickOnItem(0);
        ClipboardManager cm = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Ana", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Text that is not JSON is copied whole, without a list.
        Store.llenar = "texto sin estructura";
        boton(1);
        assertEquals("texto sin estructura", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ── 14 ──

    @Test
    public void imprimePdf() throws Exception {
        abrir("https://www.gob.mx/t");
        boton(2);
        // ServicioDeImpresion collects jobs in place of the print service; the job is named
        // "CONTRAVE " plus the page title.
        assertEquals(1, ServicioDeImpresion.trabajos.size());
        assertEquals("CONTRAVE " + web.getTitle(), ServicioDeImpresion.trabajos.get(0).nombre);
    }

    // ── 15 ──

    @Test
    public void descargasYEntradasDelPortal() throws Exception {
        abrir("https://www.gob.mx/t");
        sw.getDownloadListener().onDownloadStart("data:text/plain,x", "UA", null, "text/plain", 1);
        // data: URLs are refused with a toast, while https files go to DownloadManager under
        // Download/CONTRAVE.
        assertEquals("Ese archivo no se puede descargar desde aquí.", toast());
        sw.getDownloadListener().onDownloadStart("https://www.gob.mx/f.pdf", "UA", null, "application/pdf", 1);
        DownloadManager dm = (DownloadManager) p.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("Download/CONTRAVE/f.pdf"));
        Uri[][] r = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> r[0] = v;
        Intent elegir = new Intent(Intent.ACTION_GET_CONTENT);
        // The portal starts the params' own intent and answers the input with the result's data as
        // a one-element array.
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web, cb, new MainActivityTest.Entrada(0) {
            public Intent createIntent() { return elegir; }
        }));
        shadowOf(p).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertEquals(Uri.parse("content://x/1"), r[0][0]);
    }
}
