/*
 * Stand-in for Android's print service, which Robolectric does not run: PrintManager.print hands
 * the document to the system's print dialog (where "Save as PDF" lives). Here each print request
 * is kept as a job with its name, adapter and attributes, so the request can be seen.
 */
package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ServicioDeImpresion {
    public static final class Trabajo {
        public final String nombre; public final PrintDocumentAdapter documento; public final PrintAttributes atributos;
        Trabajo(String n, PrintDocumentAdapter d, PrintAttributes a) { nombre = n; documento = d; atributos = a; }
    }

    public static final List<Trabajo> trabajos = new ArrayList<>();

    @Implementation
    protected PrintJob print(String nombre, PrintDocumentAdapter documento, PrintAttributes atributos) {
        trabajos.add(new Trabajo(nombre, documento, atributos));
        return null;
    }
}
