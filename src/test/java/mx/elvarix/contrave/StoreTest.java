/*
 * Tests Store's helpers for display names and MIME types and its import of files shared through
 * the OtraApp provider, which Robolectric registers before each offer. agregar is checked to count
 * only the URIs it keeps. It skips null entries and files over MAX_BYTES, and numbers kept files
 * with a four-digit prefix that carries on across calls.
 */
package mx.elvarix.contrave;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OtraApp;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes a zero-filled file of the given size under the cache folder and returns its content
     * URI; the reported name or type may be null.
     */
    Uri ofrecer(String ruta, String nombre, String tipo, int bytes) throws Exception {
        Robolectric.setupContentProvider(OtraApp.class, OtraApp.AUTORIDAD);
        return OtraApp.ofrecer(app.getCacheDir(), ruta, nombre, tipo, new byte[bytes]);
    }

    @Test
    public void nombresYTipos() throws Exception {
        assertEquals("foto.jpg", Store.nombreReal(new File("0003__foto.jpg")));
        // Only a digit prefix before "__" is stripped, so a name that starts with "__" stays
        // whole.
        assertEquals("__x.jpg", Store.nombreReal(new File("__x.jpg")));
        // The extension matches regardless of case, and spaces or "ñ" in the name don't change the
        // type.
        assertEquals("application/pdf", Store.mime("mi reporte.PDF"));
        assertEquals("image/png", Store.mime("a ñ.png"));
        assertEquals("application/octet-stream", Store.mime("a.zzz"));
        ContentResolver cr = app.getContentResolver();
        // The slash and question mark in the reported name each become "_".
        assertEquals("a_b_.jpg", Store.nombreDe(cr, ofrecer("r/1", "a/b?.jpg", "image/jpeg", 1)));
        // A blank display name falls back to the last path segment, "scan", plus the extension of
        // the reported type.
        assertEquals("scan.png", Store.nombreDe(cr, ofrecer("r/scan", " ", "image/png", 1)));
        // With no name and no type, only the path segment "doc" is left, with no extension.
        assertEquals("doc", Store.nombreDe(cr, ofrecer("r/doc", null, null, 1)));
    }

    @Test
    public void agregaEnOrdenSoloFotosYPdfHasta15MB() throws Exception {
        // No type is reported, so the file is accepted by its ".jpg" name.
        assertEquals(1, Store.agregar(app, Arrays.asList(ofrecer("r/a.jpg", "a.jpg", null, 1))));
        // The first file is one byte over the limit and the second entry is null; only the third,
        // exactly at MAX_BYTES, is kept, so the count is 1.
        assertEquals(1, Store.agregar(app, Arrays.asList(
                ofrecer("r/g.pdf", "g.pdf", "application/pdf", (int) Store.MAX_BYTES + 1), null,
                ofrecer("r/c", "c.pdf", "application/pdf", (int) Store.MAX_BYTES))));
        String[] n = Store.dir(app).list();
        Arrays.sort(n);
        // c.pdf gets 0001 after a.jpg's 0000, so the rejected file took no number; the name comes
        // from the display name, not the path "r/c".
        assertArrayEquals(new String[]{"0000__a.jpg", "0001__c.pdf"}, n);
    }
}
