/*
 * Zips a temporary folder holding two files with non-ASCII names, then reads the archive back with
 * java.util.zip and checks the entry names. Exactly two entries are expected, each the folder's
 * name joined to the file's name by File.separator, with no separate entry for the folder itself.
 */
package com.baidu.hi.plugin.logcenter.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The log center's archives of files and folders.
 */
public class ZipUtilTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** A folder of logs with Chinese names keeps each name, and each file, in the archive. */
    @Test
    public void aFolderWithChineseNamesKeepsItsNames() throws Exception {
        File logs = folder.newFolder("日志");
        Files.write(new File(logs, "上午.log").toPath(), "am".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(logs, "下午.log").toPath(), "pm".getBytes(StandardCharsets.UTF_8));
        File zip = new File(folder.getRoot(), "logs.zip");

        ZipUtil.zipFiles(Collections.singletonList(logs), zip);

        List<String> names = new ArrayList<>();
        try (ZipFile archive = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(archive.entries())) {
                names.add(entry.getName());
            }
        }
        // Sorting keeps the check independent of the order zipFiles adds entries. 上午 sorts before
        // 下午 by code point.
        Collections.sort(names);
        assertEquals("[日志" + File.separator + "上午.log, 日志" + File.separator + "下午.log]", names.toString());
    }
}
