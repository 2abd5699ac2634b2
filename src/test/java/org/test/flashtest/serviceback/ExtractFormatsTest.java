package org.test.flashtest.serviceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.test.flashtest.ImageViewerApp;

import decorder.scapDec.Un7Zip;
import tasks.Ui;

/**
 * The background unzip service on each archive type util/FileUtils2 names, as the browser hands
 * them over (UnZipServiceManager.unzipFile with the file's type code): the files come out whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ImageViewerApp.class)
public class ExtractFormatsTest {
    private static final byte[] A = "alpha".getBytes();
    private static final byte[] B = "beta beta beta beta beta".getBytes();
    private File dir;
    private UnZipService1 service;

    @Before
    public void start() {
        dir = new File(Environment.getExternalStorageDirectory(), "archives");
        dir.mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        service = ServiceHost.start();
    }

    /** Hands the archive to the service and waits until its work has ended; returns the target folder. */
    private File unzip(File archive, int type) throws Exception {
        File dest = new File(dir, "out-" + archive.getName());
        dest.mkdirs();
        UnZipServiceManager manager = UnZipServiceManager.getInstance();
        if (!manager.isConnected()) {
            manager.restart();
            Ui.until("service bound", manager::isConnected);
        }
        assertTrue(manager.unzipFile(archive, dest, type, "UTF-8"));
        Ui.until("work on " + archive.getName() + " ended", () -> service.currentWork != null
                && service.currentWork.sourcePath.equals(archive.getPath()) && service.currentWork.completed);
        return dest;
    }

    private static void assertDocs(File dest) throws Exception {
        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "docs/a.txt").toPath())));
        assertEquals(new String(B), new String(Files.readAllBytes(new File(dest, "docs/b.txt").toPath())));
    }

    private File sample(String name) throws Exception {
        File f = new File(dir, name);
        try (InputStream in = getClass().getResourceAsStream("/archive/" + name)) {
            Files.copy(in, f.toPath());
        }
        return f;
    }

    private File tar(String name, boolean gzip, boolean bzip2) throws Exception {
        File f = new File(dir, name);
        OutputStream out = new FileOutputStream(f);
        if (gzip) {
            out = new GZIPOutputStream(out);
        } else if (bzip2) {
            out.write('B');
            out.write('Z');
            out = new CBZip2OutputStream(out);
        }
        try (TarOutputStream tar = new TarOutputStream(out)) {
            for (String[] e : new String[][] { { "docs/a.txt", "alpha" }, { "docs/b.txt", new String(B) } }) {
                TarEntry entry = new TarEntry(e[0]);
                entry.setSize(e[1].length());
                tar.putNextEntry(entry);
                tar.write(e[1].getBytes());
                tar.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void tarAndItsCompressedForms() throws Exception {
        assertDocs(unzip(tar("docs.tar", false, false), 83));
        assertDocs(unzip(tar("docs.tar.gz", true, false), 84));
        assertDocs(unzip(tar("docs.tbz", false, true), 90));
    }

    @Test
    public void singleCompressedFiles() throws Exception {
        File gz = new File(dir, "notes.txt.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(B);
        }
        assertEquals(new String(B), new String(Files.readAllBytes(new File(unzip(gz, 89), "notes.txt").toPath())));
        File bz2 = new File(dir, "notes.txt.bz2");
        try (OutputStream file = new FileOutputStream(bz2)) {
            file.write('B');
            file.write('Z');
            try (OutputStream out = new CBZip2OutputStream(file)) {
                out.write(B);
            }
        }
        assertEquals(new String(B), new String(Files.readAllBytes(new File(unzip(bz2, 91), "notes.txt").toPath())));
    }

    /** A .bz2 or .tbz that holds plain text fails the job instead of reporting it done. */
    @Test
    public void textNamedAsBzip2FailsTheJob() throws Exception {
        File bz2 = new File(dir, "plain.txt.bz2");
        Files.write(bz2.toPath(), B);
        unzip(bz2, 91);
        assertTrue(service.currentWork.paused);
        File tbz = new File(dir, "plain.tbz");
        Files.write(tbz.toPath(), B);
        unzip(tbz, 90);
        assertTrue(service.currentWork.paused);
    }

    @Test
    public void jarRarAndLzh() throws Exception {
        File jar = new File(dir, "docs.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("docs/a.txt"));
            out.write(A);
            out.putNextEntry(new JarEntry("docs/b.txt"));
            out.write(B);
        }
        assertDocs(unzip(jar, 81));
        assertDocs(unzip(sample("docs.rar"), 82));
        assertDocs(unzip(sample("docs.lzh"), 88));
    }

    @Test
    public void sevenZipArchive() throws Exception {
        File src = new File(dir, "docs");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), A);
        Files.write(new File(src, "b.txt").toPath(), B);
        File archive = new File(dir, "docs.7z");
        assertEquals(0, Un7Zip.archive7ZipPassword2("a", "-t7z", "-mx=5", "", "", archive.getPath(), "docs", dir.getPath()));
        assertDocs(unzip(archive, 86));
    }

    @Test
    public void splitZipWithItsZ01Part() throws Exception {
        File src = new File(dir, "docs");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), A);
        byte[] big = new byte[150000];
        new Random(1).nextBytes(big);
        Files.write(new File(src, "b.bin").toPath(), big);
        File zip = new File(dir, "docs.zip");
        new ZipFile(zip).createZipFileFromFolder(src, new ZipParameters(), true, 65536);
        assertTrue(new File(dir, "docs.z01").isFile());
        File dest = unzip(zip, 80);
        assertEquals("alpha", new String(Files.readAllBytes(new File(dest, "docs/a.txt").toPath())));
        assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(new File(dest, "docs/b.bin").toPath())));
    }

    /** A zip cut into docs.zip.001 and .002 (as HJSplit cuts): the parts read as one archive. */
    @Test
    public void zipCutIntoNumberedParts() throws Exception {
        File src = new File(dir, "docs");
        new File(src, "docs").mkdirs();
        Files.write(new File(src, "docs/a.txt").toPath(), A);
        Files.write(new File(src, "docs/b.txt").toPath(), B);
        ZipParameters p = new ZipParameters();
        p.setIncludeRootFolder(false);
        File zip = new File(dir, "whole.zip");
        new ZipFile(zip).addFolder(src, p);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        int half = bytes.length / 2;
        Files.write(new File(dir, "docs.zip.001").toPath(), java.util.Arrays.copyOfRange(bytes, 0, half));
        Files.write(new File(dir, "docs.zip.002").toPath(), java.util.Arrays.copyOfRange(bytes, half, bytes.length));
        assertDocs(unzip(new File(dir, "docs.zip.001"), 87));
    }

    @Test
    public void alzAndEggArchives() throws Exception {
        assertDocs(unzip(sample("docs.alz"), 85));
        assertDocs(unzip(sample("docs.egg"), 85));
    }

    /** A locked ALZ waits for the password the prompt hands over, then unpacks with it. */
    @Test
    public void lockedAlzWaitsForItsPassword() throws Exception {
        File archive = sample("locked.alz");
        File dest = new File(dir, "locked");
        dest.mkdirs();
        UnZipServiceManager manager = UnZipServiceManager.getInstance();
        manager.restart();
        Ui.until("service bound", manager::isConnected);
        manager.unzipFile(archive, dest, 85, "UTF-8");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.until("password asked", () -> shadowOf(nm).getNotification(3002) != null);
        assertFalse(new File(dest, "docs/a.txt").exists());
        ((org.test.flashtest.serviceback.interfaces.IUnZipService) service.onBind(null)).updateNotice(service.currentWork.workId, "pw");
        Ui.until("unpacked", () -> service.currentWork.completed);
        assertDocs(dest);
    }

    /** A wrong answer to the password prompt fails the job and leaves no file behind, not even an empty one. */
    @Test
    public void wrongPasswordFailsTheJobWithNothingWritten() throws Exception {
        File src = new File(dir, "docs");
        src.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), A);
        Files.write(new File(src, "b.txt").toPath(), B);
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword("right");
        File zip = new File(dir, "secret.zip");
        new ZipFile(zip).addFolder(src, p);
        File dest = new File(dir, "secret");
        dest.mkdirs();
        UnZipServiceManager manager = UnZipServiceManager.getInstance();
        manager.restart();
        Ui.until("service bound", manager::isConnected);
        manager.unzipFile(zip, dest, 80, "UTF-8");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Ui.until("password asked", () -> shadowOf(nm).getNotification(3002) != null);
        ((org.test.flashtest.serviceback.interfaces.IUnZipService) service.onBind(null)).updateNotice(service.currentWork.workId, "wrong");
        Ui.until("job ended", () -> service.currentWork.completed);
        assertTrue(service.currentWork.paused);
        assertEquals(0, Files.walk(dest.toPath()).filter(Files::isRegularFile).count());
    }
}
