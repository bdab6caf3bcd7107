/*
 * Lets the user pick photos and PDF files from a folder tree they granted through the Storage
 * Access Framework, and returns the chosen document URIs to the caller. onCreate builds the
 * screen, then either loads the remembered folder or asks for one through a dialog and the system
 * folder picker, whose result is persisted in onActivityResult. cargar walks the tree on a worker
 * thread and posts the newest-first list back to the main thread, where filtrar derives the
 * visible subset. Taps toggle URIs in a selection set that is kept across filter changes and
 * rescans. terminar hands the selected URIs back.
 */
package mx.elvarix.contrave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Selector de adjuntos que lee directamente la carpeta de WhatsApp Business del
 * teléfono (…/WhatsApp Business/Media). Acceso con permiso de carpeta (no "todos los
 * archivos"): muestra fotos y PDF, lo más reciente primero. La carpeta se elige una vez.
 */
public class WaPickerActivity extends Activity {

    /**
     * Result extra key under which terminar stores the ArrayList of selected URIs.
     */
    static final String EXTRA_URIS = "uris";
    /**
     * Request code for the folder picker; onActivityResult ignores any other code.
     */
    static final int RQ_TREE = 41;

    static final String PREF = "contrave";
    /**
     * Preference key holding the granted tree URI as a string; written after a successful pick and
     * read by arbol.
     */
    static final String K_TREE = "wa_tree";
    /**
     * Document ID passed only as the picker's starting location, so the user can still grant a
     * different folder.
     */
    static final String W4B = "primary:Android/media/com.whatsapp.w4b/WhatsApp Business/Media";

    /**
     * fecha is the provider's last-modified time in milliseconds, used for sorting and the date
     * label; mime may be null; pdf is decided by MIME type or file extension.
     */
    static final class Item { Uri uri; String name; String mime; long fecha; boolean pdf; }

    /**
     * Read from the "soloFotos" extra before construir, where it hides the filter chips; cargar
     * also uses it to drop non-images.
     */
    private boolean soloFotos;
    private final List<Item> todos = new ArrayList<>();   // todos los archivos encontrados
    private final List<Item> vista = new ArrayList<>();
    /**
     * Selection is keyed by URI, so it survives filter changes and rescans; items that vanish are
     * simply not returned by terminar.
     */
    private final Set<Uri> sel = new HashSet<>();
    private String filtro = "todo";   // todo | img | pdf

    private GridView grid;
    private TextView estado;
    private Button usar;
    private Adaptador ad;

    /**
     * Three worker threads shared by the folder scan and thumbnail loads; stopped in onDestroy.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The limit counts bitmap bytes, not entries: a 320×320 ARGB_8888 bitmap weighs 409,600 bytes,
     * so about 61 of that size fit in 24 MiB.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(24 * 1024 * 1024) {
                @Override protected int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
            };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTitle("WhatsApp Business");
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        soloFotos = getIntent().getBooleanExtra("soloFotos", false);
        // Must run before cargar or pedirCarpeta, because both touch estado and cuenta needs usar
        // to exist.
        construir();

        // A stored folder is reused only if its read grant is still held; otherwise the user is
        // asked again.
        Uri tree = arbol(this);
        if (tree == null) pedirCarpeta();
        else cargar(tree);
    }

    /**
     * Static so other components can check for a usable folder too. Returns null when nothing is
     * stored or when no persisted read grant matches the stored URI exactly, such as after the
     * grant was revoked.
     */
    static Uri arbol(Context a) {
        SharedPreferences sp = a.getSharedPreferences(PREF, MODE_PRIVATE);
        String s = sp.getString(K_TREE, null);
        if (s == null) return null;
        Uri u = Uri.parse(s);
        for (UriPermission p : a.getContentResolver().getPersistedUriPermissions()) {
            if (p.getUri().equals(u) && p.isReadPermission()) return u;
        }
        return null;
    }

    /**
     * Cancelling either the dialog or its buttons finishes the activity, including when it was
     * opened from the "Cambiar carpeta" menu with a folder already loaded.
     */
    private void pedirCarpeta() {
        new AlertDialog.Builder(this)
                .setTitle("Permiso para la carpeta de WhatsApp")
                .setMessage("Android va a abrir la carpeta «Media» de WhatsApp Business. "
                        + "Toca «Usar esta carpeta» y luego «Permitir». Solo se pide una vez.")
                .setPositiveButton("Continuar", (d, w) -> {
                    // The persistable flag lets onActivityResult keep read access across restarts.
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    i.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri(
                                    "com.android.externalstorage.documents", W4B));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // Without an app that handles the tree picker there is nothing to choose from,
                    // so the activity closes.
                    try { startActivityForResult(i, RQ_TREE); }
                    catch (Exception e) {
                        Toast.makeText(this, "No se pudo abrir el selector de carpetas.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .setNegativeButton("Cancelar", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }

    @Override
    protected void onActivityResult(int rq, int res, Intent d) {
        super.onActivityResult(rq, res, d);
        if (rq != RQ_TREE) return;
        // A failed persist is ignored: this session still loads through the temporary grant, but
        // arbol will return null next time and the user is asked again.
        if (res == RESULT_OK && d != null && d.getData() != null) {
            Uri tree = d.getData();
            try {
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {}
            getSharedPreferences(PREF, MODE_PRIVATE).edit().putString(K_TREE, tree.toString()).apply();
            cargar(tree);
        } else if (arbol(this) == null) {
            finish();
        }
    }

    /**
     * Converts dp to pixels with truncation, e.g. dp(12) at density 2.0 gives 24 px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Changing the filter only rebuilds vista; the selection is untouched.
     */
    private Button chip(String texto, final String f) {
        Button b = new Button(this);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextSize(14);
        b.setOnClickListener(v -> { filtro = f; filtrar(); });
        return b;
    }

    private void construir() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFFFFFFF);

        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setPadding(dp(8), dp(4), dp(8), 0);
        // In photo-only mode the row stays empty, since every item is already an image.
        if (!soloFotos) {
            fila.addView(chip("Todo", "todo"));
            fila.addView(chip("Fotos", "img"));
            fila.addView(chip("PDF", "pdf"));
        }

        estado = new TextView(this);
        estado.setPadding(dp(12), dp(6), dp(12), dp(6));
        estado.setTextColor(0xFF475569);
        raiz.addView(fila);
        raiz.addView(estado);

        grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setHorizontalSpacing(dp(4));
        grid.setVerticalSpacing(dp(4));
        grid.setPadding(dp(4), 0, dp(4), dp(4));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        ad = new Adaptador();
        grid.setAdapter(ad);
        // remove returns false when the URI was not selected, so the same line both deselects and
        // selects.
        grid.setOnItemClickListener((p, v, i, id) -> {
            Item it = vista.get(i);
            if (!sel.remove(it.uri)) sel.add(it.uri);
            ad.notifyDataSetChanged();
            cuenta();
        });
        // Zero height with weight 1 makes the grid take all space between the header and the
        // button.
        raiz.addView(grid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        usar = new Button(this);
        usar.setAllCaps(false);
        usar.setTextSize(17);
        usar.setTextColor(0xFFFFFFFF);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF1E2A5E);
        g.setCornerRadius(dp(12));
        usar.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(54));
        lp.setMargins(dp(12), dp(6), dp(12), dp(12));
        usar.setOnClickListener(v -> terminar());
        raiz.addView(usar, lp);

        setContentView(raiz);
        // Initial call leaves the button disabled and showing the hint text until something is
        // selected.
        cuenta();
    }

    /**
     * Keeps the button disabled and dimmed while nothing is selected, otherwise shows the count.
     */
    private void cuenta() {
        usar.setEnabled(!sel.isEmpty());
        usar.setAlpha(sel.isEmpty() ? 0.5f : 1f);
        usar.setText(sel.isEmpty() ? "Toca las fotos o PDF que quieres usar"
                : "Usar " + sel.size() + " archivo(s)");
    }

    /** Aplica el filtro de fichas sobre la lista completa (todo / fotos / pdf). */
    private void filtrar() {
        vista.clear();
        for (Item it : todos) {
            if ("todo".equals(filtro)) { vista.add(it); continue; }
            boolean esPdf = "pdf".equals(filtro);
            if (esPdf == it.pdf) vista.add(it);
        }
        ad.notifyDataSetChanged();
        estado.setText(vista.isEmpty() ? "No hay archivos aquí."
                : vista.size() + " archivo(s), lo más reciente primero");
    }

    // ================= Lectura recursiva de la carpeta WhatsApp =================
    private void cargar(final Uri tree) {
        // Shows a progress message on the main thread, then the whole tree walk runs on a pool
        // thread.
        estado.setText("Buscando fotos y documentos…");
        pool.execute(() -> {
            List<Item> out = new ArrayList<>();
            ContentResolver cr = getContentResolver();
            // Entries are added at the tail and polled from the head, so folders are visited
            // breadth-first; each entry carries a document ID and its depth.
            ArrayDeque<Object[]> cola = new ArrayDeque<>(); // {docId(String), nivel(int)}
            // The granted root is depth 0.
            cola.add(new Object[]{DocumentsContract.getTreeDocumentId(tree), 0});
            String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED};
            while (!cola.isEmpty()) {
                Object[] cur = cola.poll();
                String docId = (String) cur[0];
                int nivel = (int) cur[1];
                Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
                try (Cursor c = cr.query(kids, cols, null, null, null)) {
                    // A null cursor means the folder can't be listed, so it is skipped without
                    // aborting the walk.
                    if (c == null) continue;
                    while (c.moveToNext()) {
                        String cid = c.getString(0);
                        String name = c.getString(1);
                        String mime = c.getString(2);
                        long fecha = c.getLong(3);
                        // Nameless entries are skipped because both filtering and the PDF check
                        // depend on the name.
                        if (name == null) continue;
                        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                            String nm = name.toLowerCase(Locale.ROOT);
                            // Entrar a subcarpetas hasta 4 niveles; saltar enviados, ocultas y medios que no son fotos ni PDF.
                            if (nivel < 4 && !nm.equals("sent") && !nm.equals("private")
                                    && !nm.startsWith(".") && !nm.contains("video")
                                    && !nm.contains("audio") && !nm.contains("voice")
                                    && !nm.contains("sticker") && !nm.contains("animated")
                                    && !nm.contains("profile") && !nm.contains("backup")
                                    && !nm.contains("database")) {
                                // Only folders up to depth 4 are queued: files in a depth-4 folder
                                // are listed, but its own subfolders are not.
                                cola.add(new Object[]{cid, nivel + 1});
                            }
                            continue;
                        }
                        // A file counts as PDF by MIME type or by a ".pdf" name, so PDFs reported
                        // with a generic type are still found.
                        boolean pdf = "application/pdf".equals(mime)
                                || name.toLowerCase(Locale.ROOT).endsWith(".pdf");
                        // A null MIME type is never an image; WebP is left out.
                        boolean img = mime != null && mime.startsWith("image/")
                                && !mime.equals("image/webp"); // sin stickers
                        if (!pdf && !img) continue;
                        // In photo-only mode PDFs found above are dropped here.
                        if (soloFotos && !img) continue;
                        Item it = new Item();
                        // The URI is built through the tree so it stays readable under the
                        // persisted grant.
                        it.uri = DocumentsContract.buildDocumentUriUsingTree(tree, cid);
                        it.name = name;
                        it.mime = mime;
                        it.fecha = fecha;
                        it.pdf = pdf;
                        out.add(it);
                    }
                } catch (Exception ignored) { }
            }
            // Más reciente primero.
            java.util.Collections.sort(out,
                    (a, b) -> Long.compare(b.fecha, a.fecha));
            // Trimming after the sort keeps the 600 newest files.
            if (out.size() > 600) out = new ArrayList<>(out.subList(0, 600));
            final List<Item> fin = out;
            // List state is only replaced on the main thread, so the adapter never sees a list
            // being filled.
            ui.post(() -> {
                todos.clear();
                todos.addAll(fin);
                filtrar();
                // An empty result usually means a wrong folder was granted, hence the hint about
                // changing folders.
                if (todos.isEmpty())
                    estado.setText("No se encontraron fotos ni PDF. Si elegiste otra carpeta, "
                            + "usa ⋮ › Cambiar carpeta y elige «Media» de WhatsApp Business.");
            });
        });
    }

    private void terminar() {
        ArrayList<Uri> out = new ArrayList<>();
        for (Item it : vista) if (sel.contains(it.uri)) out.add(it.uri);
        for (Item it : todos) if (sel.contains(it.uri) && !out.contains(it.uri)) out.add(it.uri);
        Intent r = new Intent();
        r.putParcelableArrayListExtra(EXTRA_URIS, out);
        // Lets the caller read the returned document URIs.
        r.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, r);
        finish();
    }

    // ================= Menú =================
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        // Item IDs 1 and 2 are matched in onOptionsItemSelected.
        m.add(0, 1, 0, "Cambiar carpeta");
        m.add(0, 2, 0, "Actualizar");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem it) {
        // Up navigation cancels without returning any URIs.
        if (it.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (it.getItemId() == 1) {
            pedirCarpeta();
            return true;
        } else if (it.getItemId() == 2) {
            // Refresh rescans only while the grant is still held; otherwise it does nothing.
            Uri t = arbol(this);
            if (t != null) cargar(t);
            return true;
        }
        return super.onOptionsItemSelected(it);
    }

    // ================= Adaptador de miniaturas =================
    private final class Adaptador extends BaseAdapter {
        /**
         * Formats as day/month hour:minute, e.g. "05/03 14:07".
         */
        private final SimpleDateFormat fmt =
                new SimpleDateFormat("dd/MM HH:mm", new Locale("es", "MX"));
        @Override public int getCount() { return vista.size(); }
        @Override public Object getItem(int i) { return vista.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(final int pos, View cv, ViewGroup parent) {
            FrameLayout celda;
            // A new cell keeps its four child views in its tag, so recycled cells skip the lookup.
            if (cv == null) {
                celda = new FrameLayout(WaPickerActivity.this);
                // Cell height is a third of the grid width minus 16 dp, e.g. (1080 − 48) / 3 = 344
                // px at density 3. Before layout it falls back to 110 dp; only new cells compute
                // it.
                int ancho = parent.getWidth() > 0 ? (parent.getWidth() - dp(16)) / 3 : dp(110);
                celda.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, ancho));

                ImageView img = new ImageView(WaPickerActivity.this);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setBackgroundColor(0xFFF1F5F9);
                celda.addView(img, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                TextView tag = new TextView(WaPickerActivity.this);
                tag.setGravity(Gravity.CENTER);
                tag.setTextColor(0xFF0F172A);
                tag.setTextSize(11);
                tag.setPadding(dp(6), dp(6), dp(6), dp(18));
                celda.addView(tag, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                TextView fecha = new TextView(WaPickerActivity.this);
                fecha.setTextColor(0xFFFFFFFF);
                fecha.setTextSize(10);
                fecha.setBackgroundColor(0x88000000);
                fecha.setPadding(dp(4), dp(1), dp(4), dp(1));
                celda.addView(fecha, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.START));

                TextView check = new TextView(WaPickerActivity.this);
                check.setText("✓");
                check.setTextColor(0xFFFFFFFF);
                check.setTypeface(Typeface.DEFAULT_BOLD);
                check.setGravity(Gravity.CENTER);
                check.setTextSize(18);
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.OVAL);
                gd.setColor(0xFF16A34A);
                gd.setStroke(dp(2), 0xFFFFFFFF);
                check.setBackground(gd);
                FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                        dp(30), dp(30), Gravity.TOP | Gravity.END);
                clp.setMargins(0, dp(4), dp(4), 0);
                celda.addView(check, clp);
                celda.setTag(new View[]{img, tag, fecha, check});
            } else {
                celda = (FrameLayout) cv;
            }

            View[] vs = (View[]) celda.getTag();
            final ImageView img = (ImageView) vs[0];
            TextView tag = (TextView) vs[1];
            TextView fecha = (TextView) vs[2];
            TextView check = (TextView) vs[3];

            // Everything below rebinds a new or recycled cell to the item at this position.
            final Item it = vista.get(pos);
            boolean s = sel.contains(it.uri);
            // Selected cells show the check mark and a translucent green overlay; unselected ones
            // clear both.
            check.setVisibility(s ? View.VISIBLE : View.GONE);
            celda.setForeground(s ? new ColorDrawable(0x3316A34A) : null);
            fecha.setText(fmt.format(new Date(it.fecha)));
            // The URI string is both the cache key and the image view's tag, which the async load
            // checks before drawing.
            final String key = it.uri.toString();
            img.setTag(key);

            // PDFs get no thumbnail, only a tinted background and a label with the file name.
            if (it.pdf) {
                img.setImageBitmap(null);
                img.setBackgroundColor(0xFFFEE2E2);
                tag.setVisibility(View.VISIBLE);
                tag.setText("PDF\n" + it.name);
            } else {
                tag.setVisibility(View.GONE);
                img.setBackgroundColor(0xFFF1F5F9);
                Bitmap cached = cache.get(key);
                // A cache miss sets null, which clears any bitmap left from the cell's previous
                // item.
                img.setImageBitmap(cached);
                if (cached == null) {
                    pool.execute(() -> {
                        try {
                            // The point is a size hint, so the provider decides the real bitmap
                            // size.
                            Bitmap b = DocumentsContract.getDocumentThumbnail(
                                    getContentResolver(), it.uri, new Point(320, 320), null);
                            if (b != null) {
                                cache.put(key, b);
                                // Solo si la celda no se ha reciclado para otro archivo.
                                ui.post(() -> { if (key.equals(img.getTag())) img.setImageBitmap(b); });
                            }
                        } catch (Exception ignored) { }
                    });
                }
            }
            return celda;
        }
    }

    @Override
    protected void onDestroy() {
        // Interrupts the scan and pending thumbnail loads so they stop using this activity after
        // it is gone.
        pool.shutdownNow();
        super.onDestroy();
    }
}
