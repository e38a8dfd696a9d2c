package com.rentatix.aurasmasdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.rentatix.aurasmasdk.http.AuthService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;

/** Runs SDK calls against the replacement server and waits for their callbacks. */
public final class Sdk {

    /** An SDK call that answers through the handler it is given. */
    public interface Call<T> {
        void run(ResultHandler<T> handler) throws Exception;
    }

    /** What the test makes on the server: a channel, an overlay, a trigger and an aura on them. */
    public static final class Content {
        public String word;
        public String channel;
        public String overlay;
        public String trigger;
        public String aura;
    }

    private static final class Answer<T> implements ResultHandler<T> {
        final CountDownLatch done = new CountDownLatch(1);
        T result;
        Throwable error;

        @Override
        public void handleResult(T result, Throwable error) {
            this.result = result;
            this.error = error;
            done.countDown();
        }
    }

    /** The call's result; fails on its error. */
    public static <T> T result(Call<T> call) throws Exception {
        Answer<T> answer = answer(call);
        if (answer.error != null) {
            throw new AssertionError(answer.error);
        }
        return answer.result;
    }

    /** The call's error; fails when it has none. */
    public static <T> Throwable error(Call<T> call) throws Exception {
        Throwable error = answer(call).error;
        assertNotNull("expected an error", error);
        return error;
    }

    private static <T> Answer<T> answer(Call<T> call) throws Exception {
        Answer<T> answer = new Answer<>();
        call.run(answer);
        until(() -> answer.done.getCount() == 0);
        return answer;
    }

    /** Runs the main looper until the condition holds: the SDK answers on its own threads. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(20000, condition);
    }

    /** Runs the main looper until the condition holds, for up to the given time. */
    public static void until(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A name no test used before, for users and search words. */
    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Registers a new user and signs in as it; returns its name. */
    public static String signIn(RentatixContext context) throws Exception {
        AuthService auth = AuthService.getService(context);
        String name = unique("user");
        Sdk.<String>result(handler -> auth.createUser(name, "secret", null, handler));
        Sdk.<String>result(handler -> auth.loginRegisteredUser(name, "secret", handler));
        return name;
    }

    /** A picture with a left and a right half, so JPEG keeps it recognisable. */
    public static Bitmap picture(int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                bitmap.setPixel(x, y, x < 32 ? left : right);
            }
        }
        return bitmap;
    }

    /** Makes a public channel with an aura of a new overlay on a new trigger, through the SDK's CreateService. */
    public static Content create(RentatixContext context) throws Exception {
        return create(context, ChannelPrivacy.Public);
    }

    /** Makes a channel of the given privacy with an aura of a new overlay on a new trigger. */
    public static Content create(RentatixContext context, ChannelPrivacy privacy) throws Exception {
        CreateService create = CreateService.getService(context);
        Content content = new Content();
        content.word = unique("word");
        content.channel = Sdk.<String>result(handler -> create.addChannel("Channel " + content.word, "about " + content.word,
                picture(Color.RED, Color.BLUE), privacy, handler));
        content.overlay = Sdk.<String>result(handler -> create.addOverlay("Overlay " + content.word, picture(Color.GREEN, Color.WHITE),
                null, 0, handler));
        content.trigger = Sdk.<String>result(handler -> create.addTrigger("Trigger " + content.word, picture(Color.BLACK, Color.YELLOW),
                null, null, handler));
        Anchors anchors = new Anchors(new Point3d[] {new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(1, 1, 0)});
        content.aura = Sdk.<String>result(handler -> create.addAura("Aura " + content.word, content.overlay, content.trigger, anchors,
                content.channel, handler));
        return content;
    }

    /** The server's documents of one kind ("auras", "channels", ...), by id. */
    public static Map<String, Map<String, Object>> serverDocs(String kind) {
        // made as the server makes its tables: ordered, synchronised
        return ReplacementServer.table("content." + kind, () -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private Sdk() {
    }
}
