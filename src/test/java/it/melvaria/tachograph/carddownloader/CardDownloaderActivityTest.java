package it.melvaria.tachograph.carddownloader;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardDownloaderActivityTest {

    @Test
    public void screenShowsTitleAndSubtitle() {
        Intent intent = new Intent().putExtra("DownloadFolder", "Cards").putExtra("RemoteID", "truck-7");
        CardDownloaderActivity activity = Robolectric.buildActivity(CardDownloaderActivity.class, intent).setup().get();

        assertEquals("CardDownloader 1.8.0 (Manual)", activity.getTitle().toString());
        assertEquals("Cards\ntruck-7", ((TextView) activity.findViewById(R.id.text_view_subtitle)).getText().toString());
    }
}
