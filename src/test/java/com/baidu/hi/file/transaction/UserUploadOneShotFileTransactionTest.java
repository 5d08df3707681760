package com.baidu.hi.file.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.baidu.hi.database.SignedInUser;
import com.baidu.hi.file.bos.EndpointConfig;
import com.baidu.hi.file.db.FileListDao;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.fileserver.FileServerStandIn;
import com.baidu.hi.utils.HostMappedService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Sending a file to a contact: the transaction asks the file-share service for a signed upload,
 * puts the file on the file server, reports the upload and shares it. The file-share service is a
 * small server here that the app's own host mapping points at; the file server is the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserUploadOneShotFileTransactionTest {

    private FileServerStandIn files;
    private HostMappedService service;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        SignedInUser.signIn(570001L);
        files = new FileServerStandIn();
        files.start();
        endpoint = EndpointConfig.getEndpoint();
        EndpointConfig.setEndpoint(files.url());
        service = new HostMappedService(path -> path.endsWith("/user/get/uponeshot")
                ? "{\"code\":0,\"fid\":\"f-57\",\"url\":\"/bucket/f-57\",\"sign\":\"bce-auth-v1/sign\"}"
                : "{\"code\":0,\"fid\":\"f-57\"}");
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        EndpointConfig.setEndpoint(endpoint);
        files.stop();
    }

    @Test
    public void aFileSentToAContactIsStoredOnTheFileServerAndShared() throws Exception {
        byte[] content = new byte[300000];
        new Random(5).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.pdf");
        Files.write(file.toPath(), content);
        FShareFile shareFile = new FShareFile();
        shareFile.filePath = file.getPath();
        shareFile.targetId = 570002L;
        shareFile.targetType = 1;

        TRANSACTION_CODE code = new UserUploadOneShotFileTransaction(shareFile, false).doWork();

        assertEquals(TRANSACTION_CODE.SUCCESS, code);
        assertArrayEquals(content, files.stored("/bucket/f-57"));
        assertEquals("f-57", shareFile.fileId);
        assertNotNull(FileListDao.getInstance().findByFid("f-57"));
        // asked for the signed upload, reported it, shared it
        assertEquals(3, service.called.size());
    }
}
