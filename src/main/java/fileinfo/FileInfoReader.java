package fileinfo;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.details.DetailItem;

import org.dalvero.zipperplus.R;
import org.test.flashtest.ImageViewerApp;

import torrent.InvalidBEncodingException;

/**
 * Detail rows of a .torrent file: the name, total size and file count of its content, the
 * tracker, the creation date and the comment, read from the file's bencoded metainfo.
 */
public abstract class FileInfoReader {

    public static void readInfo(File file, ArrayList items, AtomicBoolean cancelled) throws IOException {
        Object root;
        InputStream in = new FileInputStream(file);
        try {
            root = new Decoder(in).next();
        } finally {
            in.close();
        }
        if (cancelled.get() || !(root instanceof Map)) {
            return;
        }
        Map meta = (Map) root;
        Context context = ImageViewerApp.getInstance();
        Object infoObj = meta.get("info");
        if (infoObj instanceof Map) {
            Map info = (Map) infoObj;
            add(items, context.getString(R.string.title), text(info.get("name")));
            long size = 0;
            int count = 1;
            if (info.get("files") instanceof List) {
                List files = (List) info.get("files");
                count = files.size();
                for (Object f : files) {
                    if (f instanceof Map && ((Map) f).get("length") instanceof Long) {
                        size += (Long) ((Map) f).get("length");
                    }
                }
            } else if (info.get("length") instanceof Long) {
                size = (Long) info.get("length");
            }
            add(items, context.getString(R.string.torrent_size), Formatter.formatFileSize(context, size));
            add(items, context.getString(R.string.torrent_files), String.valueOf(count));
        }
        add(items, context.getString(R.string.torrent_tracker), text(meta.get("announce")));
        if (meta.get("creation date") instanceof Long) {
            Date date = new Date((Long) meta.get("creation date") * 1000L);
            add(items, context.getString(R.string.torrent_created), DateFormat.getDateTimeInstance().format(date));
        }
        add(items, context.getString(R.string.torrent_comment), text(meta.get("comment")));
    }

    private static void add(ArrayList items, String label, String value) {
        if (value != null && value.length() > 0) {
            items.add(new DetailItem(label, value));
        }
    }

    private static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8) : null;
    }

    /** Bencode reader: integers become Long, strings byte[], lists List and dictionaries Map. */
    private static class Decoder {
        private final InputStream in;

        Decoder(InputStream in) {
            this.in = in;
        }

        Object next() throws IOException {
            return value(read());
        }

        private int read() throws IOException {
            int c = in.read();
            if (c < 0) {
                throw new InvalidBEncodingException("unexpected end of data");
            }
            return c;
        }

        private Object value(int c) throws IOException {
            if (c == 'i') {
                return number('e', read());
            } else if (c == 'l') {
                List<Object> list = new ArrayList<Object>();
                for (int n = read(); n != 'e'; n = read()) {
                    list.add(value(n));
                }
                return list;
            } else if (c == 'd') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                for (int n = read(); n != 'e'; n = read()) {
                    String key = new String((byte[]) value(n), java.nio.charset.StandardCharsets.UTF_8);
                    map.put(key, value(read()));
                }
                return map;
            } else if (c >= '0' && c <= '9') {
                long length = number(':', c);
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new InvalidBEncodingException("bad string length " + length);
                }
                byte[] bytes = new byte[(int) length];
                int off = 0;
                while (off < bytes.length) {
                    int r = in.read(bytes, off, bytes.length - off);
                    if (r < 0) {
                        throw new InvalidBEncodingException("unexpected end of data");
                    }
                    off += r;
                }
                return bytes;
            }
            throw new InvalidBEncodingException("unexpected character '" + (char) c + "'");
        }

        /** Reads a decimal number whose first character is c, up to the terminator. */
        private long number(char terminator, int c) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (; c != terminator; c = read()) {
                sb.append((char) c);
            }
            try {
                return Long.parseLong(sb.toString());
            } catch (NumberFormatException e) {
                throw new InvalidBEncodingException("bad number " + sb);
            }
        }
    }
}
