/*
 * Provides the two helpers the other tests use, plus one test of the start screen. lanzar finds
 * the launcher activity through the package manager, from the manifest, and builds it with
 * Robolectric's full setup; web takes the content view's first child as the WebView. arranca
 * prints what the screen shows, then checks the title, start address, action bar, six menu items,
 * CTVApp interface and user-agent suffix. It ends with the scripts run when pages finish loading.
 */
package mx.elvarix.contrave;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: resolves the launcher activity of the package from its manifest, starts it the way
 * Android would (create, start, resume, visible) and prints what the screen holds. Also job 1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The launcher activity, started from the launcher intent. */
    static Activity lanzar() throws Exception {
        // setPackage limits resolution to this package's own launcher entry.
        Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("mx.elvarix.contrave");
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(it, 0);
        assertNotNull("no launcher activity in the manifest", ri);
        // The class comes from the resolved name, so the tests follow whatever the manifest
        // declares.
        Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        // The launch intent is made explicit, as the launcher does, and setup takes the activity
        // through create, start, resume and visible.
        return Robolectric.buildActivity(c, it.setClassName(ri.activityInfo.packageName, ri.activityInfo.name))
                .setup().get();
    }

    static WebView web(Activity a) {
        // Expects the WebView as the content view's first child. PortalActivity nests it, so its
        // tests find it through their own raiz.
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void arranca() throws Exception {
        Activity a = lanzar();
        WebView web = web(a);
        ShadowWebView sw = shadowOf(web);
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        StringBuilder menu = new StringBuilder();
        for (int i = 0; i < m.size(); i++) menu.append(i == 0 ? "" : ", ").append(m.getItem(i).getTitle());
        System.out.println("Actividad: " + a.getClass().getName());
        System.out.println("Título: " + a.getTitle());
        System.out.println("Dirección: " + sw.getLastLoadedUrl());
        System.out.println("Barra de acciones: " + (a.getActionBar() != null && a.getActionBar().isShowing()));
        System.out.println("Menú: " + menu);

        assertEquals("CONTRAVE", a.getTitle().toString());
        assertEquals(MainActivity.INICIO, sw.getLastLoadedUrl());
        assertTrue(a.getActionBar().isShowing());
        assertEquals(6, m.size());
        assertNotNull(sw.getJavascriptInterface("CTVApp"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" CONTRAVEApp/1.0.3"));
        // The first finished start page without a fragment gets the shim, then the #movil nudge;
        // later own pages get the shim alone.
        String sinHash = MainActivity.INICIO.replace("#movil", "");
        // Only the first finished start page without a fragment gets the hash nudge. From then on
        // every own page gets the shim alone, the hashless page included.
        sw.getWebViewClient().onPageFinished(web, sinHash);
        assertEquals("if(!location.hash)location.hash='movil';", sw.getLastEvaluatedJavascript());
        sw.getWebViewClient().onPageFinished(web, MainActivity.INICIO);
        assertEquals(MainActivity.SHIM, sw.getLastEvaluatedJavascript());
        sw.getWebViewClient().onPageFinished(web, sinHash);
        assertEquals(MainActivity.SHIM, sw.getLastEvaluatedJavascript());
    }
}
