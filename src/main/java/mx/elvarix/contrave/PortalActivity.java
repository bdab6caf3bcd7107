/*
 * Hosts a web portal in a WebView with a bottom row of three actions: filling the current page by
 * injecting a downloaded script, listing the pending form data for copying, and printing the page.
 * onCreate builds the layout, configures the WebView and starts cargarScript on a background
 * thread, which sets the volatile script field from the network or from a cached copy. llenar
 * reads that field on the UI thread and does nothing until it is set. The "portal_pc" preference
 * picks desktop or phone view: pc() reads it and aplicarVista applies it. With EXTRA_AUTO, the
 * first finished page load schedules one silent fill.
 */
package mx.elvarix.contrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** El portal SGV dentro de la app, con llenado automático, copia de datos
 *  y guardado de la página como PDF. */
public class PortalActivity extends Activity {

    /** URL del portal que se abre. */
    static final String EXTRA_URL = "url";
    /** Llenar sola al terminar de cargar la página. */
    static final String EXTRA_AUTO = "auto";

    /** Script de llenado que se inyecta en el portal. */
    static final String LLENAR_JS =
            "https://portal.example/modules/contrave/sgv-dr/assets/sgv-llenar.js";
    /** Script de llenado (descargado o leído de la caché). */
    private volatile String script = null;

    private WebView web;
    private ProgressBar barra;
    /**
     * Pending file-chooser callback, held from onShowFileChooser until onActivityResult answers it
     * or a newer request cancels it.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * The device's default user agent plus the app suffix, captured in onCreate before
     * aplicarVista can overwrite the agent.
     */
    private String uaCel;
    /**
     * auto comes from the launching intent; autoHecho makes sure only the first finished page load
     * can trigger the automatic fill.
     */
    private boolean auto, autoHecho;
    /**
     * Main-thread handler used to delay the automatic fill after a page finishes loading.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // UA de escritorio (Windows, sin la palabra "Mobile").
    static final String UA_PC = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";

    /** ¿Se está viendo en modo computadora? (por omisión, sí) */
    private boolean pc() {
        // Defaults to true when the key has never been written, so a fresh install starts in
        // desktop view.
        return getSharedPreferences("contrave", MODE_PRIVATE).getBoolean("portal_pc", true);
    }

    private void aplicarVista() {
        WebSettings s = web.getSettings();
        // Modo PC manda el UA de Windows al servidor; modo celular, el del equipo.
        s.setUserAgentString(pc() ? UA_PC + " CONTRAVEApp/1.0.3" : uaCel);
        s.setUseWideViewPort(true);
        // In phone view the page is laid out at its own width instead of being zoomed out to fit
        // the screen.
        s.setLoadWithOverviewMode(pc());
    }

    private int dp(int v) {
        // Converts density-independent units to pixels, truncating. For example, at a density of
        // 2.625, dp(12) gives 31.5, stored as 31.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private Button boton(String txt, int fondo, int tinta) {
        Button b = new Button(this);
        b.setText(txt);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(tinta);
        // The rounded drawable replaces the platform button background, so the fill colour passed
        // in is the only background shown.
        GradientDrawable g = new GradientDrawable();
        g.setColor(fondo);
        g.setCornerRadius(dp(12));
        b.setBackground(g);
        b.setPadding(dp(8), 0, dp(8), 0);
        return b;
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setTitle("Portal");
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        auto = getIntent().getBooleanExtra(EXTRA_AUTO, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Barra de progreso delgada en la parte superior.
        barra = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        root.addView(barra, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));
        web = new WebView(this);
        // Zero height with weight 1 gives the WebView all vertical space left between the progress
        // bar and the action row.
        root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout acciones = new LinearLayout(this);
        acciones.setOrientation(LinearLayout.HORIZONTAL);
        acciones.setPadding(dp(8), dp(6), dp(8), dp(8));
        acciones.setBackgroundColor(0xFFFFFFFF);
        Button btnLlenar = boton("⚡ Llenar", 0xFF1E2A5E, 0xFFFFFFFF);
        Button btnDatos = boton("📋 Datos", 0xFFEEF2FF, 0xFF1E2A5E);
        Button btnPdf = boton("🖨 PDF", 0xFFEEF2FF, 0xFF1E2A5E);
        // pesos distintos para que "Llenar" sea el principal
        LinearLayout.LayoutParams pL = new LinearLayout.LayoutParams(0, dp(48), 1.4f);
        pL.setMargins(0, 0, dp(6), 0);
        LinearLayout.LayoutParams pD = new LinearLayout.LayoutParams(0, dp(48), 1.0f);
        pD.setMargins(0, 0, dp(6), 0);
        LinearLayout.LayoutParams pP = new LinearLayout.LayoutParams(0, dp(48), 1.0f);
        // With weights 1.4, 1.0 and 1.0 (total 3.4), the fill button gets about 41% of the free
        // width and the other two about 29% each.
        acciones.addView(btnLlenar, pL);
        acciones.addView(btnDatos, pD);
        acciones.addView(btnPdf, pP);
        root.addView(acciones);
        setContentView(root);
        // Only the button passes true, so toasts explain a skipped fill; the automatic fill passes
        // false and stays silent.
        btnLlenar.setOnClickListener(vw -> llenar(true));
        btnDatos.setOnClickListener(vw -> datos());
        btnPdf.setOnClickListener(vw -> imprimir());

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setBuiltInZoomControls(true);        // para ampliar el DOCUMENTO
        ws.setDisplayZoomControls(false);
        ws.setUseWideViewPort(true);            // toma el ancho de pantalla (como escritorio)
        ws.setLoadWithOverviewMode(true);       // y encoge todo para que quepa visible
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setSupportZoom(true);
        // Must run before aplicarVista. Otherwise, in desktop mode, uaCel would capture the
        // Windows agent instead of the device's.
        uaCel = ws.getUserAgentString() + " CONTRAVEApp/1.0.3";
        aplicarVista();
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(true);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, so sessions set by embedded content
        // are kept too.
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // A URL with no scheme becomes "", so it is also handed to an external app rather
                // than loaded.
                String esc = u.getScheme() == null ? "" : u.getScheme();
                if (!esc.equals("http") && !esc.equals("https")) {
                    // A failure to find a handling app is swallowed, but the link is still
                    // consumed, so the WebView never loads non-web schemes.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignore) {}
                    return true; // mailto:, tel:, etc. → apps del equipo
                }
                return false; // se queda en el portal (incluye subpáginas)
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                setTitle(v.getTitle() != null && !v.getTitle().isEmpty() ? v.getTitle() : "Portal");
                CookieManager.getInstance().flush(); // que la sesión sobreviva al cerrar
                // After every page load in desktop mode, the viewport meta tag is created or
                // rewritten to a width of 1100 at scale 0.35. The page therefore renders wide and
                // zoomed out.
                if (pc()) // fuerza un viewport ancho de escritorio:
                    v.evaluateJavascript("(function(){var m=document.querySelector('meta[name=viewport]');"
                            + "if(!m){m=document.createElement('meta');m.name='viewport';"
                            + "(document.head||document.documentElement).appendChild(m);}"
                            + "m.content='width=1100, initial-scale=0.35, minimum-scale=0.2, maximum-scale=5, user-scalable=yes';})();", null);
                // An empty Store.llenar means there is nothing to fill, so no fill is scheduled.
                if (auto && !autoHecho && !Store.llenar.isEmpty()) {
                    // The flag is set before posting, so another page finishing during the 1.5 s
                    // wait does not schedule a second fill.
                    autoHecho = true;
                    // pequeño margen antes de llenar
                    ui.postDelayed(() -> llenar(false), 1500);
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                barra.setProgress(p);
                // The bar disappears once loading reaches 100 and reappears on the next load.
                barra.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Each callback the WebView hands over must be answered once; passing null to the
                // earlier one cancels it.
                if (fileCb != null) fileCb.onReceiveValue(null); // por si llegó otro, cancela el anterior
                fileCb = cb;
                try {
                    // Request code 7 is the value onActivityResult matches to route the picked
                    // files back.
                    startActivityForResult(params.createIntent(), 7);
                    return true;
                } catch (Exception e) { fileCb = null; return false; }
            }
        });
        web.setDownloadListener((url, ua, cd, mime, len) -> descargar(url, ua, cd, mime));

        cargarScript();

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Removes every occurrence of the "#ctv-llenar" marker from the URL before loading it.
        if (url != null) web.loadUrl(url.replace("#ctv-llenar", ""));
    }

    private void cargarScript() {
        // Intenta traer la versión actualizada (y la guarda en caché);
        // si falla, cae a la copia guardada la vez anterior.
        new Thread(() -> {
            // The cached copy lives in the app's cache directory and is rewritten only after a
            // download that passes the check below.
            File cache = new File(getCacheDir(), "sgv-llenar.js");
            try {
                HttpURLConnection c = (HttpURLConnection)
                        new URL(LLENAR_JS + "?v=" + System.currentTimeMillis() / DateUtils.HOUR_IN_MILLIS).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(20000);
                // Any status other than 200 leaves script null, so the cached copy below is used.
                if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = c.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[32768];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        String s = out.toString("UTF-8");
                        // A body without the marker text is neither used nor cached, so an error
                        // page cannot replace a good saved copy.
                        if (s.contains("CONTRAVE")) { // sano
                            script = s;
                            try (FileOutputStream fo = new FileOutputStream(cache)) {
                                fo.write(out.toByteArray());
                            }
                        }
                    }
                }
            } catch (Exception ignored) { }
            // Script is still null here when the download failed, returned non-200 or was
            // rejected.
            if (script == null && cache.exists()) { // sin descarga → la copia guardada
                try (InputStream in = new FileInputStream(cache);
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[32768];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // The cached bytes are not re-checked, because only bodies that passed the
                    // marker check were written.
                    script = out.toString("UTF-8");
                } catch (Exception ignored) { }
            }
        }).start();
    }

    /** Inyecta el trámite y corre el llenado sobre la página actual. */
    private void llenar(boolean avisar) {
        // The guards run in order: no data, script not loaded yet, page outside the allowed sites.
        // Each one returns before anything is injected.
        if (Store.llenar.isEmpty()) {
            if (avisar) Toast.makeText(this, "No hay datos del trámite: ábrelo en CONTRAVE y toca «Portal».", Toast.LENGTH_LONG).show();
            return;
        }
        if (script == null) {
            if (avisar) Toast.makeText(this, "Cargando el llenado… intenta en un momento.", Toast.LENGTH_SHORT).show();
            // Starts another background load; the user has to tap again once it completes.
            cargarScript(); // reintenta por si quedó a medias
            return;
        }
        String u = web.getUrl(); // los datos solo van a páginas del gobierno
        // The form data is injected only when MainActivity.esGobierno accepts the current page
        // URL.
        if (u == null || !MainActivity.esGobierno(Uri.parse(u))) {
            if (avisar) Toast.makeText(this, "Esta página no es del portal.", Toast.LENGTH_SHORT).show();
            return;
        }
        // JSONObject.quote turns the data into an escaped JS string literal, so quotes or line
        // breaks in it cannot break the statement. The script runs in the same evaluation right
        // after the global is set.
        String inyeccion = "try{window.__CTV_LLENAR=" + JSONObject.quote(Store.llenar) + ";}catch(e){};\n";
        web.evaluateJavascript(inyeccion + script, null);
    }

    /** Los datos del trámite como lista; al tocar uno se copia al portapapeles. */
    private void datos() {
        if (Store.llenar.isEmpty()) { Toast.makeText(this, "No hay datos del trámite.", Toast.LENGTH_SHORT).show(); return; }
        try {
            JSONObject cfg = new JSONObject(Store.llenar);
            JSONObject d = cfg.optJSONObject("datos");
            if (d == null) d = new JSONObject();
            List<String> lab = new ArrayList<>();
            List<String> val = new ArrayList<>();
            for (Iterator<String> it = d.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = d.opt(k);
                // Nested objects and nulls are skipped. Arrays, numbers and booleans are shown
                // through String.valueOf, and empty strings are dropped.
                if (v instanceof JSONObject || v == null || v == JSONObject.NULL) continue;
                String sv = String.valueOf(v);
                if (sv.isEmpty()) continue;
                // Underscores become spaces only in the label, so "fecha_nacimiento" shows as
                // "fecha nacimiento" while the copied value is unchanged.
                lab.add(k.replace('_', ' '));
                val.add(sv);
            }
            // lab and val stay parallel, so the index the dialog reports picks the matching raw
            // value to copy.
            String[] items = new String[lab.size()];
            for (int i = 0; i < lab.size(); i++) items[i] = lab.get(i) + ": " + val.get(i);
            new AlertDialog.Builder(this)
                    .setTitle(cfg.optString("folio", "Datos del trámite") + " · toca uno para copiarlo")
                    .setItems(items, (dlg, idx) -> copiar(val.get(idx)))
                    .setNegativeButton("Cerrar", null)
                    .show();
        } catch (Exception e) {
            // When Store.llenar is not a JSON object, the whole raw string is copied instead of
            // showing a list.
            copiar(Store.llenar); // sin estructura: copia todo
        }
    }

    private void copiar(String texto) {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("CONTRAVE", texto));
        // The confirmation shows at most 40 characters. A 55-character value shows its first 40
        // followed by an ellipsis.
        Toast.makeText(this, "Copiado: " + (texto.length() > 40 ? texto.substring(0, 40) + "…" : texto), Toast.LENGTH_SHORT).show();
    }

    /** Abre el "Imprimir" de Android con la página actual (ahí se puede
     *  elegir "Guardar como PDF"). */
    private void imprimir() {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        String nombre = "CONTRAVE " + (web.getTitle() != null ? web.getTitle() : "portal");
        // The print job and document share one name, and letter paper is preset; the user can
        // change it in the system dialog.
        pm.print(nombre, web.createPrintDocumentAdapter(nombre),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build());
    }

    /** Descarga real de archivos (PDFs, etc.) con las cookies del portal y
     *  avisando de dónde quedó: Descargas/CONTRAVE. */
    private void descargar(String url, String ua, String cd, String mime) {
        // Only http and https URLs pass; anything else gets a toast and no download.
        if (!URLUtil.isNetworkUrl(url)) {
            Toast.makeText(this, "Ese archivo no se puede descargar desde aquí.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name is guessed from the URL, the Content-Disposition header and the MIME type.
        String nombre = URLUtil.guessFileName(url, cd, mime);
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        // The WebView's cookies and user agent are copied onto the request, so the download
        // manager fetches the file with the same session as the page.
        r.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        r.addRequestHeader("User-Agent", ua);
        r.setMimeType(mime);
        r.setTitle(nombre);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Files land in the public Downloads folder under a CONTRAVE subfolder.
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CONTRAVE/" + nombre);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
        Toast.makeText(this, "Descargando " + nombre + " en Descargas/CONTRAVE", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled only for request code 7 with a callback pending. A cancelled picker
        // yields null, which the WebView treats as no selection.
        if (requestCode == 7 && fileCb != null) {
            fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileCb = null;
        }
    }

    // ---- menú y navegación ----

    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Item ids are 3 for the view toggle, 1 for reload and 2 for opening externally; the check
        // mark starts from the stored preference.
        m.add(0, 3, 0, "Vista de computadora (todo el ancho)").setCheckable(true).setChecked(pc());
        m.add(0, 1, 0, "Recargar");
        m.add(0, 2, 0, "Abrir en el navegador");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        if (it.getItemId() == android.R.id.home) { finish(); return true; }
        if (it.getItemId() == 1) { web.reload(); return true; }
        if (it.getItemId() == 3) {
            // The flipped value is saved first, so that pc() inside aplicarVista and
            // onPageFinished reads the new mode.
            boolean nueva = !pc();
            getSharedPreferences("contrave", MODE_PRIVATE).edit().putBoolean("portal_pc", nueva).apply();
            it.setChecked(nueva);
            aplicarVista();
            // A reload is needed because the user agent is sent with each request, so the server
            // only sees the change on the next load.
            web.reload();
            Toast.makeText(this, nueva ? "Vista de computadora: junta los dedos para acercar." : "Vista de celular.", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (it.getItemId() == 2) {
            // Any failure to open the current URL externally is swallowed.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.getUrl()))); } catch (Exception ignore) {}
            return true;
        }
        return super.onOptionsItemSelected(it);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView's history first, and only leaves the screen when there is none.
        if (web.canGoBack()) web.goBack();   // navega atrás dentro del portal
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() { web.destroy(); super.onDestroy(); }
}
