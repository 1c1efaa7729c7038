/*
 * Robolectric tests of how AppParams picks each setting: an intent extra first, then a value
 * stored by an earlier launch with UpdateDefaults "false", then the built-in default. Robolectric
 * starts each test with fresh app state, so the second test sees the built-in defaults.
 */
package it.melvaria.tachograph.carddownloader;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.logged;
import static it.melvaria.tachograph.carddownloader.CardDownloaderActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppParamsTest {

    private static AppParams params(Intent intent) {
        // The activity is only constructed, not created, so AppParams reads the intent without the
        // screen running.
        return new AppParams(Robolectric.buildActivity(CardDownloaderActivity.class, intent).get());
    }

    @Test
    public void updateDefaultsStoresTheValuesForLaterLaunches() {
        CardDownloaderActivity closing = open(new Intent().putExtra("UpdateDefaults", "false")
                .putExtra("DownloadFolder", "Stored").putExtra("AutoStart", "true").putExtra("RemoteID", "truck-9")
                .putExtra("CompanyID", "5").putExtra("Key", "key5"));
        assertTrue(logged(closing, "INFO Defaults updated."));
        assertTrue(closing.isFinishing());
        // UpdateDefaults "true" opens the screen normally and, as the later reads show, leaves the
        // stored values as they were.
        assertFalse(open(new Intent().putExtra("UpdateDefaults", "true")).isFinishing());

        AppParams later = params(new Intent());
        assertEquals("Stored", later.getDownloadFolder());
        assertTrue(later.isAutoStart());
        assertEquals("truck-9", later.getRemoteId());
        assertEquals(Integer.valueOf(5), later.getCompanyId());
        assertEquals("key5", later.getKey());
        assertFalse(later.isUpdateDefaults());
    }

    @Test
    public void extrasWinOverStoredValuesOverDefaults() {
        AppParams defaults = params(new Intent());
        assertEquals("Driver Cards", defaults.getDownloadFolder());
        assertFalse(defaults.isAutoStart());
        assertEquals("", defaults.getRemoteId());
        assertEquals(Integer.valueOf(0), defaults.getCompanyId());
        assertEquals("", defaults.getKey());

        // Building AppParams alone stores these values, since no screen is opened here.
        params(new Intent().putExtra("UpdateDefaults", "false").putExtra("DownloadFolder", "Stored").putExtra("RemoteID", "truck-9"));
        AppParams mixed = params(new Intent().putExtra("DownloadFolder", "Given").putExtra("CompanyID", "8"));
        assertEquals("Given", mixed.getDownloadFolder());
        // RemoteID was not given, so the stored value fills it, while the given DownloadFolder and
        // CompanyID win over both the stored value and the default.
        assertEquals("truck-9", mixed.getRemoteId());
        assertEquals(Integer.valueOf(8), mixed.getCompanyId());
    }
}
