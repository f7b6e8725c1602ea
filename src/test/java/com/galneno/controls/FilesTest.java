package com.galneno.controls;

import static org.junit.Assert.*;

import com.galneno.controls.statics.LocalFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * LocalFiles file operations, zipping and cache clearing in the test app's folders.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    @Test
    public void writeReadCopyMoveDelete() {
        File dir = new File(LocalFiles.FilesDirectory, "d");
        dir.mkdirs();
        File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
        assertTrue(LocalFiles.WriteStringToFile(a, "hello\n"));
        assertTrue(LocalFiles.AppendToFile(a, "more"));
        assertEquals("hello\nmore", LocalFiles.ReadFileContents(a));
        assertTrue(LocalFiles.AppendToFile(b, "new"));
        assertEquals("new", LocalFiles.ReadFileContents(b));
        File c = new File(LocalFiles.FilesDirectory, "c.txt");
        assertTrue(LocalFiles.CopyFile(a, c));
        assertEquals("hello\nmore", LocalFiles.ReadFileContents(c));
        assertTrue(LocalFiles.MoveFile(c, dir + "/sub"));
        assertFalse(c.exists());
        assertEquals("hello\nmore", LocalFiles.ReadFileContents(new File(dir, "sub/c.txt")));
        LocalFiles.DeleteDirectory(dir);
        assertFalse(dir.exists());
        // After the folder is gone, reading a missing file gives an empty string instead of
        // failing.
        assertEquals("", LocalFiles.ReadFileContents(a));
        assertFalse(LocalFiles.CopyFile(a, c));
        // Writing into a folder that does not exist fails rather than creating the folder.
        assertFalse(LocalFiles.WriteStringToFile(new File(dir, "x/y"), "z"));
    }

    @Test
    public void zipAndUnzip() throws Exception {
        File dir = new File(LocalFiles.FilesDirectory, "z"), zip = new File(LocalFiles.FilesDirectory, "z.zip"), out = new File(LocalFiles.FilesDirectory, "out");
        new File(dir, "sub").mkdirs();
        LocalFiles.WriteStringToFile(new File(dir, "sub/a.txt"), "a");
        assertTrue(LocalFiles.ZipFile(dir, zip));
        assertTrue(LocalFiles.Unzip(zip, out));
        // The archive keeps the zipped folder's own name as its top entry, so the file comes back
        // under out/z.
        assertEquals("a", LocalFiles.ReadFileContents(new File(out, "z/sub/a.txt")));
        java.nio.file.Files.createSymbolicLink(new File(dir, "sub/gone").toPath(), new File(dir, "missing").toPath());
        // A link to a missing target makes zipping fail as a whole.
        assertFalse(LocalFiles.ZipFile(dir, zip));
    }

    @Test
    public void cacheClearing() {
        // Three days ago in milliseconds: 3 × 86 400 000.
        long old = System.currentTimeMillis() - 3 * 86400000L;
        File o1 = cached("o1", old), o2 = cached("o2", old + 1000), fresh = cached("fresh", 0);
        // This file is old but was not made by GetTempFileByUrl, and both clearings must leave it.
        File other = new File(LocalFiles.CacheDirectory, "keep");
        LocalFiles.WriteStringToFile(other, "k");
        other.setLastModified(old);
        File partial = new File(LocalFiles.CacheDirectory, "x" + LocalFiles.SUFFIX_DOWNLOADING);
        LocalFiles.WriteStringToFile(partial, "p");

        long[] r = LocalFiles.ClearCacheBeforeDays(1);
        // Two old cache files of four bytes each ("data"): 2 removed, 8 bytes freed.
        assertEquals(2, r[0]);
        assertEquals(8, r[1]);
        assertFalse(o1.exists() || o2.exists());
        assertTrue(fresh.exists() && other.exists());
        LocalFiles.DeleteIncompleteDownloads(null);
        assertFalse(partial.exists());
        // A size limit of 0 removes every remaining cache file made from a URL.
        assertTrue(LocalFiles.ClearCacheBySize(0));
        assertFalse(fresh.exists());
        assertTrue(other.exists());
    }

    private static File cached(String url, long modified) {
        File f = LocalFiles.GetTempFileByUrl(url);
        LocalFiles.WriteStringToFile(f, "data");
        if (modified > 0) f.setLastModified(modified);
        return f;
    }
}
