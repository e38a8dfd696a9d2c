/*
 * Uses a fresh licensed context per test, destroyed in tearDown, to check three local-data paths.
 * Usage events are queued in the database and later posted in one batch to the stub server's
 * content.usage table. CapDatabaseSizeTask shrinks an oversized database by deleting the aura
 * named older and the expired thumbnails while keeping the rest. BundleService refuses a bundle
 * whose data does not match its signature. Posted events are matched by a random mark in their
 * eventData, so entries left in the shared table by other tests are ignored.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.http.AuthService;
import com.rentatix.aurasmasdk.sync.CapDatabaseSizeTask;
import com.rentatix.aurasmasdk.usage.Usage;
import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;
import com.rentatix.aurasmasdk.util.db.RentatixDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

import stubserver.ReplacementServer;

/** Usage events, the database size cap and offline bundles, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UsageAndLocalDataTest {

    private RentatixContext context;

    @Before
    public void setUp() throws Exception {
        context = BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Rentatix.destroyContext(context);
    }

    @Test
    public void usageEventsAreStoredThenPostedTogether() throws Exception {
        AuthService auth = AuthService.getService(context);
        // A guest is created and logged in so that the posted events carry its user name.
        String guest = Sdk.<String>result(handler -> auth.createGuest(null, handler));
        Sdk.<String>result(handler -> auth.loginGuest(guest, handler));

        String mark = UUID.randomUUID().toString();
        // Event types go in as numbers but arrive on the server as strings, as the checks below
        // expect.
        context.getUsageManager().postUsageEvent(1005, "{\"worldId\":\"" + mark + "\"}", false);
        context.getUsageManager().postUsageEvent(1007, "{\"worldId\":\"" + mark + "\"}", false);
        // Both events sit in the local database straight after posting, before any batch has gone.
        assertEquals(2, context.getDatabase().queryAll(Usage.class).size());

        // the batch goes every 20 seconds
        List<Object> received = ReplacementServer.table("content.usage", ArrayList::new);
        Sdk.until(40000, () -> received(received, mark).size() == 2);
        List<String> types = new ArrayList<>();
        for (Map<?, ?> event : received(received, mark)) {
            types.add((String) event.get("eventType"));
            assertEquals(guest, event.get("userName"));
        }
        assertTrue(types.contains("1005") && types.contains("1007"));
        // Once the batch is posted, the rows are removed from the local database.
        assertEquals(0, context.getDatabase().queryAll(Usage.class).size());
    }

    @Test
    public void sizeCapDeletesTheOldestAuraAndExpiredRowsUntilUnderTheLimit() throws Exception {
        final RentatixDatabase database = context.getDatabase();
        // older expires 1 ms after the epoch; newer has no expiry set.
        Aura older = new Aura("older", "1-a", "trigger", new Link[0], null, 0);
        older.setExpireTime(new Date(1));
        Aura newer = new Aura("newer", "1-b", "trigger", new Link[0], null, 0);
        database.createOrUpdate(Aura.class, older);
        database.createOrUpdate(Aura.class, newer);
        // 60 expired and 60 current thumbnails of 900 kB: past the 100 MB limit. (The SDK's clock
        // is Robolectric's, which starts near 0, so expired rows expire at the epoch.)
        database.callInTransaction(() -> {
            for (int i = 0; i < 120; i++) {
                ThumbnailCacheObject thumbnail = new ThumbnailCacheObject("t" + i, "md5", new byte[900 * 1024]);
                if (i < 60) {
                    thumbnail.setExpireTime(new Date(0));
                }
                database.createOrUpdate(ThumbnailCacheObject.class, thumbnail);
            }
            return null;
        });
        File file = context.getAndroidContext().getDatabasePath(database.getDatabaseName());
        assertTrue(file.length() > 100 * 1024 * 1024);

        // The task runs synchronously on the test thread, so its results can be checked straight
        // after.
        new CapDatabaseSizeTask(context).run();

        // The 60 current thumbnails alone are 54000 KiB, about 52.7 MiB, which fits under the 80
        // MiB bound checked here.
        assertTrue(file.length() <= 80 * 1024 * 1024);
        assertNull(database.queryForId(Aura.class, "older"));
        assertNotNull(database.queryForId(Aura.class, "newer"));
        assertNull(database.queryForId(ThumbnailCacheObject.class, "t0"));
        // Exactly the 60 current thumbnails remain, so none of them was removed to reach the cap.
        assertEquals(60, database.checkClassHasDao(ThumbnailCacheObject.class).countOf());
    }

    @Test
    public void bundleWhoseSignatureFailsIsRefused() throws Exception {
        // The data entry is a tar of data.json with each byte XORed with the signature bytes in
        // turn (data[i] ^= signature[i % 9]); the bundle is a tar holding a signature entry and a
        // data entry.
        byte[] signature = "signature".getBytes("UTF-8");
        byte[] data = tar("data.json", "{}".getBytes("UTF-8"));
        for (int i = 0; i < data.length; i++) {
            data[i] ^= signature[i % signature.length];
        }
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(bundle);
        put(out, "signature", signature);
        put(out, "data", data);
        out.close();

        // Holds the loaded flag and the error; the latch marks that the callback has run.
        final Object[] result = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        BundleService.getService(context).loadBundleFromStream(new ByteArrayInputStream(bundle.toByteArray()),
                (loaded, error) -> {
                    result[0] = loaded;
                    result[1] = error;
                    done.countDown();
                });
        Sdk.until(() -> done.getCount() == 0);

        assertFalse((Boolean) result[0]);
        RentatixException refused = (RentatixException) result[1];
        assertEquals(RentatixErrorType.BUNDLE_FAILED, refused.getErrorType());
        assertTrue(refused.getCause() instanceof IOException);
        assertEquals("Invalid Bundle", refused.getCause().getMessage());
        // A refused bundle leaves no data.json extracted under offlineData.
        assertFalse(new File(context.getRootDir(), "offlineData/data.json").exists());
    }

    /**
     * Reads the shared list while holding its lock, since the server side may append to it at the
     * same time, and keeps only the events whose eventData text contains the mark.
     */
    private static List<Map<?, ?>> received(List<Object> received, String mark) {
        List<Map<?, ?>> events = new ArrayList<>();
        synchronized (received) {
            for (Object event : received) {
                if (String.valueOf(((Map<?, ?>) event).get("eventData")).contains(mark)) {
                    events.add((Map<?, ?>) event);
                }
            }
        }
        return events;
    }

    private static byte[] tar(String name, byte[] content) throws IOException {
        // Builds a tar archive in memory holding one entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(bytes);
        put(out, name, content);
        out.close();
        return bytes.toByteArray();
    }

    private static void put(TarOutputStream out, String name, byte[] content) throws IOException {
        // The entry header is made from a temporary file holding the same bytes so that its size
        // matches the content; the bytes are then written to the stream and the file deleted.
        File file = File.createTempFile("entry", null);
        java.nio.file.Files.write(file.toPath(), content);
        out.putNextEntry(new TarEntry(file, name));
        out.write(content);
        out.flush();
        file.delete();
    }
}
