package lan.home.control;

import android.view.WindowManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

// Jobs 1 to 7: launch, server address, link policy, offline page, home button, shared links, back.
public class PageTest extends AppTest {
    @Test public void launchLoadsPortalWithAppUserAgentAndRestoresState() {
        start(null);
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" HomeControlApp/3.2 android"));
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNotNull(bridge);
        sweb.pushEntryToHistory(PORTAL + "lights");
        ctl.recreate();
        attach();
        assertEquals(PORTAL + "lights", web.getUrl());
    }

    @Test public void storedAppLanAddressIsIgnored() {
        prefs.edit().putString("url", "http://app.lan/").commit();
        start(null);
        assertEquals(PORTAL, sweb.getLastLoadedUrl());
    }
}
