package org.test.flashtest.zip.org.apache.tools.zip.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PasswordZipFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File encryptedZip() throws Exception {
        File text = tmp.newFile("note.txt");
        Files.write(text.toPath(), "hello zip".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "secret.zip");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        params.setPassword("right");
        new ZipFile(zip).addFile(text, params);
        return zip;
    }

    @Test
    public void encryptedEntryReadsWithItsPasswordAndAWrongOneIsReported() throws Exception {
        File zip = encryptedZip();

        PasswordZipFile zipFile = new PasswordZipFile(zip);
        Enumeration entries = zipFile.getEntries();
        PasswordZipEntry entry = (PasswordZipEntry) entries.nextElement();
        assertEquals("note.txt", entry.getName());
        assertTrue(entry.isEncrypted());

        zipFile.setPassword("right", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = zipFile.getInputStream(entry, new byte[4096])) {
            in.transferTo(out);
        }
        assertEquals("hello zip", out.toString(StandardCharsets.UTF_8));

        PasswordZipFile wrong = new PasswordZipFile(zip);
        PasswordZipEntry same = (PasswordZipEntry) wrong.getEntries().nextElement();
        wrong.setPassword("wrong", null);
        try (InputStream in = wrong.getInputStream(same, new byte[4096])) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (ZipPasswordException expected) {
            return;
        }
        fail("a wrong password must be reported");
    }
}
