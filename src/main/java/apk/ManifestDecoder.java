package apk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * Turns the binary AndroidManifest.xml of an apk (Android's compiled XML) back into plain XML
 * text. Attributes in the android namespace get the "android:" prefix; typed values are written
 * as decimal numbers, true/false or @0x... references.
 */
public class ManifestDecoder {

    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_START_NAMESPACE_TYPE = 0x0100;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int UTF8_FLAG = 1 << 8;

    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_STRING = 0x03;
    private static final int TYPE_INT_HEX = 0x11;
    private static final int TYPE_INT_BOOLEAN = 0x12;

    private String[] strings = new String[0];
    private final HashMap<String, String> prefixes = new HashMap<String, String>();

    public void decode(String path, PrintStream out) throws IOException {
        InputStream in = new FileInputStream(path);
        byte[] data;
        try {
            data = new byte[in.available()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        decode(data, out);
    }

    private void decode(byte[] data, PrintStream out) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (buf.getShort(0) != 0x0003) {
            throw new IOException("not a binary XML file");
        }
        out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        int pos = buf.getShort(2) & 0xffff;
        int depth = 0;
        while (pos + 8 <= data.length) {
            int type = buf.getShort(pos) & 0xffff;
            int headerSize = buf.getShort(pos + 2) & 0xffff;
            int size = buf.getInt(pos + 4);
            if (size <= 0) {
                break;
            }
            if (type == RES_STRING_POOL_TYPE) {
                readStringPool(buf, pos);
            } else if (type == RES_XML_START_NAMESPACE_TYPE) {
                String prefix = string(buf.getInt(pos + 16));
                String uri = string(buf.getInt(pos + 20));
                prefixes.put(uri, prefix);
            } else if (type == RES_XML_START_ELEMENT_TYPE) {
                int ext = pos + headerSize;
                StringBuilder sb = new StringBuilder();
                indent(sb, depth);
                sb.append('<').append(string(buf.getInt(ext + 4)));
                if (depth == 0) {
                    for (java.util.Map.Entry<String, String> ns : prefixes.entrySet()) {
                        sb.append(" xmlns:").append(ns.getValue()).append("=\"").append(ns.getKey()).append('"');
                    }
                }
                int attrStart = buf.getShort(ext + 8) & 0xffff;
                int attrSize = buf.getShort(ext + 10) & 0xffff;
                int attrCount = buf.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < attrCount; i++) {
                    int a = ext + attrStart + i * attrSize;
                    String ns = string(buf.getInt(a));
                    String name = string(buf.getInt(a + 4));
                    int rawValue = buf.getInt(a + 8);
                    int dataType = buf.get(a + 15) & 0xff;
                    int value = buf.getInt(a + 16);
                    sb.append(' ');
                    if (ns != null && prefixes.containsKey(ns)) {
                        sb.append(prefixes.get(ns)).append(':');
                    }
                    sb.append(name).append("=\"").append(escape(value(rawValue, dataType, value))).append('"');
                }
                sb.append('>');
                out.println(sb);
                depth++;
            } else if (type == RES_XML_END_ELEMENT_TYPE) {
                depth--;
                StringBuilder sb = new StringBuilder();
                indent(sb, depth);
                sb.append("</").append(string(buf.getInt(pos + headerSize + 4))).append('>');
                out.println(sb);
            }
            pos += size;
        }
        out.flush();
    }

    private String value(int rawValue, int dataType, int value) {
        if (rawValue != -1) {
            return string(rawValue);
        }
        switch (dataType) {
            case TYPE_STRING:
                return string(value);
            case TYPE_REFERENCE:
                return String.format("@0x%08X", value);
            case TYPE_INT_BOOLEAN:
                return value != 0 ? "true" : "false";
            case TYPE_INT_HEX:
                return String.format("0x%08X", value);
            default:
                return String.valueOf(value);
        }
    }

    private void readStringPool(ByteBuffer buf, int pos) {
        int count = buf.getInt(pos + 8);
        int flags = buf.getInt(pos + 16);
        int stringsStart = pos + buf.getInt(pos + 20);
        boolean utf8 = (flags & UTF8_FLAG) != 0;
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            int p = stringsStart + buf.getInt(pos + 28 + i * 4);
            if (utf8) {
                p += (buf.get(p) & 0x80) != 0 ? 2 : 1;
                int len = buf.get(p) & 0xff;
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
                    p += 2;
                } else {
                    p += 1;
                }
                byte[] b = new byte[len];
                for (int k = 0; k < len; k++) {
                    b[k] = buf.get(p + k);
                }
                strings[i] = new String(b, java.nio.charset.StandardCharsets.UTF_8);
            } else {
                int len = buf.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (buf.getShort(p + 2) & 0xffff);
                    p += 4;
                } else {
                    p += 2;
                }
                char[] c = new char[len];
                for (int k = 0; k < len; k++) {
                    c[k] = buf.getChar(p + k * 2);
                }
                strings[i] = new String(c);
            }
        }
    }

    private String string(int index) {
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    private static void indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
