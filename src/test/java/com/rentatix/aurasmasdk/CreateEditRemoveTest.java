/*
 * Walks one piece of content through its life against the replacement server. The first test signs
 * in and makes a channel, overlay, trigger and aura through Sdk.create, then checks the owner's
 * lists and the aura's relations. It moves the aura to a second channel, makes the first channel
 * private, and removes the aura, the overlay and that channel before checking the lists and the
 * local database. The second test shows CreateService refusing a context whose licence lacks the
 * create flag.
 */
package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Content is created, listed, moved, made private and removed through the SDK's services. */
@RunWith(RobolectricTestRunner.class)
public class CreateEditRemoveTest {

    @Test
    public void contentIsAddedListedEditedAndRemoved() throws Exception {
        RentatixContext context = BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication());
        Sdk.signIn(context);
        Sdk.Content content = Sdk.create(context);
        OwnedService owned = OwnedService.getService(context);
        RelationService relation = RelationService.getService(context);
        // Passed to the reads made after the edits, which expect the edited values.
        QueryOptions fresh = new QueryOptions(true);
        ListOptions list = new ListOptions();

        // signIn registers a new, uniquely named user, so each list holds only the ids Sdk.create
        // just made.
        assertEquals(List.of(content.channel), Sdk.<List<String>>result(h -> owned.listChannels(null, h)));
        assertEquals(List.of(content.overlay), Sdk.<List<String>>result(h -> owned.listOverlays(list, h)));
        assertEquals(List.of(content.trigger), Sdk.<List<String>>result(h -> owned.listTriggers(list, h)));
        assertEquals(List.of(content.aura), Sdk.<List<String>>result(h -> relation.listAurasForChannel(content.channel, null, h)));
        assertEquals(List.of(content.aura), Sdk.<List<String>>result(h -> relation.listAurasForOverlay(content.overlay, null, h)));

        // The second channel is the aura's new home; its id comes back through the handler.
        String other = Sdk.result(h -> CreateService.getService(context).addChannel("Other", null, null, ChannelPrivacy.Private, h));
        Aura aura = Sdk.result(h -> QueryService.getService(context).getAura(content.aura, null, h));
        // Giving editAura another channel id moves the aura there, as the
        // listAurasForChannel(other) assertion checks.
        Sdk.<String>result(h -> EditService.getService(context).editAura(aura, other, h));
        assertEquals(List.of(content.aura), Sdk.<List<String>>result(h -> relation.listAurasForChannel(other, null, h)));

        Channel channel = Sdk.result(h -> QueryService.getService(context).getChannel(content.channel, null, h));
        Sdk.<String>result(h -> EditService.getService(context).editChannel(channel, ChannelPrivacy.Private, h));
        Channel made = Sdk.result(h -> QueryService.getService(context).getChannel(content.channel, fresh, h));
        assertEquals(ChannelPrivacy.Private, made.getPrivacy());

        // The aura is read again after its move, and the removals work on these re-read objects.
        Aura moved = Sdk.result(h -> QueryService.getService(context).getAura(content.aura, fresh, h));
        Overlay overlay = Sdk.result(h -> QueryService.getService(context).getOverlay(content.overlay, fresh, h));
        RemoveService remove = RemoveService.getService(context);
        Sdk.<String>result(h -> remove.removeAura(moved, h));
        Sdk.<String>result(h -> remove.removeOverlay(overlay, h));
        // After removing the aura, overlay and first channel, the assertions expect no auras on
        // the second channel, no overlays, and only the second channel left.
        Sdk.<String>result(h -> remove.removeChannel(made, h));
        assertTrue(Sdk.<List<String>>result(h -> relation.listAurasForChannel(other, null, h)).isEmpty());
        assertTrue(Sdk.<List<String>>result(h -> owned.listOverlays(list, h)).isEmpty());
        assertEquals(List.of(other), Sdk.<List<String>>result(h -> owned.listChannels(null, h)));
        // The removed aura also leaves no row in the local database.
        assertNull(context.getDatabase().queryForId(Aura.class, content.aura));
    }

    @Test
    public void createServiceNeedsTheLicenceFlag() throws Exception {
        try {
            // By BehindLicenceCheck's parameter order the fourth flag is canCreate, so only that
            // flag is false. getService throws before any call is made.
            CreateService.getService(BehindLicenceCheck.createContext(RuntimeEnvironment.getApplication(), true, true, true, false, true, true));
            fail("created without the licence flag");
        } catch (RentatixException e) {
            assertEquals(RentatixErrorType.INVALID_KEY_CREDENTIALS, e.getErrorType());
        }
    }
}
