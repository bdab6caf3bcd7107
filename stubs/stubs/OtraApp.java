/*
 * Stand-in for another app's content provider that shares files with CONTRAVE (what a gallery or a
 * file manager hands over in a share). Each shared entry is a file the other app keeps, with the
 * display name and the type that app reports; either may be missing, as with real providers.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OtraApp extends ContentProvider {
    public static final String AUTORIDAD = "otra.app.archivos";
    private static final Map<String, String[]> entradas = new HashMap<>(); // ruta -> {nombre, tipo}

    /** The other app offers bytes under a path, with the name and type it reports (may be null). */
    public static Uri ofrecer(File carpeta, String ruta, String nombre, String tipo, byte[] datos) throws IOException {
        File f = new File(carpeta, ruta);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(datos); }
        entradas.put(f.getPath(), new String[]{nombre, tipo});
        return Uri.parse("content://" + AUTORIDAD + f.getPath());
    }

    private static String[] entrada(Uri u) { return entradas.get(u.getPath()); }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri u, String[] cols, String sel, String[] args, String orden) {
        String[] e = entrada(u);
        if (e == null || e[0] == null) return null;
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        c.addRow(new Object[]{e[0]});
        return c;
    }

    @Override public String getType(Uri u) { String[] e = entrada(u); return e == null ? null : e[1]; }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
