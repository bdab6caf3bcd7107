/*
 * Drives MainActivity under Robolectric, reaching it through the WebView's shadow: its client,
 * chrome client, download listener and the object registered as "CTVApp". The tests then check the
 * intents, toasts, dialogs, saved files and evaluated script that come out. abrir, directly or
 * through enInicio, fills the shared fields and must run before any helper or assertion that uses
 * them. Shared files land in Store.dir and are read back sorted by recibidos. Store.llenar is a
 * static that PortalActivityTest also reads and writes, so arrancar clears it before each test.
 * Pasos.esperar idles the main looper while the app copies and saves on worker threads.
 */
package mx.elvarix.contrave;

import static mx.elvarix.contrave.Pasos.esperar;
import static mx.elvarix.contrave.Pasos.pedido;
import static mx.elvarix.contrave.Pasos.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import stubs.OtraApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Null until abrir runs. Each test that calls lanzar or buildActivity again must call abrir so
     * these fields point at the new activity.
     */
    Context app;
    MainActivity a;
    WebView web;
    ShadowWebView sw;
    WebViewClient cliente;
    /**
     * The object the page sees as CTVApp. Tests call its methods directly, as the page's script
     * would, and some calls only take effect after the main looper is idled.
     */
    MainActivity.Puente puente;

    @Before
    public void arrancar() throws Exception {
        // Registers OtraApp at its authority so the URIs built by compartido can be opened. It
        // also registers FakeMediaProvider at MediaStore's authority so the camera and save
        // inserts are recorded and can be read back as insert and delete statements.
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(OtraApp.class, OtraApp.AUTORIDAD);
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Cleared because Store.llenar is static and would otherwise carry fill data over from an
        // earlier test; several assertions compare it with the empty string.
        Store.llenar = "";
    }

    void abrir(Activity act) {
        // The cast fails if the manifest's launcher activity is anything but MainActivity. The
        // later cast to Puente likewise requires the CTVApp interface to be that class.
        a = (MainActivity) act;
        web = StartTest.web(a);
        sw = shadowOf(web);
        cliente = sw.getWebViewClient();
        puente = (MainActivity.Puente) sw.getJavascriptInterface("CTVApp");
    }

    /** Launched from the launcher, with the start page showing. */
    void enInicio() throws Exception {
        abrir(StartTest.lanzar());
        // Reports the start page as started, which lets the bridge and routing work.
        // recibidosParaLaPagina shows the bridge answering nothing before a first own page.
        cliente.onPageStarted(web, MainActivity.INICIO, null);
    }

    Uri compartido(String nombre, String tipo, int bytes) throws Exception {
        // Writes a zero-filled file of the given length under the cache's "otra" folder and
        // returns the URI OtraApp offers for it, as another app sharing a file would. The length
        // is what the index later reports, e.g. 3 for f.png.
        return OtraApp.ofrecer(app.getCacheDir(), "otra/" + nombre, nombre, tipo, new byte[bytes]);
    }

    String[] recibidos() {
        // Saved names carry a four-digit counter before "__", so sorting puts them in arrival
        // order: 0000__foto.jpg, then 0001__a.pdf. File.list gives no order, and it returns null
        // if the folder does not exist yet.
        String[] n = Store.dir(app).list();
        Arrays.sort(n);
        return n;
    }

    /**
     * getNextStartedActivity removes what it returns, so each call yields the following started
     * intent, or null when none is left.
     */
    Intent siguiente() { return shadowOf(a).getNextStartedActivity(); }

    // ── 2. link routing ──

    @Test
    public void enlacesSeEnrutan() throws Exception {
        enInicio();
        // A link on the app's own domain returns false, so the WebView loads it itself and nothing
        // is started.
        assertFalse(cliente.shouldOverrideUrlLoading(web, pedido("https://app.gestoria.example/x")));
        // A government link carrying "#ctv-llenar" is taken over: PortalActivity gets the full
        // URL, fragment included, and auto set to true.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://www.sat.gob.mx/t#ctv-llenar")));
        Intent p = siguiente();
        assertEquals(PortalActivity.class.getName(), p.getComponent().getClassName());
        assertEquals("https://www.sat.gob.mx/t#ctv-llenar", p.getStringExtra("url"));
        assertTrue(p.getBooleanExtra("auto", false));
        // Any other https link leaves the app as a plain view intent whose data is the link
        // itself.
        assertTrue(cliente.shouldOverrideUrlLoading(web, pedido("https://wa.me/521")));
        assertEquals(Uri.parse("https://wa.me/521"), siguiente().getData());
        // A popup goes the same way: a government page opens the portal, without auto-fill.
        Message m = Message.obtain(new android.os.Handler(a.getMainLooper()));
        // WebView passes a WebViewTransport in the message's obj when the page opens a window. The
        // app is expected to put a new WebView into it, which the next line reads back.
        m.obj = web.new WebViewTransport();
        sw.getWebChromeClient().onCreateWindow(web, false, true, m);
        WebView nueva = ((WebView.WebViewTransport) m.obj).getWebView();
        assertTrue(shadowOf(nueva).getWebViewClient().shouldOverrideUrlLoading(nueva, pedido("https://gob.mx/a")));
        // The default is true, so a missing extra would fail here: a popup opens the portal
        // without auto-fill.
        assertFalse(siguiente().getBooleanExtra("auto", true));
        // With no app to open a link, a toast says so.
        shadowOf(a.getApplication()).checkActivities(true);
        cliente.shouldOverrideUrlLoading(web, pedido("mailto:x@y.example"));
        assertEquals("No hay una app para abrir eso.", toast());
    }

    @Test
    public void soloElDominioPropioYGobierno() {
        // The host must be the domain itself or end in it with a dot boundary. So
        // malagestoria.example fails on the boundary, gestoria.example.mx fails on the ending, and
        // a mailto address has no host to match. esGobierno follows the same rule for gob.mx.
        assertTrue(MainActivity.esNuestro(Uri.parse("https://gestoria.example/a")));
        assertFalse(MainActivity.esNuestro(Uri.parse("https://malagestoria.example")));
        assertFalse(MainActivity.esNuestro(Uri.parse("https://gestoria.example.mx")));
        assertFalse(MainActivity.esNuestro(Uri.parse("mailto:a@gestoria.example")));
        assertTrue(MainActivity.esGobierno(Uri.parse("https://gob.mx")));
        assertFalse(MainActivity.esGobierno(Uri.parse("https://falsogob.mx")));
        assertFalse(MainActivity.esGobierno(Uri.parse("tel:55")));
    }

    // ── 3. page file inputs ──

    static class Entrada extends WebChromeClient.FileChooserParams {
        /**
         * A minimal FileChooserParams. The accept types are handed over exactly as given, so one
         * Entrada can mix MIME types with extensions such as ".pdf".
         */
        final int modo; final String[] tipos;
        Entrada(int modo, String... tipos) { this.modo = modo; this.tipos = tipos; }
        public int getMode() { return modo; }
        public String[] getAcceptTypes() { return tipos; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        /**
         * Returns null here because MainActivity's chooser builds its own intents.
         * PortalActivityTest overrides this to hand PortalActivity a known intent.
         */
        public Intent createIntent() { return null; }
    }

    /**
     * The last value the file callback received, and whether it ran at all. A null answer and no
     * answer look the same in respuesta alone, which the cancel case needs to tell apart.
     */
    Uri[][] respuesta = new Uri[1][];
    boolean[] respondido = {false};

    ShadowAlertDialog elegir(Entrada e) {
        ValueCallback<Uri[]> cb = v -> { respuesta[0] = v; respondido[0] = true; };
        // onShowFileChooser must claim the request by returning true and show a dialog. By the
        // tests, item 0 is WaPickerActivity, 1 the camera and 2 the system picker.
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web, cb, e));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d);
    }

    @Test
    public void entradasDeArchivo() throws Exception {
        enInicio();
        ShadowActivity sa = shadowOf(a);
        // System picker: several files come back through ClipData.
        ShadowAlertDialog d = elegir(new Entrada(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".pdf"));
        assertEquals("¿De dónde?", d.getTitle());
        d.clickOnItem(2);
        Intent doc = sa.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, doc.getAction());
        assertTrue(doc.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(4, doc.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        Uri u1 = Uri.parse("content://x/1"), u2 = Uri.parse("content://x/2");
        Intent r = new Intent();
        // Several picked files come back as ClipData: the first item is given to the constructor
        // and the second is added. The answer keeps that order.
        r.setClipData(new ClipData("d", new String[]{"*/*"}, new ClipData.Item(u1)));
        r.getClipData().addItem(new ClipData.Item(u2));
        sa.receiveResult(doc, Activity.RESULT_OK, r);
        assertArrayEquals(new Uri[]{u1, u2}, respuesta[0]);

        // Images only: the picker asks for images, one file.
        elegir(new Entrada(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png")).clickOnItem(2);
        doc = sa.getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{"image/*"}, doc.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(doc.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        sa.receiveResult(doc, Activity.RESULT_OK, new Intent().setData(u1));
        assertArrayEquals(new Uri[]{u1}, respuesta[0]);

        // WhatsApp picker: its URIs answer the input.
        elegir(new Entrada(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*")).clickOnItem(0);
        Intent wa = sa.getNextStartedActivityForResult().intent;
        assertEquals(WaPickerActivity.class.getName(), wa.getComponent().getClassName());
        // An image-only accept list sets soloFotos. The picker answers through a "uris" list
        // extra, not through data or ClipData.
        assertTrue(wa.getBooleanExtra("soloFotos", false));
        sa.receiveResult(wa, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("uris", new ArrayList<>(Arrays.asList(u2))));
        assertArrayEquals(new Uri[]{u2}, respuesta[0]);

        // Camera: the photo reserved in Pictures/CONTRAVE is the answer.
        elegir(new Entrada(WebChromeClient.FileChooserParams.MODE_OPEN)).clickOnItem(1);
        Intent cam = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri foto = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // get(0) is the camera's reservation, the first insert in this test. Its relative path
        // places the photo under Pictures/CONTRAVE.
        assertEquals("Pictures/CONTRAVE", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The result intent is null because the camera writes into EXTRA_OUTPUT. The answer is
        // therefore the URI reserved before launch.
        sa.receiveResult(cam, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{foto}, respuesta[0]);
        // A cancelled capture answers nothing and deletes its reserved entry.
        elegir(new Entrada(WebChromeClient.FileChooserParams.MODE_OPEN)).clickOnItem(1);
        cam = sa.getNextStartedActivityForResult().intent;
        sa.receiveResult(cam, Activity.RESULT_CANCELED, null);
        assertNull(respuesta[0]);
        // On cancel the reserved media entry is deleted, so no empty photo stays behind, and the
        // callback gets null.
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris()
                .contains(cam.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT)));

        // Cancelling the chooser answers with nothing.
        respondido[0] = false;
        elegir(new Entrada(WebChromeClient.FileChooserParams.MODE_OPEN));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The cancel handling runs from the main looper, so it is idled before checking that the
        // callback was answered with null.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(respondido[0]);
        assertNull(respuesta[0]);
    }

    // ── 4. shares in ──

    @Test
    public void compartidosAlArrancarYDespues() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, compartido("foto.jpg", "image/jpeg", 10));
        // Confirms the manifest routes an image share to MainActivity; otherwise building the
        // activity from it would not mirror a real share.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // The share is the launch intent, and setup runs create, start and resume before the copy
        // finishes on a worker thread.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, send).setup();
        abrir(c.get());
        // Polls for up to 500 rounds of 10 ms, idling the main looper each time, until the copy's
        // toast appears.
        esperar(() -> "1 archivo(s) recibido(s)".equals(toast()));
        assertEquals("1 archivo(s) recibido(s)", toast());
        assertArrayEquals(new String[]{"0000__foto.jpg"}, recibidos());
        // Not on the start page yet: the page is taken to the received files.
        assertEquals(MainActivity.INICIO.replace("#movil", "#movil/recibidos"), sw.getLastLoadedUrl());

        // Later, while on the start page, several PDFs arrive; the page gets the event.
        cliente.onPageStarted(web, MainActivity.INICIO, null);
        Intent varios = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        compartido("a.pdf", "application/pdf", 5), compartido("b.pdf", "application/pdf", 5))));
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(varios, 0).activityInfo.name);
        // newIntent delivers the second share to the running activity. The counter continues from
        // the first file, giving 0001 and 0002.
        c.newIntent(varios);
        esperar(() -> "2 archivo(s) recibido(s)".equals(toast()));
        assertArrayEquals(new String[]{"0000__foto.jpg", "0001__a.pdf", "0002__b.pdf"}, recibidos());
        // Being on the start page now, the app tells the page through a DOM event instead of
        // navigating.
        assertEquals("window.dispatchEvent(new Event('ctvapp-archivos'));", sw.getLastEvaluatedJavascript());

        // Other types are refused with a toast.
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, compartido("n.txt", "text/plain", 5)));
        esperar(() -> toast().startsWith("Solo"));
        assertEquals("Solo se reciben fotos y PDF (hasta 15 MB).", toast());
        assertEquals(3, recibidos().length);
    }

    // ── 5. received files for the page ──

    @Test
    public void recibidosParaLaPagina() throws Exception {
        // Launched without a page start, so the bridge has not seen an own page yet.
        abrir(StartTest.lanzar());
        // Puts a file into the store directly, skipping the share path, so only the bridge's
        // gating is tested.
        Store.agregar(app, Arrays.asList(compartido("f.png", "image/png", 3)));
        // Nothing before a first own page, nor to a foreign one.
        assertEquals("[]", puente.compartidos());
        // On a foreign page the index is empty, and clearing and llenar are ignored. The file
        // survives, as the reads after the start page show.
        cliente.onPageStarted(web, "https://otro.example/", null);
        assertEquals("", puente.compartido(0));
        puente.limpiarCompartidos();
        puente.llenar("{\"sgv\":1}");
        assertEquals("", Store.llenar);
        cliente.onPageStarted(web, MainActivity.INICIO, null);
        JSONArray idx = new JSONArray(puente.compartidos());
        assertEquals("f.png", idx.getJSONObject(0).getString("name"));
        assertEquals("image/png", idx.getJSONObject(0).getString("mime"));
        assertEquals(3, idx.getJSONObject(0).getInt("size"));
        // The content is returned Base64 with NO_WRAP. Three zero bytes give the same string as
        // encoding new byte[3].
        assertEquals(Base64.encodeToString(new byte[3], Base64.NO_WRAP), puente.compartido(0));
        puente.limpiarCompartidos();
        assertEquals("[]", puente.compartidos());
    }

    // ── 6. WhatsApp files from the menu ──

    @Test
    public void whatsappDesdeElMenu() throws Exception {
        enInicio();
        // commit writes synchronously, so the menu handler sees the stored tree before removing
        // it.
        app.getSharedPreferences("contrave", 0).edit().putString("wa_tree", "content://t").commit();
        // Item 4 drops the saved "wa_tree" choice before starting WaPickerActivity.
        a.onOptionsItemSelected(new RoboMenuItem(4));
        assertFalse(app.getSharedPreferences("contrave", 0).contains("wa_tree"));
        Intent wa = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(WaPickerActivity.class.getName(), wa.getComponent().getClassName());
        shadowOf(a).receiveResult(wa, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("uris",
                new ArrayList<>(Arrays.asList(compartido("w.jpg", "image/jpeg", 4)))));
        // Both the copy and the event happen after the result, so the wait covers both before
        // either is asserted.
        esperar(() -> recibidos().length == 1 && sw.getLastEvaluatedJavascript() != null);
        assertArrayEquals(new String[]{"0000__w.jpg"}, recibidos());
        assertEquals("window.dispatchEvent(new Event('ctvapp-archivos'));", sw.getLastEvaluatedJavascript());
        puente.whatsapp();
        // The bridge call is posted to the main thread; idling lets it start the picker with the
        // bridge's own request code.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(MainActivity.RQ_WA_BRIDGE, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    // ── 7. fill data and the portal ──

    @Test
    public void datosDeLlenadoYPortal() throws Exception {
        enInicio();
        // Data without an "sgv" key is not kept; with it, the JSON is stored verbatim.
        puente.llenar("{\"folio\":1}");
        assertEquals("", Store.llenar);
        puente.llenar("{\"sgv\":{}}");
        assertEquals("{\"sgv\":{}}", Store.llenar);
        puente.portal("https://www.gob.mx/tramite", "{\"sgv\":2}");
        // portal stores its data and starts PortalActivity from the main thread, hence the idle.
        // After it Store.llenar holds the new data and the portal gets auto set to true.
        shadowOf(a.getMainLooper()).idle();
        Intent p = siguiente();
        assertEquals(PortalActivity.class.getName(), p.getComponent().getClassName());
        assertTrue(p.getBooleanExtra("auto", false));
        assertEquals("{\"sgv\":2}", Store.llenar);
        puente.abrir("https://wa.me/5255");
        shadowOf(a.getMainLooper()).idle();
        assertEquals(Uri.parse("https://wa.me/5255"), siguiente().getData());
        // The portal only over https.
        puente.portal("http://www.gob.mx/t", "");
        shadowOf(a.getMainLooper()).idle();
        assertNull(siguiente());
    }

    // ── 8. downloads ──

    @Test
    public void descargas() throws Exception {
        enInicio();
        // The cookie set for the own domain must reach DownloadManager as a Cookie header, since
        // the download runs outside the WebView.
        android.webkit.CookieManager.getInstance().setCookie("https://gestoria.example", "s=1");
        sw.getDownloadListener().onDownloadStart("https://gestoria.example/r.pdf", "UA", null, "application/pdf", 9);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("r.pdf", r.getTitle());
        // The title is the URL's last segment, and the file goes under Download/CONTRAVE.
        assertTrue(r.getDestination().getPath().endsWith("Download/CONTRAVE/r.pdf"));
        assertTrue(r.getRequestHeaders().contains(android.util.Pair.create("Cookie", "s=1")));
        assertEquals("Descargando r.pdf en Descargas/CONTRAVE", toast());

        // A blob URL cannot be fetched by DownloadManager. The app instead evaluates script that
        // reads the blob and hands it back through CTVApp.guardar.
        sw.getDownloadListener().onDownloadStart("blob:https://gestoria.example/1", "UA", null, "application/pdf", 9);
        assertTrue(sw.getLastEvaluatedJavascript().contains("CTVApp.guardar("));
        // Slash, colon and question mark each become an underscore: "a/b:c?.pdf" is saved as
        // "a_b_c_.pdf". The content is Base64 with default flags.
        puente.guardar("a/b:c?.pdf", "application/pdf", Base64.encodeToString("hola".getBytes(), 0));
        esperar(() -> toast().startsWith("Guardado"));
        assertEquals("Guardado en Descargas/CONTRAVE: a_b_c_.pdf", toast());
        ShadowContentResolver.InsertStatement ins = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals("Download/CONTRAVE", ins.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // With no name the file is saved as "archivo".
        puente.guardar(null, null, Base64.encodeToString("x".getBytes(), 0));
        esperar(() -> toast().endsWith(": archivo"));
        assertEquals("Guardado en Descargas/CONTRAVE: archivo", toast());
    }

    // ── 9. updates ──

    @Test
    public void actualizaciones() throws Exception {
        enInicio();
        // Code 5 counts as new, while code 4 is treated as current in the next test, so this offer
        // opens the update dialog.
        puente.revisarVersion("{\"code\":5,\"version\":\"1.0.4\",\"url\":\"https://gestoria.example/a.apk\"}");
        shadowOf(a.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva versión 1.0.4", shadowOf(d).getTitle());
        // Once only.
        ShadowAlertDialog.reset();
        puente.revisarVersion("{\"code\":5,\"version\":\"1.0.4\",\"url\":\"https://gestoria.example/a.apk\"}");
        shadowOf(a.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Without the install permission it is asked for first.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("Permiso para actualizar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Once installs are allowed, the same button queues the offered APK address with
        // DownloadManager.
        assertEquals(Uri.parse("https://gestoria.example/a.apk"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
        // Its completion opens the installer; other downloads are ignored.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(a.getMainLooper()).idle();
        assertNull(siguiente());
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // 0 is the id that getRequest(0) looked up, now marked successful. Its completion opens
        // the package installer.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(a.getMainLooper()).idle();
        Intent inst = siguiente();
        assertEquals(Intent.ACTION_VIEW, inst.getAction());
        assertEquals("application/vnd.android.package-archive", inst.getType());
    }

    @Test
    public void actualizacionesSinNovedadOMalFormadas() throws Exception {
        enInicio();
        // Automatic checks stay silent when nothing is newer or the reply is not JSON.
        puente.revisarVersion("{\"code\":4}");
        puente.revisarVersion("no json");
        shadowOf(a.getMainLooper()).idle();
        assertNull(toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Item 5 starts a manual check, after which "nothing newer" is reported with a toast that
        // names the version.
        a.onOptionsItemSelected(new RoboMenuItem(5));
        puente.revisarVersion("{\"code\":4}");
        shadowOf(a.getMainLooper()).idle();
        assertEquals("Ya tienes la versión más reciente (1.0.3).", toast());
        // A foreign or plain-http address is refused.
        puente.revisarVersion("{\"code\":6,\"version\":\"2\",\"url\":\"http://gestoria.example/a.apk\"}");
        shadowOf(a.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("No se pudo descargar la actualización.", toast());
    }

    // ── 10. menu and navigation ──

    @Test
    public void menuYNavegacion() throws Exception {
        enInicio();
        assertEquals("1.0.3", puente.version());
        a.onOptionsItemSelected(new RoboMenuItem(3));
        // Item 3 reloads the page, item 6 shows the about dialog, and item 1 goes back to the
        // start address.
        assertEquals(1, sw.getReloadInvocations());
        a.onOptionsItemSelected(new RoboMenuItem(6));
        assertEquals("CONTRAVE Móvil 1.0.3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        a.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(MainActivity.INICIO, sw.getLastLoadedUrl());
        // Back walks the WebView history, then leaves.
        sw.setCanGoBack(true);
        // With history, Back goes back in the WebView and the activity stays. Without history, it
        // finishes.
        a.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(a.isFinishing());
        sw.setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The history survives recreation.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(StartTest.web(c.get())).pushEntryToHistory(MainActivity.INICIO);
        shadowOf(StartTest.web(c.get())).pushEntryToHistory("https://gestoria.example/otra");
        // recreate runs the save and restore cycle. The new WebView must return at the last entry
        // with Back still available.
        c.recreate();
        WebView w2 = StartTest.web(c.get());
        assertEquals("https://gestoria.example/otra", w2.getUrl());
        assertTrue(w2.canGoBack());
    }
}
