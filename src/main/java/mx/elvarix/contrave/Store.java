/*
 * Copies shared image and PDF content into a cache subfolder and serves it back as a JSON index or
 * base64 bytes. agregar names each copy with a zero-padded sequence number, "__" and the original
 * name, so lista's name sort gives arrival order. json and base64 address files by their position
 * in that sorted list, so an index stays valid only until the folder changes. nombreReal strips
 * the prefix, and mime infers a type from the extension.
 */
package mx.elvarix.contrave;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buffer de los archivos recibidos.
 *
 * Los bytes se copian al directorio cache, con un prefijo de 4 digitos
 * que conserva el orden de llegada.
 */
final class Store {
    private Store() {}

    static final long MAX_BYTES = 15L * 1024 * 1024; // limite por archivo
    static volatile String llenar = "";
    static File dir(Context ctx) {
        // Every other method reaches the folder through here, so it is created on first use.
        File d = new File(ctx.getCacheDir(), "recibidos");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Archivos en orden (prefijo %04d lo ordena por nombre). */
    static List<File> lista(Context ctx) {
        File[] fs = dir(ctx).listFiles();
        // listFiles returns null when the folder cannot be read, which is treated as an empty
        // list.
        if (fs == null) return new ArrayList<>();
        // Zero padding makes string order match numeric order, e.g. "0002__" sorts before
        // "0010__".
        Arrays.sort(fs, (a, b) -> a.getName().compareTo(b.getName()));
        return new ArrayList<>(Arrays.asList(fs));
    }

    /** Nombre original (sin el prefijo de orden). */
    static String nombreReal(File f) {
        String n = f.getName();
        int i = n.indexOf("__");
        // Requires "__" after at least one character: "0003__foto.jpg" gives "foto.jpg", and a
        // name without "__" is returned unchanged.
        return (i > 0) ? n.substring(i + 2) : n;
    }

    /** MIME por extension; "pdf" siempre es application/pdf. */
    static String mime(String name) {
        // The extension is what follows the last dot, whatever letters the name has, e.g.
        // "mi reporte.PDF" and "acta de María.pdf" give "pdf"; a name with no dot has none.
        int p = name.lastIndexOf('.');
        String ext = p < 0 ? "" : name.substring(p + 1).toLowerCase();
        if ("pdf".equals(ext)) return "application/pdf";
        String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return m != null ? m : "application/octet-stream";
    }

    /** Resuelve el nombre original (conservando la extension). */
    static String nombreDe(ContentResolver cr, Uri uri) {
        String name = null;
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Any query failure falls through to the URI's last path segment, then to "archivo".
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {}
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        if (name == null) name = "archivo";
        // Characters not allowed in file names become "_", e.g. "a/b.jpg" becomes "a_b.jpg".
        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Only names with no dot get an extension from the provider's MIME type, e.g. "scan" with
        // image/png becomes "scan.png".
        if (!name.contains(".")) {
            String ext = null;
            String type = cr.getType(uri);
            if (type != null) ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (ext != null) name = name + "." + ext;
        }
        return name;
    }

    /** Agrega (no vacia): los copia al final y devuelve cuantos se copiaron. */
    static int agregar(Context ctx, List<Uri> uris) {
        ContentResolver cr = ctx.getContentResolver();
        // Numbering continues after the stored files: with 3 present and two accepted, the new
        // ones get 0003 and 0004. n grows only on success, so skipped URIs leave no gap.
        int idx = lista(ctx).size();
        int n = 0;
        for (Uri uri : uris) {
            if (uri == null) continue;
            String name = nombreDe(cr, uri);
            String m = cr.getType(uri); // MIME del proveedor
            // The provider's type wins, and the extension guess is used only when it gives none.
            if (m == null) m = mime(name);
            // Solo imagenes o PDF.
            if (!(m.startsWith("image/") || m.equals("application/pdf"))) continue;
            File out = new File(dir(ctx), String.format("%04d__%s", idx + n, name));
            try (InputStream in = cr.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
                if (in == null) { out.delete(); continue; }
                byte[] buf = new byte[65536]; int r; long total = 0; boolean over = false;
                while ((r = in.read(buf)) > 0) {
                    total += r;
                    // The chunk that crosses the limit is not written, and the partial file is
                    // deleted below.
                    if (total > MAX_BYTES) { over = true; break; }
                    os.write(buf, 0, r);
                }
                if (over) { out.delete(); continue; } // demasiado grande: se descarta
                n++;
            } catch (Exception e) { out.delete(); }
        }
        return n;
    }

    /** Indice json: [{i, name, mime, size}] */
    static String json(Context ctx) {
        JSONArray a = new JSONArray();
        List<File> fs = lista(ctx);
        // i is the position in the sorted list, the same index base64 takes.
        for (int i = 0; i < fs.size(); i++) {
            try {
                String real = nombreReal(fs.get(i));
                a.put(new JSONObject().put("i", i).put("name", real)
                        .put("mime", mime(real)).put("size", fs.get(i).length()));
            } catch (Exception ignored) {}
        }
        return a.toString();
    }

    /** Bytes -> base64 (sin saltos) del i-esimo recibido. "" si falla. */
    static String base64(Context ctx, int i) {
        List<File> fs = lista(ctx);
        if (i < 0 || i >= fs.size()) return "";
        try (FileInputStream in = new FileInputStream(fs.get(i));
             ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536]; int r;
            while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
            // NO_WRAP gives a single line. The whole file is held in memory before encoding.
            return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    static void limpiar(Context ctx) {
        // Only the listed files are deleted, and the folder itself remains.
        for (File f : lista(ctx)) f.delete();
    }
}
