package com.baidu.hi.file.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Receiving a file a contact sent: the transaction asks the file-share service for a signed
 * download and fetches the file from the file server part by part into the download folder. The
 * file-share service is a small server here that the app's own host mapping points at; the file
 * server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipartFileDownloadTransactionTest {

    private FileServerStandIn files;
    private HostMappedService service;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(580001L);
        files = new FileServerStandIn();
        files.start();
        endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());
        service = new HostMappedService(path -> "{\"code\":0,\"fid\":\"f-58\",\"url\":\"/bucket/f-58\",\"sign\":\"bce-auth-v1/sign\"}");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        EndpointConfig.setEndpoint(endpoint);
        files.stop();
    }

    @Test
    public void aReceivedFileIsDownloadedWholeIntoTheDownloadFolder() throws Exception {
        byte[] content = new byte[600000];
        new Random(8).nextBytes(content);
        files.store("/bucket/f-58", content);
        FShareFile shareFile = new FShareFile();
        shareFile.fileId = "f-58";
        shareFile.fileName = "report-58.pdf";
        shareFile.fileSize = content.length;
        shareFile.targetId = 580002L;
        shareFile.targetType = 1;
        shareFile.uploaderUid = 580002L;

        TRANSACTION_CODE code = new MultipartFileDownloadTransaction(shareFile, false).doWork();

        assertEquals(TRANSACTION_CODE.SUCCESS, code);
        assertArrayEquals(content, Files.readAllBytes(new File(shareFile.filePath).toPath()));
    }
}
