package com.galneno.controls;

import static org.junit.Assert.*;

import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.NoRoot;
import com.galneno.controls.statics.Root;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void noRootRunsCommandsInOneShell() {
        // Both streams end up in the one returned string, standard output first, each line ending
        // in a newline.
        assertEquals("out\nerr\n", NoRoot.Shell("echo out; echo err >&2"));
        // The array's commands share one shell, so a variable set by one command is seen by the
        // next.
        assertEquals("7\n", NoRoot.Shell(new String[]{"X=7", "echo $X"}));
        // A script that starts with a shebang line runs its lines like any other script.
        assertEquals("a\nb\n", NoRoot.Shell("#!/bin/sh\necho a\necho b"));
        File typed = new File("3");
        // The '>' must reach the shell as plain text, so no file named 3 may appear in the working
        // directory.
        NoRoot.InputText("5 > 3");
        assertFalse(typed.exists());
        typed.delete();
    }

    /**
     * Each stream gets 40000 lines, more than a pipe buffer holds, so the output has to be read
     * from both streams while the command runs.
     */
    public static final String LARGE = "seq 1 40000; seq 1 40000 1>&2; echo tail-line";

    // all of the standard output, its last line included, then all of the error output
    public static void assertLargeOutput(Future<String> output) throws Exception {
        // The timeout turns a blocked read into a failure rather than a hang. The count is 40000 +
        // 1 + 40000 = 80001 lines: index 39999 is "40000", 40000 is the tail line, and the error
        // output runs from 40001 to 80000.
        String[] lines = output.get(20, TimeUnit.SECONDS).split("\n");
        assertEquals(80001, lines.length);
        assertEquals("40000", lines[39999]);
        assertEquals("tail-line", lines[40000]);
        assertEquals("1", lines[40001]);
        assertEquals("40000", lines[80000]);
    }

    @Test
    public void noRootReadsAnOutputLargerThanAPipeBuffer() throws Exception {
        // The call runs on another thread so that a stalled read hits the 20 s timeout.
        assertLargeOutput(CompletableFuture.supplyAsync(() -> NoRoot.Shell(LARGE)));
    }

    @Test
    public void noRootEmptiesThenDeletesADirectory() throws Exception {
        File dir = new File(LocalFiles.CacheDirectory + "d");
        new File(dir, "sub").mkdirs();
        new File(dir, "f").createNewFile();
        assertTrue(NoRoot.DeleteDirectoryContents(dir.getPath()));
        assertEquals(0, dir.list().length);
        // A trailing slash on the directory path is accepted.
        assertTrue(NoRoot.DeleteDirectory(dir + "/"));
        assertFalse(dir.exists());
        // A name with a space in it has to survive the shell command.
        File spaced = new File(LocalFiles.CacheDirectory + "d e");
        new File(spaced, "sub").mkdirs();
        assertTrue(NoRoot.DeleteDirectoryContents(spaced.getPath()));
        assertEquals(0, spaced.list().length);
        assertTrue(NoRoot.DeleteDirectory(spaced.getPath()));
        assertFalse(spaced.exists());
    }

    @Test
    public void rootRunsCommandsThroughSu() throws Exception {
        assertEquals("0\nerr\n", Root.Shell(new String[]{"id -u", "echo err >&2"}));
        assertLargeOutput(CompletableFuture.supplyAsync(() -> Root.Shell(LARGE)));
    }
}
