/*
 * Concatenates raw PCM files into one output file, skips paths that do not exist, and returns the
 * number of bytes written.
 */
package com.talbeto.common.utils.audio;

import com.yanzhenjie.andserver.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PcmHelper {
    /** Joins the PCM files that exist, in order, into output; gives the bytes written. */
    public static long mergePCMFiles(List<String> inputs, String output) throws IOException {
        long total = 0;
        try (OutputStream out = new FileOutputStream(output)) {
            for (String input : inputs) {
                if (new File(input).exists()) {
                    try (InputStream in = new FileInputStream(input)) {
                        // Each input is read whole into memory before it is written. An
                        // IOException from any file stops the merge and propagates, and the output
                        // may already be partly written.
                        byte[] pcm = IOUtils.toByteArray(in);
                        out.write(pcm);
                        total += pcm.length;
                    }
                }
            }
        }
        return total;
    }
}
