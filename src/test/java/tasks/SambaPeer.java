package tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Debian's smbd on 127.0.0.1 with its own configuration in a temp folder: SMB1 allowed, one
 * writable share "share", user root with the password "pass". It runs in a process group of its
 * own: smbd signals its whole group when it ends.
 */
public class SambaPeer {
    public final File dir;
    public final File share;
    public final int port;
    private final Process process;

    public SambaPeer() throws Exception {
        dir = Files.createTempDirectory("samba").toFile();
        share = new File(dir, "share");
        for (String sub : new String[]{"share", "pid", "lock", "state", "cache", "private", "log"}) {
            new File(dir, sub).mkdirs();
        }
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(dir, "smb.conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("[global]\n server min protocol = NT1\n ntlm auth = ntlmv1-permitted\n"
                    + " interfaces = lo\n bind interfaces only = yes\n disable netbios = yes\n"
                    + " smb ports = " + port + "\n pid directory = " + dir + "/pid\n lock directory = " + dir + "/lock\n"
                    + " state directory = " + dir + "/state\n cache directory = " + dir + "/cache\n"
                    + " private dir = " + dir + "/private\n log file = " + dir + "/log/log.%m\n"
                    + "[share]\n path = " + share + "\n read only = no\n force user = root\n");
        }
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", "root")
                .redirectErrorStream(true).start();
        add.getOutputStream().write("pass\npass\n".getBytes());
        add.getOutputStream().close();
        add.waitFor();
        process = new ProcessBuilder("smbd", "-F", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "log/smbd.out")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("smbd did not start");
    }

    /** The account address as the user types it: host, port and share. */
    public String address() {
        return "127.0.0.1:" + port + "/share/";
    }

    public void stop() {
        process.destroy();
    }
}
