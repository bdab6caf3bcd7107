/*
 * Stand-in for the WebView engine's reading of a file chooser's result
 * (WebChromeClient.FileChooserParams.parseResult), which the real engine provides and Robolectric
 * lacks: an OK result gives the picked URIs (several from ClipData, else the data URI), anything
 * else gives null.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class SelectorDelMotorWeb {
    @Implementation
    protected static Uri[] parseResult(int resultado, Intent datos) {
        if (resultado != Activity.RESULT_OK || datos == null) return null;
        if (datos.getClipData() != null) {
            Uri[] us = new Uri[datos.getClipData().getItemCount()];
            for (int i = 0; i < us.length; i++) us[i] = datos.getClipData().getItemAt(i).getUri();
            return us;
        }
        return datos.getData() == null ? null : new Uri[]{datos.getData()};
    }
}
