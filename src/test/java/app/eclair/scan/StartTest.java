/*
 * Checks that building MainActivity loads the asset page and registers the "Eclair" bridge.
 */
package app.eclair.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void opensThePageWithTheBridge() {
        Page page = new Page();
        assertEquals("file:///android_asset/index.html", page.shadow.getLastLoadedUrl());
        assertNotNull(page.bridge);
        page.close();
    }
}
