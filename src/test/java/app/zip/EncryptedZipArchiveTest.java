package app.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.zip.model.ZipEntryHeader;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import zipprogress.ProgressMonitor;

/** The zip engine of the create and extract jobs: password, split parts, progress callbacks. */
public class EncryptedZipArchiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File folderWithFiles(byte[] big) throws Exception {
        File src = tmp.newFolder("photos");
        Files.write(new File(src, "note.txt").toPath(), "hello zip".getBytes("UTF-8"));
        File sub = new File(src, "sub");
        sub.mkdir();
        Files.write(new File(sub, "data.bin").toPath(), big);
        return src;
    }

    private static ArrayList<File> collect(File f) {
        ArrayList<File> list = new ArrayList<File>();
        list.add(f);
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                list.addAll(collect(c));
            }
        }
        return list;
    }

    private static ZipParameters params(File parent, String password) {
        ZipParameters p = new ZipParameters();
        p.setIncludeRootFolder(true);
        p.setDefaultFolderPath(parent.getAbsolutePath());
        p.setCompressionMethod(8);
        p.setCompressionLevel(5);
        if (password != null) {
            p.setEncryptFiles(true);
            p.setEncryptionMethod(0);
            p.setPassword(password);
        }
        return p;
    }

    private static byte[] read(EncryptedZipArchive zip, String name) throws Exception {
        for (Object o : zip.getFileHeaders()) {
            ZipEntryHeader h = (ZipEntryHeader) o;
            if (h.getFileName().equals(name)) {
                InputStream in = zip.getInputStream(h, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                in.close();
                return out.toByteArray();
            }
        }
        throw new AssertionError("no entry " + name);
    }

    @Test
    public void passwordArchiveReadsBackOnlyWithItsPassword() throws Exception {
        byte[] big = new byte[50000];
        new Random(7).nextBytes(big);
        File src = folderWithFiles(big);
        File zipFile = new File(tmp.getRoot(), "photos.zip");
        final List<String> started = new ArrayList<String>();
        final List<String> finished = new ArrayList<String>();
        final boolean[] success = {false};
        ProgressMonitor monitor = new ProgressMonitor() {
            @Override
            public void onFileStarted(String fileName, int operation, long fileSize) {
                started.add(fileName);
            }

            @Override
            public void onFileFinished(String fileName) {
                finished.add(fileName);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                success[0] = true;
            }
        };
        new EncryptedZipArchive(zipFile, monitor).createZipFile(collect(src), params(src.getParentFile(), "s3cret"), false, 0, null, null);

        assertTrue(success[0]);
        assertEquals(4, started.size());
        assertEquals(started, finished);

        EncryptedZipArchive reader = new EncryptedZipArchive(zipFile);
        assertTrue(reader.isEncrypted());
        reader.setPassword("s3cret");
        assertArrayEquals("hello zip".getBytes("UTF-8"), read(reader, "photos/note.txt"));
        assertArrayEquals(big, read(reader, "photos/sub/data.bin"));

        EncryptedZipArchive wrong = new EncryptedZipArchive(zipFile);
        wrong.setPassword("not-the-password");
        try {
            read(wrong, "photos/sub/data.bin");
            fail("a wrong password must not read");
        } catch (Exception e) {
            // zip4j refuses it either at the password check (ZipException code 5) or in the data
            assertTrue(e instanceof ZipException || e instanceof java.io.IOException);
        }
    }

    @Test
    public void splitArchiveIsWrittenInPartsAndReadsBack() throws Exception {
        byte[] big = new byte[300000];
        new Random(3).nextBytes(big);
        File src = folderWithFiles(big);
        File zipFile = new File(tmp.getRoot(), "photos.zip");
        new EncryptedZipArchive(zipFile, new ProgressMonitor()).createZipFile(collect(src), params(src.getParentFile(), null), true, 100 * 1024, new byte[8192], null);

        assertTrue(new File(tmp.getRoot(), "photos.z01").isFile());
        assertTrue(new File(tmp.getRoot(), "photos.z02").isFile());
        assertTrue(zipFile.isFile());
        EncryptedZipArchive reader = new EncryptedZipArchive(zipFile);
        assertTrue(reader.isSplitArchive());
        assertFalse(reader.isEncrypted());
        assertArrayEquals(big, read(reader, "photos/sub/data.bin"));
    }

    @Test
    public void cancelledArchiveReportsNoSuccess() throws Exception {
        File src = folderWithFiles(new byte[1000]);
        File zipFile = new File(tmp.getRoot(), "photos.zip");
        final boolean[] success = {false};
        ProgressMonitor monitor = new ProgressMonitor() {
            @Override
            public void onFileStarted(String fileName, int operation, long fileSize) {
                cancelAllTasks();
            }

            @Override
            public void onSuccess() {
                success[0] = true;
            }
        };
        new EncryptedZipArchive(zipFile, monitor).createZipFile(collect(src), params(src.getParentFile(), null), false, 0, null, null);
        assertFalse(success[0]);
        assertEquals(ProgressMonitor.RESULT_CANCELLED, monitor.getResult());
    }
}
