/*
 * Uses a WebView built in code as the whole content view, so it is the first child of the content
 * frame, and loads the launcher's URL into it.
 */
package org.linphone.Vtok;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the offer image whose URL comes in the extra "img". */
public class OfferActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView image = new WebView(this);
        setContentView(image);
        image.loadUrl(getIntent().getStringExtra("img"));
    }
}
