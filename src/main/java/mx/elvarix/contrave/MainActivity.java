/*
 * Wraps the site in a single WebView and lets native code handle what the page cannot do alone. It
 * decides which navigation stays in the WebView, which goes to PortalActivity and which goes to
 * other apps. It feeds the page's file inputs from a native chooser, the camera or the WhatsApp
 * picker, takes in files shared from other apps, saves downloads and offers APK updates. Page
 * JavaScript calls Java through Puente, registered as CTVApp, and every call is gated on
 * urlActual, the last URL the WebViewClient reported. Shared state links the steps: fileCb waits
 * until onActivityResult answers it, Store holds fill data and received files, and descargaApk
 * ties an update download to the completion receiver.
 */
package mx.elvarix.contrave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Envoltura de CONTRAVE: una WebView sobre el sitio propio. Java se encarga de
 * las descargas (DownloadManager o puente para blob:), de las subidas con el
 * selector nativo (incluido WhatsApp), de abrir el portal gubernamental en una
 * pestaña propia y de recibir archivos compartidos. Todo por un puente llamado
 * CTVApp.
 */
public class MainActivity extends Activity {

    /**
     * esNuestro accepts this exact host or any subdomain of it, and that test decides what loads
     * inside the app and what the bridge will answer.
     */
    static final String HOST = "gestoria.example";
    /**
     * Start page. The page=sgv-dr marker is tested by onPageFinished and avisarPagina, and
     * avisarPagina swaps the #movil fragment for #movil/recibidos.
     */
    static final String INICIO = "https://" + HOST + "/tramites-5cf80x/admin.php?page=sgv-dr#movil";

    /**
     * Request codes that onActivityResult tells apart. RQ_WA_BRIDGE results go into Store, and the
     * other three answer the page's pending file input through fileCb.
     */
    static final int RQ_FILES = 11, RQ_WA_CHOOSER = 12, RQ_CAM = 13, RQ_WA_BRIDGE = 14;

    private WebView web;
    /**
     * Callback of the pending file input. Every path either hands it the chosen URIs or null and
     * then clears it, so the page's input is never left waiting.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * MediaStore entry reserved by tomarFoto before the camera opens. It becomes the result on
     * success and is deleted when the capture is not OK.
     */
    private Uri camUri;
    /**
     * Volatile because the WebViewClient writes it on the UI thread while Puente methods read it
     * on the JavaScript bridge thread.
     */
    private volatile String urlActual = "";
    /**
     * Makes the #movil nudge in onPageFinished run only once. The Inicio menu item sets it so a
     * manual return home does not nudge again.
     */
    private boolean inicioHecho = false;
    /**
     * Set by the Buscar actualización menu item. With it, revisar shows the dialog again or
     * reports that no update exists, instead of staying silent.
     */
    private boolean buscarForzado = false;
    /**
     * Limits the automatic update dialog to one showing until a manual check resets it.
     */
    private boolean avisoMostrado = false;
    /**
     * Download id of the pending APK, or -1 when there is none. The fin receiver ignores every
     * completion that does not match it.
     */
    private long descargaApk = -1;

    // Se inyecta en cada página propia: avisa al puente cuando se copian datos
    // de llenado (JSON con "sgv") y manda afuera los window.open a otros dominios.
    static final String SHIM =
        "(function(){if(window.__ctvShim||!window.CTVApp)return;window.__ctvShim=1;"
        + "var B=window.CTVApp;"
        + "function nota(t){try{var j=JSON.parse(t);if(j&&j.sgv){B.llenar(String(t));}}catch(e){}}"
        + "if(navigator.clipboard&&navigator.clipboard.writeText){"
        + "var w=navigator.clipboard.writeText.bind(navigator.clipboard);"
        + "navigator.clipboard.writeText=function(t){nota(t);return w(t);};}"
        + "var ex=document.execCommand.bind(document);"
        + "document.execCommand=function(c){if(c==='copy'){var a=document.activeElement;"
        + "nota(a&&a.value!=null?a.value:String(window.getSelection()));}return ex.apply(document,arguments);};"
        + "var wo=window.open;"
        + "window.open=function(u,n,f){try{if(u){var x=new URL(u,location.href);"
        + "if(x.hostname.indexOf('gestoria.example')<0){"
        + "B.abrir(x.href);return {closed:false,close:function(){},focus:function(){},blur:function(){},postMessage:function(){},location:{href:x.href}};}}}catch(e){}"
        + "return wo.apply(window,arguments);};"
        + "})();";

    // ── ciclo de vida ────────────────────────────────────────────────────

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("CONTRAVE");

        // The WebView is created in code and is the whole content view, with no layout file.
        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Multiple-window support is what makes window.open reach onCreateWindow below.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // UA con sufijo para que la página reconozca la app.
        s.setUserAgentString(s.getUserAgentString() + " CONTRAVEApp/1.0.3");

        // Cookies, including third-party ones for this WebView, keep the site session. The same
        // cookies are copied into DownloadManager requests.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Registered before any page loads, because SHIM returns at once when window.CTVApp is
        // missing.
        web.addJavascriptInterface(new Puente(), "CTVApp");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // enrutar returns false only for own http(s) pages, so the WebView loads them
                // itself. Everything else is handed off and cancelled here.
                return enrutar(req.getUrl());
            }
            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Tracked at both start and finish so Puente.ok judges the page that is actually
                // showing.
                urlActual = url;
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                urlActual = url;
                // Flushes cookies on every finished page so the session survives the process being
                // killed.
                CookieManager.getInstance().flush();
                // Pages outside the own domain get neither the shim nor the hash nudge.
                if (!esNuestro(Uri.parse(url))) return;
                // El shim antes que nada; luego, la primera carga, el #movil.
                v.evaluateJavascript(SHIM, null);
                // Runs on the first load of the start page. If the URL already carries a fragment
                // it is left alone, and otherwise the script adds #movil only if location.hash is
                // still empty.
                if (!inicioHecho && url.contains("page=sgv-dr")) {
                    inicioHecho = true;
                    if (!url.contains("#"))
                        v.evaluateJavascript("if(!location.hash)location.hash='movil';", null);
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still open from before is answered with null before being replaced,
                // because each callback must get exactly one answer.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                elegirArchivos(p);
                // Returning true means the app owns the chooser and will call cb later from
                // onActivityResult or a cancel path.
                return true;
            }
            // window.open (p. ej. compartir a WhatsApp): pestaña que se enruta a
            // su vez por shouldOverrideUrlLoading — WhatsApp al sistema, nuestro a WebView.
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean gesture, Message msg) {
                // The popup WebView is never added to the screen. Its first navigation goes to
                // abrirFuera and the popup is then destroyed, so own pages load in the main
                // WebView, government pages in PortalActivity and the rest in other apps.
                WebView nueva = new WebView(MainActivity.this);
                nueva.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView x, WebResourceRequest r) {
                        abrirFuera(r.getUrl());
                        x.destroy();
                        return true;
                    }
                });
                ((WebView.WebViewTransport) msg.obj).setWebView(nueva);
                // Sending the message completes the transport so the page's window.open call can
                // carry on into the new WebView.
                msg.sendToTarget();
                return true;
            }
        });

        // Descargas (blob: por el puente; http(s) por DownloadManager).
        web.setDownloadListener((url, ua, disp, mime, len) -> descargar(url, ua, disp, mime));

        // After recreation the saved history is restored instead of reloading the start page,
        // which pairs with saveState in onSaveInstanceState.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl(INICIO);

        // Handles a share intent that launched the activity. Later shares arrive through
        // onNewIntent.
        recibir(getIntent());
    }

    // ── enrutado: qué se queda en la app y qué se manda afuera ───────────

    static boolean esNuestro(Uri u) {
        // The check needs the exact host or a dot before the suffix, so a.HOST matches but xHOST
        // does not. A URI with no host, such as mailto or tel, gives false.
        String h = u.getHost();
        return h != null && (h.equals(HOST) || h.endsWith("." + HOST));
    }

    static boolean esGobierno(Uri u) {
        // Same suffix rule for government hosts, where either the bare domain or any subdomain of
        // it matches.
        String h = u.getHost();
        return h != null && (h.endsWith(".gob.mx") || h.equals("gob.mx"));
    }

    private boolean enrutar(Uri u) {
        // A null scheme becomes empty, so such a URI always falls through to abrirFuera.
        String sc = u.getScheme() == null ? "" : u.getScheme();
        if ((sc.equals("https") || sc.equals("http")) && esNuestro(u)) return false; // la app lo carga
        abrirFuera(u);
        return true;
    }

    private void abrirFuera(Uri u) {
        // Has three outcomes. Own http(s) pages load in the main WebView, which matters for the
        // popup and bridge callers because enrutar never sends those here. Government http(s)
        // pages open in PortalActivity, and everything else goes to the system.
        String sc = u.getScheme() == null ? "" : u.getScheme();
        if ((sc.equals("https") || sc.equals("http")) && esNuestro(u)) {
            web.loadUrl(u.toString());                      // se carga en la WebView principal
        } else if ((sc.equals("https") || sc.equals("http")) && esGobierno(u)) {
            // The auto flag is true only when the URL text contains ctv-llenar.
            portal(u.toString(), u.toString().contains("ctv-llenar")); // pestaña segura de la app
        } else {
            // Any other scheme or host goes to an ACTION_VIEW intent. When no app can take it, the
            // exception becomes a toast and nothing opens.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }   // WhatsApp, mail, tel…
            catch (Exception e) { Toast.makeText(this, "No hay una app para abrir eso.", Toast.LENGTH_SHORT).show(); }
        }
    }

    /** Abre el portal gubernamental en PortalActivity. auto=true cuando hay datos para llenar. */
    private void portal(String url, boolean auto) {
        // PortalActivity receives the address as the url extra and the flag as the auto extra.
        startActivity(new Intent(this, PortalActivity.class)
                .putExtra(PortalActivity.EXTRA_URL, url).putExtra(PortalActivity.EXTRA_AUTO, auto));
    }

    // ── subidas: selector nativo → <input type=file> ─────────────────────

    private void elegirArchivos(WebChromeClient.FileChooserParams p) {
        String[] mimes = p.getAcceptTypes();
        final boolean multiple = p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        final boolean soloFotos = mimes != null && mimes.length > 0
                && Arrays.stream(mimes).allMatch(m -> m != null && m.startsWith("image"));

        // Option order matters, because the listener branches on index 0 for WhatsApp, 1 for the
        // camera and 2 for files.
        final String[] opciones = {"💬 WhatsApp Business", "📷 Tomar foto", "📁 Archivos y galería"};
        new AlertDialog.Builder(this).setTitle("¿De dónde?").setItems(opciones, (d, i) -> {
            if (i == 0) {
                // The WhatsApp picker returns its choice under the uris extra with RQ_WA_CHOOSER,
                // and that result feeds fileCb.
                startActivityForResult(new Intent(this, WaPickerActivity.class)
                        .putExtra("soloFotos", soloFotos), RQ_WA_CHOOSER);
            } else if (i == 1) {
                tomarFoto();
            } else {
                Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                it.addCategory(Intent.CATEGORY_OPENABLE);
                it.setType("*/*");
                // The type is the wildcard, and EXTRA_MIME_TYPES narrows it to images only, or to
                // images, PDF and XML.
                it.putExtra(Intent.EXTRA_MIME_TYPES, soloFotos
                        ? new String[]{"image/*"}
                        : new String[]{"image/*", "application/pdf", "text/xml", "application/xml"});
                // Multiple selection is offered only when the input asked for MODE_OPEN_MULTIPLE.
                it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                startActivityForResult(it, RQ_FILES);
            }
        }).setOnCancelListener(d -> {
            // Dismissing the dialog without choosing answers null, so the page's input is
            // released.
            if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; }
        }).show();
    }

    private void tomarFoto() {
        ContentValues cv = new ContentValues();
        // The name is made unique with the current millis, and the image is placed in
        // Pictures/CONTRAVE.
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, "CONTRAVE_" + System.currentTimeMillis() + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CONTRAVE");
        camUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, camUri);
        // When no camera app exists, the pending input is answered with null at once.
        try { startActivityForResult(it, RQ_CAM); }
        catch (Exception e) { if (fileCb != null) { fileCb.onReceiveValue(null); fileCb = null; } }
    }

    @Override
    protected void onActivityResult(int rq, int rc, Intent data) {
        super.onActivityResult(rq, rc, data);

        // Selector de fotos de WhatsApp abierto desde el menú o el puente (no desde <input>).
        if (rq == RQ_WA_BRIDGE) {
            // Picker results opened from the menu or the bridge are saved to Store on a worker
            // thread. The page is then told on the UI thread, and fileCb is left untouched.
            if (rc == RESULT_OK && data != null) {
                ArrayList<Uri> tomados = data.getParcelableArrayListExtra(WaPickerActivity.EXTRA_URIS);
                if (tomados != null && !tomados.isEmpty()) new Thread(() -> {
                    Store.agregar(this, tomados);
                    runOnUiThread(this::avisarPagina);
                }).start();
            }
            // Returning here keeps bridge results from ever answering a file input.
            return;
        }

        // The remaining request codes matter only while a file input is waiting.
        if (fileCb == null) return;
        // The result stays null unless the activity returned OK, and the page reads null as no
        // selection.
        Uri[] result = null;
        if (rc == RESULT_OK) {
            if (rq == RQ_WA_CHOOSER && data != null) {
                ArrayList<Uri> u = data.getParcelableArrayListExtra(WaPickerActivity.EXTRA_URIS);
                if (u != null) result = u.toArray(new Uri[0]);
            } else if (rq == RQ_CAM && camUri != null) {
                // The camera returns no data, so the URI reserved in tomarFoto is the result.
                result = new Uri[]{camUri};
            } else if (rq == RQ_FILES && data != null) {
                // A multiple pick arrives as ClipData and a single pick as getData. Three chosen
                // files give a ClipData with three items and so an array of length 3.
                if (data.getClipData() != null) {
                    result = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < result.length; i++) result[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
            }
        } else if (rq == RQ_CAM && camUri != null) {
            // A cancelled capture deletes the empty entry reserved in tomarFoto.
            try { getContentResolver().delete(camUri, null, null); } catch (Exception ignored) {}
        }
        // Answers once and clears all pending state so the next chooser starts fresh.
        fileCb.onReceiveValue(result);
        fileCb = null;
        camUri = null;
    }

    // ── recepción: compartir desde otras apps hacia la página ───────────

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent on the latest intent, which recibir then marks as handled.
        setIntent(intent);
        recibir(intent);
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE with EXTRA_STREAM URIs count. Any other intent, or
     * one with no streams, returns without changes.
     */
    private void recibir(Intent it) {
        if (it == null) return;
        String act = it.getAction();
        final List<Uri> entrada = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(act)) {
            Uri u = it.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) entrada.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(act)) {
            ArrayList<Uri> us = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) entrada.addAll(us);
        }
        if (entrada.isEmpty()) return;
        it.setAction(Intent.ACTION_MAIN);   // que un giro de pantalla no los re-reciba

        // Store.agregar copies the files off the UI thread and returns how many it accepted. Zero
        // gives the rejection toast, while any other count gives a count toast and notifies the
        // page.
        new Thread(() -> {
            int n = Store.agregar(this, entrada);
            runOnUiThread(() -> {
                if (n == 0) {
                    Toast.makeText(this, "Solo se reciben fotos y PDF (hasta 15 MB).", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, n + " archivo(s) recibido(s)", Toast.LENGTH_SHORT).show();
                    avisarPagina();
                }
            });
        }).start();
    }

    /** Avisa a la página que hay compartidos nuevos; la lleva a Recibidos si está a otro lado. */
    private void avisarPagina() {
        // An empty urlActual is parsed as a placeholder host that is not ours. On the start page
        // the page gets the ctvapp-archivos event to refresh, and anywhere else the WebView loads
        // the start page at #movil/recibidos.
        if (esNuestro(Uri.parse(urlActual.isEmpty() ? "https://x" : urlActual)) &&
                urlActual.contains("page=sgv-dr")) {
            web.evaluateJavascript("window.dispatchEvent(new Event('ctvapp-archivos'));", null);
        } else {
            web.loadUrl(INICIO.replace("#movil", "#movil/recibidos"));
        }
    }

    // ── descargas ────────────────────────────────────────────────────────

    private void descargar(String url, String ua, String disp, String mime) {
        // A blob URL can only be read inside the page. The script fetches it, reads it as a data
        // URL and passes the part after the comma to CTVApp.guardar. JSONObject.quote turns each
        // Java value into a JavaScript string literal, and the blob's own type wins over the
        // listener's mime.
        if (url.startsWith("blob:")) {
            // El blob vive en la página: lo leemos en JS y lo entregamos por el puente.
            String js = "(function(){fetch(" + JSONObject.quote(url) + ")"
                    + ".then(function(r){return r.blob();}).then(function(b){"
                    + "var f=new FileReader();f.onload=function(){CTVApp.guardar("
                    + JSONObject.quote(URLUtil.guessFileName(url, disp, mime)) + ","
                    + "b.type||" + JSONObject.quote(mime == null ? "" : mime) + ","
                    + "String(f.result).split(',')[1]);};f.readAsDataURL(b);});})();";
            web.evaluateJavascript(js, null);
        } else if (URLUtil.isNetworkUrl(url)) {
            String nombre = URLUtil.guessFileName(url, disp, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            req.addRequestHeader("User-Agent", ua);
            req.setMimeType(mime);
            req.setTitle(nombre);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CONTRAVE/" + nombre);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "Descargando " + nombre + " en Descargas/CONTRAVE", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from a worker thread by Puente.guardar, so both toasts are posted with runOnUiThread.
     * A null or empty mime becomes application/octet-stream, and any failure while inserting or
     * writing shows the failure toast.
     */
    private void guardarBytes(String nombre, String mime, byte[] bytes) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
            cv.put(MediaStore.Downloads.MIME_TYPE,
                    (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/CONTRAVE");
            Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            try (OutputStream os = getContentResolver().openOutputStream(u)) { os.write(bytes); }
            runOnUiThread(() -> Toast.makeText(this, "Guardado en Descargas/CONTRAVE: " + nombre, Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            runOnUiThread(() -> Toast.makeText(this, "No se pudo guardar el archivo.", Toast.LENGTH_SHORT).show());
        }
    }

    // ── actualizaciones del APK ──────────────────────────────────────────

    private void revisar(String json) {
        // Parses the update JSON the page sends, with missing fields defaulting to 0 or the empty
        // string. For example, code 5 with a url shows the dialog, while code 4 shows only the
        // up-to-date toast and only during a manual check. Malformed JSON is dropped silently.
        try {
            JSONObject o = new JSONObject(json);
            int code = o.optInt("code", 0);
            String version = o.optString("version", "");
            String url = o.optString("url", "");
            String notas = o.optString("notas", "");
            if (code > BuildConfig.VERSION_CODE && !url.isEmpty()) {
                if (avisoMostrado && !buscarForzado) return;    // una sola vez, salvo búsqueda manual
                avisoMostrado = true;
                buscarForzado = false;
                new AlertDialog.Builder(this)
                        .setTitle("Nueva versión " + version)
                        .setMessage((notas.isEmpty() ? "" : notas + "\n\n") + "Tienes la 1.0.3. ¿Actualizar ahora?")
                        .setPositiveButton("Actualizar", (d, w) -> bajarApk(url, version))
                        .setNegativeButton("Después", null)
                        .show();
            } else if (buscarForzado) {
                Toast.makeText(this, "Ya tienes la versión más reciente (1.0.3).", Toast.LENGTH_LONG).show();
                buscarForzado = false;
            }
        } catch (Exception e) {
        }
    }

    private void bajarApk(String url, String version) {
        Uri origen = Uri.parse(url);
        // Only an https URL on the own host is downloaded, and anything else shows the failure
        // toast.
        if (!"https".equals(origen.getScheme()) || !esNuestro(origen)) {
            Toast.makeText(this, "No se pudo descargar la actualización.", Toast.LENGTH_LONG).show();
            return;
        }
        // Without install permission the user is sent to the system settings screen and has to
        // start the check again afterwards.
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this)
                    .setTitle("Permiso para actualizar")
                    .setMessage("Para instalar la actualización, Android pide permitir que CONTRAVE "
                            + "instale apps. Actívalo en la pantalla que se abre, regresa y vuelve a "
                            + "tocar «Buscar actualización».")
                    .setPositiveButton("Abrir ajustes", (d, w) -> startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("Cancelar", null)
                    .show();
            return;
        }
        // The session cookie goes with the request. The APK is written to the app's own external
        // files directory, and the enqueue id is kept in descargaApk for fin.
        DownloadManager.Request req = new DownloadManager.Request(origen);
        req.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        req.setTitle("CONTRAVE " + version);
        req.setMimeType("application/vnd.android.package-archive");
        req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS,
                "contrave-movil-" + version + ".apk");
        descargaApk = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        Toast.makeText(this, "Descargando la actualización…", Toast.LENGTH_SHORT).show();
    }

    /**
     * Reacts only to the pending APK download, so completions of ordinary descargar downloads pass
     * through. A null file URI means the download failed, and the toast points the user at the
     * CONTRAVE session.
     */
    private final BroadcastReceiver fin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent it) {
            long id = it.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id != descargaApk || id < 0) return;
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            Uri archivo = dm.getUriForDownloadedFile(id);
            if (archivo == null) {
                Toast.makeText(ctx, "No se pudo descargar la actualización. Revisa tu sesión en CONTRAVE.", Toast.LENGTH_LONG).show();
                return;
            }
            // The read grant lets the package installer open the downloaded file.
            Intent inst = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(archivo, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try { startActivity(inst); }
            catch (Exception e) { Toast.makeText(ctx, "No se pudo abrir el instalador.", Toast.LENGTH_SHORT).show(); }
        }
    };

    // ── ciclo, menú, atrás ───────────────────────────────────────────────

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so an update that finishes while the
        // activity is paused never triggers the installer.
        IntentFilter f = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 a runtime receiver must declare whether it is exported. It is exported here
        // so the system's download-complete broadcast can reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(fin, f, Context.RECEIVER_EXPORTED);
        else registerReceiver(fin, f);
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws when the receiver is not registered, so the exception is
        // swallowed.
        try { unregisterReceiver(fin); } catch (Exception ignored) {}
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // These item ids are exactly the cases that onOptionsItemSelected handles.
        m.add(0, 1, 0, "Inicio (Móvil)");
        m.add(0, 2, 0, "Fotos de WhatsApp");
        m.add(0, 3, 0, "Recargar");
        m.add(0, 4, 0, "Carpeta de WhatsApp");
        m.add(0, 5, 0, "Buscar actualización");
        m.add(0, 6, 0, "Acerca de");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        switch (it.getItemId()) {
            // Marking the start as done keeps the #movil nudge from running again.
            case 1: inicioHecho = true; web.loadUrl(INICIO); return true;
            case 2:
                startActivityForResult(new Intent(this, WaPickerActivity.class), RQ_WA_BRIDGE);
                return true;
            // Olvida la carpeta de WhatsApp guardada para volver a elegirla.
            case 4:
                // Removes the wa_tree entry from the contrave preferences before opening the
                // picker, so the folder has to be chosen again.
                getSharedPreferences(WaPickerActivity.PREF, MODE_PRIVATE).edit().remove(WaPickerActivity.K_TREE).apply();
                startActivityForResult(new Intent(this, WaPickerActivity.class), RQ_WA_BRIDGE);
                return true;
            case 3: web.reload(); return true;
            case 5:
                // Clears the once-only guard and reloads the start page. The check itself runs
                // only when the page then calls CTVApp.revisarVersion.
                buscarForzado = true;
                avisoMostrado = false;
                web.loadUrl(INICIO);
                return true;
            case 6:
                new AlertDialog.Builder(this)
                        .setTitle("CONTRAVE Móvil 1.0.3")
                        .setMessage("Gestoría Vehicular Ejemplo\nUn sistema desarrollado por Proveedor · proveedor.example")
                        .setPositiveButton("Cerrar", null)
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(it);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the WebView's history first and closes the activity only when there is
        // none left.
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Saves the WebView history that onCreate restores.
        web.saveState(out);
    }

    // ── el puente: lo que la página puede pedirle ────────────────────────

    /** Lo expuesto a la página. Sólo responde a páginas del propio dominio. */
    final class Puente {
        /**
         * Runs on the bridge thread against the volatile urlActual. An empty value is parsed as a
         * placeholder host, so nothing is answered before a first page is known.
         */
        private boolean ok() { return esNuestro(Uri.parse(urlActual.isEmpty() ? "https://x" : urlActual)); }

        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }

        @JavascriptInterface
        public void portal(String url, String ctvLlenar) {
            // Requires an own page, a non-null URL and https. Non-empty fill data goes into
            // Store.llenar and also turns the auto flag on.
            if (!ok() || url == null) return;
            Uri u = Uri.parse(url);
            if (!"https".equals(u.getScheme())) return;
            if (ctvLlenar != null && !ctvLlenar.isEmpty()) Store.llenar = ctvLlenar;
            final boolean auto = ctvLlenar != null && !ctvLlenar.isEmpty();
            // Sólo al portal de gobierno por pestaña segura; el resto por abrirFuera.
            runOnUiThread(() -> {
                if (esGobierno(u)) MainActivity.this.portal(url, auto);
                else abrirFuera(u);
            });
        }

        @JavascriptInterface
        public void abrir(String url) {
            // SHIM calls this for window.open targets outside the domain, and the handoff runs on
            // the UI thread.
            if (!ok() || url == null) return;
            runOnUiThread(() -> abrirFuera(Uri.parse(url)));
        }

        @JavascriptInterface
        public void llenar(String datos) {
            // Stores only text containing the literal key "sgv" in quotes. SHIM already filters
            // copied text the same way after parsing it as JSON.
            if (ok() && datos != null && datos.contains("\"sgv\"")) Store.llenar = datos;
        }

        @JavascriptInterface
        public String compartidos() { return ok() ? Store.json(MainActivity.this) : "[]"; }

        @JavascriptInterface
        public String compartido(int index) { return ok() ? Store.base64(MainActivity.this, index) : ""; }

        @JavascriptInterface
        public void limpiarCompartidos() { if (ok()) Store.limpiar(MainActivity.this); }

        @JavascriptInterface
        public void whatsapp() {
            if (!ok()) return;
            // The picker is started on the UI thread, and its result comes back as RQ_WA_BRIDGE.
            runOnUiThread(() -> startActivityForResult(new Intent(MainActivity.this, WaPickerActivity.class), RQ_WA_BRIDGE));
        }

        @JavascriptInterface
        public void revisarVersion(String json) {
            if (!ok()) return;
            // Hops to the UI thread because revisar shows dialogs and toasts.
            runOnUiThread(() -> revisar(json));
        }

        /** Guarda un archivo descargado (o exportado) que la página ya tiene en base64. */
        @JavascriptInterface
        public void guardar(String nombre, String mime, String base64) {
            if (!ok() || base64 == null) return;
            // A null or empty name becomes archivo. Each of the characters backslash, slash,
            // colon, asterisk, question mark, quote, angle brackets and bar becomes an underscore,
            // so a/b:c.pdf turns into a_b_c.pdf.
            String n = (nombre == null || nombre.isEmpty()) ? "archivo" : nombre.replaceAll("[\\\\/:*?\"<>|]", "_");
            // Decoding and writing happen off the bridge thread.
            new Thread(() -> guardarBytes(n, mime, Base64.decode(base64, Base64.DEFAULT))).start();
        }
    }
}
