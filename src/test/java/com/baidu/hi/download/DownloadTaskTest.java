/*
 * Runs DownloadTask and DownloadManager against the test server, which holds one pack at
 * /emoticon/pack.zip. Each test builds a task from an id, a url and a target folder, attaches a
 * Recorder, starts the task on an executor and waits on the Recorder's latch. Either onFinish or
 * onFail counts that latch down. The manager's queue is also checked: it refuses a second task for
 * the same url and frees that url once removeTask cancels an unfinished task.
 */
package com.baidu.hi.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.task2.TaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads through the app's own download queue and tasks against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private FileServerStandIn server;
    private ExecutorService executor;
    private DownloadManager manager;
    /**
     * 50 * 1024 = 51200 bytes, filled in setUp with i * 31 cast to a byte, so a download that is
     * cut short or shifted fails the byte comparison.
     */
    private final byte[] pack = new byte[50 * 1024];

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) (i * 31);
        }
        server = new FileServerStandIn();
        server.store("/emoticon/pack.zip", pack);
        server.start();
        executor = Executors.newSingleThreadExecutor();
        // The manager gets a TaskExecutor that sends all work to the single-thread executor;
        // tearDown shuts that executor down with shutdownNow, which interrupts any download still
        // running.
        manager = new DownloadManager(new TaskExecutor() {
            @Override
            public void submitTask(Runnable runnable) {
                executor.submit(runnable);
            }

            @Override
            public ExecutorService getExecutor() {
                return executor;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        executor.shutdownNow();
    }

    private String url(String path) {
        return server.url() + path;
    }

    /** Records what the task reports and lets the test wait for its end. */
    private static class Recorder implements DownloadListener {
        /**
         * Synchronized because the listener is called from the download thread while the test
         * thread reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        /**
         * A count of one: whichever of onFinish or onFail comes first releases the waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void onStart(DownloadTask task) {
            events.add("start");
        }

        @Override
        public void onProgress(DownloadTask task, int progress) {
            events.add("progress");
        }

        @Override
        public void onFinish(DownloadTask task) {
            events.add("finish");
            done.countDown();
        }

        @Override
        public void onFail(DownloadTask task) {
            events.add("fail");
            done.countDown();
        }
    }

    @Test
    public void queuedTaskDownloadsThePackIntoItsFolder() throws Exception {
        File dir = folder.newFolder("emotion");
        DownloadTask task = new DownloadTask(7, url("/emoticon/pack.zip?v=2"), dir.getAbsolutePath());
        // add returns true for a url not yet queued; the task is queued before it is started.
        assertTrue(manager.getQueue().add(task));
        Recorder recorder = new Recorder();
        task.setListener(recorder);
        task.start(manager.getExecutor());

        // The wait is bounded at ten seconds; false means neither finish nor fail was reported in
        // that time.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals("start", recorder.events.get(0));
        assertEquals("finish", recorder.events.get(recorder.events.size() - 1));
        assertTrue(recorder.events.contains("progress"));
        assertEquals(100, task.getProgress());
        assertEquals(pack.length, task.getTotalSize());
        // the file is named after the url without its query, as DownloadManager deletes it by
        assertArrayEquals(pack, Files.readAllBytes(new File(dir, "pack.zip").toPath()));
    }

    @Test
    public void sameUrlIsQueuedOnceAndRemovingAnUnfinishedTaskCancelsIt() throws Exception {
        File dir = folder.newFolder("emotion2");
        DownloadTask first = new DownloadTask(1, url("/emoticon/pack.zip"), dir.getAbsolutePath());
        DownloadTask again = new DownloadTask(2, url("/emoticon/pack.zip"), dir.getAbsolutePath());
        assertTrue(manager.getQueue().add(first));
        // The same url under another id: add returns false because the url is already a key of the
        // queue's url map.
        assertFalse(manager.getQueue().add(again));

        // the worker waits behind another job, so it is still unfinished when it is removed
        CountDownLatch gate = new CountDownLatch(1);
        ExecutorService busy = Executors.newSingleThreadExecutor();
        busy.submit(() -> {
            gate.await();
            return null;
        });
        Recorder recorder = new Recorder();
        first.setListener(recorder);
        first.start(busy);
        // removeTask runs while the download is still waiting; after the gate opens, the job must
        // report nothing, write no file and drop its url from the map.
        manager.removeTask(first);
        gate.countDown();
        busy.shutdown();
        assertTrue(busy.awaitTermination(10, TimeUnit.SECONDS));

        assertTrue(recorder.events.isEmpty());
        assertFalse(new File(dir, "pack.zip").exists());
        assertFalse(manager.getQueue().getUrlMap().containsKey(first.getUrl()));
        // The url is free again, so the task refused above now queues.
        assertTrue(manager.getQueue().add(again));
    }

    @Test
    public void missingPackFailsTheTaskAndLeavesNoFile() throws Exception {
        File dir = folder.newFolder("emotion3");
        DownloadTask task = new DownloadTask(3, url("/emoticon/missing.zip"), dir.getAbsolutePath());
        Recorder recorder = new Recorder();
        task.setListener(recorder);
        task.start(manager.getExecutor());

        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertEquals("fail", recorder.events.get(recorder.events.size() - 1));
        // Progress stays 0 when the server has no such file, and no partial missing.zip is left in
        // the folder.
        assertEquals(0, task.getProgress());
        assertFalse(new File(dir, "missing.zip").exists());
    }
}
