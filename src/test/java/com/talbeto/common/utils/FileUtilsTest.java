/*
 * Round-trips the same string through FileUtils in the app's cache directory. It is written and
 * read back both plainly and XOR-coded, copied once as a File and once as a Uri stream, then
 * removed.
 */
package com.talbeto.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Test
    public void writesReadsCopiesAndRemoves() throws Exception {
        String dir = FileUtils.getCachePath(RuntimeEnvironment.getApplication());
        String plain = dir + "plain.txt";
        String coded = dir + "coded.dat";
        FileUtils.writeFileData(plain, "你好 hello");
        FileUtils.writeFileDataXor(coded, "你好 hello");
        assertEquals("你好 hello", FileUtils.readFileData(plain));
        assertEquals("你好 hello", FileUtils.readFileDataXor(coded));
        // The coded file does not read back as plain text.
        assertNotEquals("你好 hello", FileUtils.readFileData(coded));

        File copy = new File(dir + "copy.txt");
        FileUtils.copyFile(new File(plain), copy);
        assertEquals("你好 hello", FileUtils.readFileData(copy.getPath()));
        File streamed = new File(dir + "streamed.txt");
        // Copies raw bytes: the copy still decodes with readFileDataXor and has the same size as
        // its source.
        FileUtils.copyStream(Uri.fromFile(new File(coded)), streamed);
        assertEquals("你好 hello", FileUtils.readFileDataXor(streamed.getPath()));
        assertEquals(Files.size(new File(coded).toPath()), streamed.length());

        FileUtils.removeFile(plain);
        assertFalse(new File(plain).exists());
        // Reading a missing file gives "".
        assertEquals("", FileUtils.readFileData(plain));
    }
}
