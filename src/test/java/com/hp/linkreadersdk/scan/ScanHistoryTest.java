/*
 * Exercises scan history stored through ActiveAndroid. Saving past the limit keeps only the newest
 * entries, and saving data already present reuses its row and moves it to the front. A ScanInfo
 * saved with its entry and SetupInfo reads back with both links intact and disappears when its
 * entry is deleted.
 */
package com.hp.linkreadersdk.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.query.Select;
import com.hp.linkreadersdk.LinkReaderTestSupport;
import com.hp.linkreadersdk.resolver.PayloadSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanHistoryTest {

    @Test
    public void historyKeepsTheNewestHundredEntriesNewestFirst() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        // 105 saves against the limit: the newest, data104, comes first, and index 99 holds data5,
        // so data0 to data4 were trimmed.
        for (int i = 0; i < 105; i++) {
            ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry("https://www.example.com/" + i, PayloadSource.QR_CODE, "data" + i);
            // Spacing the saves apart gives each entry its own place in the most-recent ordering.
            Thread.sleep(2);
        }
        List<ScanEntry> entries = ScanEntryFacade.selectAllOrderedByMostRecent();
        assertEquals(ScanEntryFacade.SCAN_ENTRIES_LIMIT_SIZE, entries.size());
        assertEquals("data104", entries.get(0).getData());
        assertEquals("data5", entries.get(99).getData());

        // scanning known data again reuses its row and moves it to the top
        ScanEntry again = ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry("https://www.example.com/again", PayloadSource.QR_CODE, "data50");
        // Index 54 held data50 (104 minus 54). The row is matched on the data alone, because the
        // URL given here differs from the original one.
        assertEquals(entries.get(54).getId(), again.getId());
        assertEquals("data50", ScanEntryFacade.selectAllOrderedByMostRecent().get(0).getData());
        assertEquals("a rescan drops no other entry", ScanEntryFacade.SCAN_ENTRIES_LIMIT_SIZE, ScanEntryFacade.selectAllOrderedByMostRecent().size());
        assertEquals(PayloadSource.QR_CODE, ScanEntryFacade.load(again.getId()).getSource());
    }

    @Test
    public void scanInfoIsSavedWithItsLinksAndGoesWithItsEntry() throws Exception {
        LinkReaderTestSupport.initializeSdk();
        ScanEntry entry = ScanEntryFacade.saveOfflineDataOrRetrieveExistingEntry("Offline scan", PayloadSource.WATERMARK, "wm-1");
        SetupInfo setupInfo = new SetupInfo();
        setupInfo.setRepositoryVersion(3);
        setupInfo.save();
        ScanInfo scanInfo = new ScanInfo();
        scanInfo.setScanEntry(entry);
        scanInfo.setSetupInfo(setupInfo);
        scanInfo.save();

        // The newest ScanInfo is the one with the highest id.
        ScanInfo saved = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
        assertEquals(entry.getId(), saved.getScanEntry().getId());
        assertEquals("wm-1", saved.getScanEntry().getData());
        assertEquals(3, saved.getSetupInfo().getRepositoryVersion());

        // Deleting the entry also removes the ScanInfo that links to it, which the query by the
        // old id confirms.
        entry.delete();
        assertNull(new Select().from(ScanInfo.class).where("id = ?", scanInfo.getId()).executeSingle());
    }
}
