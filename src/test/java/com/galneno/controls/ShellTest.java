package com.galneno.controls;

import static org.junit.Assert.*;

import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.NoRoot;
import com.galneno.controls.statics.Root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void noRootRunsCommandsInOneShell() {
        assertEquals("out\nerr\n", NoRoot.Shell("echo out; echo err >&2"));
        assertEquals("7\n", NoRoot.Shell(new String[]{"X=7", "echo $X"}));
        assertEquals("a\nb\n", NoRoot.Shell("#!/bin/sh\necho a\necho b"));
    }

    @Test(timeout = 20000)
    public void noRootReadsAnOutputLargerThanAPipeBuffer() {
        String[] lines = NoRoot.Shell("seq 1 40000; echo tail-line").split("\n");
        assertEquals(40001, lines.length);
        assertEquals("tail-line", lines[40000]);
    }

    @Test
    public void noRootEmptiesThenDeletesADirectory() throws Exception {
        File dir = new File(LocalFiles.CacheDirectory + "d");
        new File(dir, "sub").mkdirs();
        new File(dir, "f").createNewFile();
        assertTrue(NoRoot.DeleteDirectoryContents(dir.getPath()));
        assertEquals(0, dir.list().length);
        assertTrue(NoRoot.DeleteDirectory(dir + "/"));
        assertFalse(dir.exists());
    }

    @Test
    public void rootRunsCommandsThroughSu() {
        assertEquals("0\nerr\n", Root.Shell(new String[]{"id -u", "echo err >&2"}));
    }
}
