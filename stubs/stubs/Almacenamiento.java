/*
 * Stand-in for the phone's external storage documents provider, the one behind the WhatsApp
 * Business folder that the user grants through the system folder picker. It serves a real folder
 * on disk as a document tree: a document id is "primary:" and the path below that folder; a
 * children query lists the folder with its names, types (from the extension) and modified times,
 * and a document opens as its file.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class Almacenamiento extends ContentProvider {
    public static final String AUTORIDAD = "com.android.externalstorage.documents";
    /** The phone's shared storage. */
    public static File raiz;

    static File archivo(String docId) { return new File(raiz, docId.substring(docId.indexOf(':') + 1)); }

    @Override public boolean onCreate() { return true; }

    static String tipo(File f) {
        return f.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(f.getName().replace(' ', '_')).toLowerCase());
    }

    /** A children query lists the folder; a document query answers for the document itself. */
    @Override
    public Cursor query(Uri u, String[] cols, String sel, String[] args, String orden) {
        String id = DocumentsContract.getDocumentId(u);
        File f = archivo(id);
        if (!f.exists()) return null;
        boolean hijos = u.getPath().endsWith("/children");
        File[] fs = hijos ? f.listFiles() : new File[]{f};
        MatrixCursor c = new MatrixCursor(cols);
        for (File x : fs) {
            MatrixCursor.RowBuilder r = c.newRow();
            r.add(Document.COLUMN_DOCUMENT_ID, hijos ? id + "/" + x.getName() : id);
            r.add(Document.COLUMN_DISPLAY_NAME, x.getName());
            r.add(Document.COLUMN_MIME_TYPE, tipo(x));
            r.add(Document.COLUMN_LAST_MODIFIED, x.lastModified());
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(archivo(DocumentsContract.getDocumentId(u)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri u) { return tipo(archivo(DocumentsContract.getDocumentId(u))); }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
