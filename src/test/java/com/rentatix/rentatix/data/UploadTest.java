/*
 * Builds ImageUpload, VideoUpload and CroppedPhotoUpload from files or pixel arrays and checks
 * their thumbnails, their size and type rules, and how each file appears in a multipart body
 * written by HttpRequest. Native graphics mode makes bitmap encoding, scaling and pixel reads give
 * real results. DataManager is reset and initialised before each test because the crop reads its
 * preview size from there.
 */
package com.rentatix.rentatix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Size;

import com.rentatix.aurasmasdk.http.ServerType;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix.exceptions.RentatixNumberedException;
import com.rentatix.rentatix.network.HttpRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** The older version's uploads: a scaled and turned picture, the video rules, a cropped preview frame, and their multipart bodies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
        DataManager.init(app);
    }

    /** The upload as a part of a multipart request body. */
    private static String multipart(Upload upload) throws IOException {
        HttpRequest request = new HttpRequest(ServerType.PHONE, "/augmentation/add");
        request.addParam("name", "upload");
        request.addPart("file", upload.getSourceFile());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // writeBody returns how many bytes it wrote, which must equal what the buffer received.
        int written = request.writeBody(body);
        assertEquals(body.size(), written);
        assertTrue(request.getContentType().startsWith("multipart/form-data; boundary="));
        return body.toString("ISO-8859-1");
    }

    private File file(String name, long length) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // setLength gives a file of exactly the given length with no written content, enough for
        // the size and extension checks.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    @Test
    public void aPictureIsScaledDownToItsLimitTurnedAndSentAsPng() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The 400x300 picture turned 90 degrees is 300x400; scaling its longer side to 100 gives
        // the 75x100 thumbnail checked below.
        ImageUpload upload = new ImageUpload(photo.getPath(), 90, 100);
        Bitmap thumbnail = upload.getThumbnail();
        assertEquals(75, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
        String body = multipart(upload);
        assertTrue(body.contains("name=\"file\"; filename=\"photo.png\""));
        assertTrue(body.contains("\u0089PNG"));
        assertTrue(body.contains("name=\"name\""));
    }

    @Test
    public void aVideoOver20MbOrOfAnotherTypeIsRefused() throws Exception {
        // The nulls and 0.75 are the same in every case; only file length and extension differ.
        VideoUpload clip = new VideoUpload(file("clip.mp4", 1000).getPath(), null, null, 0.75);
        assertFalse(clip.isTooLarge());
        assertTrue(clip.isSupportedVideo());
        // 20971521 is one byte over 20 MiB (20 × 1048576 = 20971520).
        assertTrue(new VideoUpload(file("long.mp4", 20971521).getPath(), null, null, 0.75).isTooLarge());
        assertFalse(new VideoUpload(file("clip.avi", 1000).getPath(), null, null, 0.75).isSupportedVideo());
        assertTrue(multipart(clip).contains("name=\"file\"; filename=\"clip.mp4\""));
    }

    @Test
    public void aPreviewFrameIsCroppedAndTurnedOrRefusedOutsideTheFrame() throws Exception {
        // A 4x3 preview makes the 12 ints four rows of 4... rather, three rows of 4, where columns
        // 0 and 1 are red and columns 2 and 3 blue.
        DataManager.getInstance().setPreviewSize(new Size(4, 3));
        int[] frame = new int[12];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = i % 4 < 2 ? Color.RED : Color.BLUE;
        }
        // The rect from (1,0) to (4,2) takes columns 1–3 and rows 0–1, a 3x2 crop with red in its
        // first column; turned clockwise it becomes 2x3, with red at (0,0) and blue at (1,2).
        CroppedPhotoUpload upload = new CroppedPhotoUpload(frame, 90, new Rect(1, 0, 4, 2));
        Bitmap cropped = upload.getThumbnail();
        assertEquals(2, cropped.getWidth());
        assertEquals(3, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(1, 2));
        assertTrue(multipart(upload).contains("filename=\"image.png\""));
        try {
            // x runs from 2 to 5, past the 4-pixel width, so construction throws with the
            // crop-failed string id.
            new CroppedPhotoUpload(frame, 0, new Rect(2, 0, 5, 2));
            fail("a crop outside the frame was taken");
        } catch (RentatixNumberedException e) {
            assertEquals(R.string.rentatix_auraWorldCropFailed, e.getStringId());
        }
    }
}
