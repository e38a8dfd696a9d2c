/*
 * Checks QueryService's caching in the local database against the replacement server. Each test
 * signs in a new user and creates content in setUp. It then reads objects, changes or deletes the
 * server's documents, and expires rows, to see which answers come from the cache and which from
 * the server. The tests cover fresh rows answering with their server copies gone, an expired aura
 * kept on the same revision and replaced on a new one, and channel thumbnails revalidated by md5.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.rentatix.aurasmasdk.util.ThumbnailCacheObject;
import com.rentatix.aurasmasdk.util.db.RentatixDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** QueryService fetches objects, keeps them in the database and revalidates expired rows by ETag. */
@RunWith(RobolectricTestRunner.class)
public class QueryServiceTest {

    /**
     * One second after the epoch, earlier than any current time, so a row given this expiry counts
     * as expired.
     */
    private static final Date PAST = new Date(1000);

    private RentatixContext context;
    private QueryService query;
    private RentatixDatabase database;
    private Sdk.Content content;

    @Before
    public void setUp() throws Exception {
        context = BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication());
        Sdk.signIn(context);
        content = Sdk.create(context);
        query = QueryService.getService(context);
        database = context.getDatabase();
    }

    @Test
    public void objectsAreFetchedStoredAndAnsweredFromTheCache() throws Exception {
        // The owner id is read from the server's channel document before that document is deleted
        // below.
        String owner = (String) Sdk.serverDocs("channels").get(content.channel).get("ownerId");
        // These first reads fetch from the server and store rows; each name follows Sdk.create's
        // pattern, e.g. "Aura " plus the unique word.
        assertEquals("Aura " + content.word, Sdk.<Aura>result(h -> query.getAura(content.aura, null, h)).getName());
        assertEquals("Channel " + content.word, Sdk.<Channel>result(h -> query.getChannel(content.channel, null, h)).getName());
        assertEquals("Overlay " + content.word, Sdk.<Overlay>result(h -> query.getOverlay(content.overlay, null, h)).getName());
        assertEquals(content.trigger, Sdk.<Trigger>result(h -> query.getTrigger(content.trigger, null, h)).getId());
        assertEquals(owner, Sdk.<Owner>result(h -> query.getOwner(owner, null, h)).getId());
        assertNotNull(database.queryForId(Overlay.class, content.overlay));

        // Gone from the server, the fresh rows still answer.
        Sdk.serverDocs("auras").remove(content.aura);
        Sdk.serverDocs("channels").remove(content.channel);
        Sdk.serverDocs("overlays").remove(content.overlay);
        Sdk.serverDocs("triggers").remove(content.trigger);
        Sdk.serverDocs("users").remove(owner);
        // The server's documents are gone, so each success shows the unexpired stored row
        // answered.
        assertEquals(content.aura, Sdk.<Aura>result(h -> query.getAura(content.aura, null, h)).getId());
        assertEquals(content.channel, Sdk.<Channel>result(h -> query.getChannel(content.channel, null, h)).getId());
        assertEquals(content.overlay, Sdk.<Overlay>result(h -> query.getOverlay(content.overlay, null, h)).getId());
        assertEquals(content.trigger, Sdk.<Trigger>result(h -> query.getTrigger(content.trigger, null, h)).getId());
        assertEquals(owner, Sdk.<Owner>result(h -> query.getOwner(owner, null, h)).getId());
    }

    @Test
    public void anExpiredRowIsRevalidatedByItsRevision() throws Exception {
        // The first read stores the row; the rename is then made only in the document the server
        // serves.
        Sdk.<Aura>result(h -> query.getAura(content.aura, null, h));
        Map<String, Object> onServer = Sdk.serverDocs("auras").get(content.aura);
        onServer.put("name", "Renamed");

        // Same revision: the server answers 304 and the row stays, fresh again.
        expireAura();
        // The stored name survives, and the row's expiry is pushed into the future.
        Aura kept = Sdk.result(h -> query.getAura(content.aura, null, h));
        assertEquals("Aura " + content.word, kept.getName());
        assertTrue(database.queryForId(Aura.class, content.aura).getExpireTime().after(new Date()));

        // A new revision comes in whole.
        onServer.put("rev", "2-renamed");
        expireAura();
        assertEquals("Renamed", Sdk.<Aura>result(h -> query.getAura(content.aura, null, h)).getName());
        // The row now carries the server's new revision as well as its new name.
        assertEquals("2-renamed", database.queryForId(Aura.class, content.aura).getRev());
    }

    @Test
    public void thumbnailsAreCachedAndRevalidatedByTheirMd5() throws Exception {
        // Width 64 matches the 64 by 48 picture Sdk.create gave the channel.
        Bitmap thumbnail = Sdk.result(h -> query.getThumbnail(content.channel, null, h));
        assertEquals(64, thumbnail.getWidth());
        ThumbnailCacheObject row = database.queryForId(ThumbnailCacheObject.class, content.channel);
        String md5 = row.getMd5();

        // Expiring the row forces the next getThumbnail to revalidate it with the server.
        row.setExpireTime(PAST);
        database.update(ThumbnailCacheObject.class, row);
        assertNotNull(Sdk.<Bitmap>result(h -> query.getThumbnail(content.channel, null, h)));
        // With the same picture on the server, the bitmap is still returned and the expiry moves
        // forward again.
        assertTrue(database.queryForId(ThumbnailCacheObject.class, content.channel).getExpireTime().after(new Date()));

        // Another picture on the server replaces the expired one.
        Map<String, byte[]> thumbnails = ReplacementServer.table("content.thumbnails", HashMap::new);
        // Serves the trigger's thumbnail bytes under the channel's id, so the channel's picture on
        // the server changes.
        thumbnails.put(content.channel, thumbnails.get(content.trigger));
        // Read again because the revalidation above rewrote the row.
        row = database.queryForId(ThumbnailCacheObject.class, content.channel);
        row.setExpireTime(PAST);
        database.update(ThumbnailCacheObject.class, row);
        Sdk.<Bitmap>result(h -> query.getThumbnail(content.channel, null, h));
        // A changed md5 shows the new picture replaced the cached one.
        assertNotEquals(md5, database.queryForId(ThumbnailCacheObject.class, content.channel).getMd5());
    }

    /**
     * Sets the stored aura's expiry to PAST and writes it back, so the next getAura treats the row
     * as expired.
     */
    private void expireAura() throws Exception {
        Aura row = database.queryForId(Aura.class, content.aura);
        row.setExpireTime(PAST);
        database.update(Aura.class, row);
    }
}
