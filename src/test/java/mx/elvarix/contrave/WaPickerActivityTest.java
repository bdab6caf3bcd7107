/*
 * Drives WaPickerActivity over the Almacenamiento provider, which serves a cache folder as the
 * "primary:Media" tree. abrir opens the picker from MainActivity's menu, accepts the permission
 * dialog, answers the folder picker with that tree and waits for the scan to finish. Tests then
 * read the private fields estado, vista, grid and usar by reflection. They check which files the
 * scan keeps and in what order, the chip filters, toggling a selection, the returned URIs, the
 * 600-file cap, the empty case and cancelling the folder picker.
 */
package mx.elvarix.contrave;

import static mx.elvarix.contrave.Pasos.esperar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.Almacenamiento;

@RunWith(RobolectricTestRunner.class)
public class WaPickerActivityTest {
    WaPickerActivity w;
    /**
     * A fixed start in milliseconds; each archivo call adds one minute, so files made later are
     * newer, and "most recent first" follows creation order.
     */
    long reloj = 1_000_000_000L;

    @Before
    public void telefono() {
        // Set before the provider is registered; files go under raiz/Media, which the document id
        // "primary:Media" maps to.
        Almacenamiento.raiz = new File(RuntimeEnvironment.getApplication().getCacheDir(), "almacenamiento");
        Robolectric.setupContentProvider(Almacenamiento.class, Almacenamiento.AUTORIDAD);
    }

    File archivo(String ruta) throws Exception {
        File f = new File(Almacenamiento.raiz, "Media/" + ruta);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(reloj += 60_000);
        return f;
    }

    /** Opened from MainActivity's menu (or its file input), the folder granted in the system picker. */
    void abrir(boolean soloFotos) throws Exception {
        MainActivity m = (MainActivity) StartTest.lanzar();
        m.onOptionsItemSelected(new RoboMenuItem(2));
        // Reuses the intent MainActivity started for result, adding soloFotos, so the picker
        // receives what MainActivity sent.
        Intent it = shadowOf(m).getNextStartedActivityForResult().intent.putExtra("soloFotos", soloFotos);
        w = Robolectric.buildActivity(WaPickerActivity.class, it).setup().get();
        assertTrue(w.getActionBar().isShowing());
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Permiso para la carpeta de WhatsApp", d.getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs posted work so the folder-picker request exists before it is read.
        shadowOf(w.getMainLooper()).idle();
        Intent arbol = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, arbol.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(Almacenamiento.AUTORIDAD, "primary:Media");
        shadowOf(w).receiveResult(arbol, Activity.RESULT_OK, new Intent().setData(tree));
        // The scan result is only checked once the status leaves "Buscando".
        esperar(() -> !estado().startsWith("Buscando"));
    }

    /**
     * The content view's first child holds the chip row as its own first child; index 1 selects
     * photos and 2 selects PDF.
     */
    void chip(int i) {
        ViewGroup raiz = (ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) raiz.getChildAt(0)).getChildAt(i).performClick();
    }

    String estado() { return ((TextView) ReflectionHelpers.getField(w, "estado")).getText().toString(); }

    List<String> vista() {
        List<String> n = new ArrayList<>();
        for (Object o : (List<?>) ReflectionHelpers.getField(w, "vista")) n.add(ReflectionHelpers.getField(o, "name"));
        return n;
    }

    @Test
    public void escaneaEligeYDevuelve() throws Exception {
        // Every file in Sent, Private, statuses, video, stickers, GIFs, profile photos, backups,
        // databases or audio folders is dropped, as are webp, txt and the file five folders deep.
        // cuarto.jpg, made last of the three kept, comes first.
        for (String r : new String[]{"WhatsApp Business Images/vieja.jpg", "WhatsApp Documents/acta.pdf",
                "WhatsApp Business Images/Sent/enviada.jpg",
                "WhatsApp Business Images/Private/privada.jpg", ".Statuses/estado.jpg",
                "WhatsApp Video/v.jpg", "WhatsApp Stickers/s.jpg", "WhatsApp Animated Gifs/g.jpg",
                "WhatsApp Profile Photos/p.jpg", "Backups/b.jpg", "Databases/d.pdf",
                "WhatsApp Voice Notes/n.jpg", "WhatsApp Audio/a.pdf",
                "WhatsApp Business Images/sticker.webp", "WhatsApp Business Images/nota.txt",
                "1/2/3/4/cuarto.jpg", "1/2/3/4/5/quinto.jpg"}) archivo(r);
        abrir(false);
        assertEquals(List.of("cuarto.jpg", "acta.pdf", "vieja.jpg"), vista());
        assertEquals("3 archivo(s), lo más reciente primero", estado());
        // The granted tree is saved under "wa_tree" in the "contrave" preferences.
        assertTrue(w.getSharedPreferences("contrave", 0).contains("wa_tree"));
        // Chips: PDF, then photos.
        chip(2);
        assertEquals(List.of("acta.pdf"), vista());
        chip(1);
        assertEquals(List.of("cuarto.jpg", "vieja.jpg"), vista());
        // Tap to select, tap again to drop; the button counts.
        GridView g = ReflectionHelpers.getField(w, "grid");
        Button usar = ReflectionHelpers.getField(w, "usar");
        // Under the photo filter, item 0 is cuarto.jpg; item 1 is tapped twice, so it ends
        // unselected and one file remains.
        g.performItemClick(null, 0, 0);
        g.performItemClick(null, 1, 1);
        g.performItemClick(null, 1, 1);
        assertEquals("Usar 1 archivo(s)", usar.getText().toString());
        usar.performClick();
        ArrayList<Uri> uris = shadowOf(w).getResultIntent().getParcelableArrayListExtra("uris");
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).toString().endsWith("cuarto.jpg"));
    }

    @Test
    public void soloFotosTopeYVacio() throws Exception {
        // 601 photos exceed the 600 cap, so the oldest, f0, is dropped; acta.pdf is newest but
        // excluded by soloFotos.
        for (int i = 0; i < 601; i++) archivo("WhatsApp Business Images/f" + i + ".jpg");
        archivo("WhatsApp Documents/acta.pdf");
        abrir(true);
        List<String> v = vista();
        assertEquals(600, v.size());
        assertEquals("f600.jpg", v.get(0));
        assertTrue(!v.contains("f0.jpg") && !v.contains("acta.pdf"));
        // Up cancels.
        w.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(w).getResultCode());
    }

    @Test
    public void nadaEncontradoYCarpetaCancelada() throws Exception {
        // No files are created here, so the scan finds nothing.
        abrir(false);
        assertTrue(estado().startsWith("No se encontraron fotos ni PDF."));
        // "Cambiar carpeta" asks again; cancelling the folder picker keeps the folder granted before.
        w.onOptionsItemSelected(new RoboMenuItem(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(w.getMainLooper()).idle();
        Intent arbol = shadowOf(w).getNextStartedActivityForResult().intent;
        // Cancelled with no data; the activity stays open because a folder was granted earlier.
        shadowOf(w).receiveResult(arbol, Activity.RESULT_CANCELED, null);
        assertTrue(!w.isFinishing());
    }

    @Test
    public void primeraCarpetaCanceladaCierra() throws Exception {
        // Opened directly, without MainActivity and with no folder granted before.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), WaPickerActivity.class);
        w = Robolectric.buildActivity(WaPickerActivity.class, it).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(w.getMainLooper()).idle();
        shadowOf(w).receiveResult(shadowOf(w).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(w.isFinishing());
        // After the first cancel, arbol gives null because no tree was stored.
        assertNull(WaPickerActivity.arbol(w));
    }
}
