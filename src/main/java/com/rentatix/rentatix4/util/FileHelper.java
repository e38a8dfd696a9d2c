package com.rentatix.rentatix4.util;

import android.content.Context;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for content picked from other apps.
 */
public class FileHelper {

    /**
     * Copies the content behind a content or file Uri into a file.
     */
    public static void copyFromUriToFile(Context context, Uri uri, File file) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("No content at " + uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                ByteStreams.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
