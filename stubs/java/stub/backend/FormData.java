// Part of the cloud-phone service stand-in (CloudPhoneServer), written for this project:
// reads the request bodies the app sends (okhttp MultipartBody forms, url-encoded forms, query
// strings).
package stub.backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class FormData {
    /** Text fields by name. */
    final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts by field name. */
    final Map<String, FilePart> files = new LinkedHashMap<>();

    static final class FilePart {
        final String fileName;
        final byte[] bytes;

        FilePart(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** Parses a body by its Content-Type; other types give an empty form. */
    static FormData parse(String contentType, byte[] body) {
        FormData form = new FormData();
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("multipart/form-data")) {
            form.parseMultipart(boundary(contentType), body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form.fields.putAll(urlDecoded(new String(body, StandardCharsets.UTF_8)));
        }
        return form;
    }

    /** "a=1&b=%E4%B8%AD" → {a=1, b=中}; null gives an empty map. */
    static Map<String, String> urlDecoded(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String boundary(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        return "";
    }

    /**
     * Parts are separated by "--boundary"; each has headers, an empty line, then its bytes up
     * to the CRLF before the next separator.
     */
    private void parseMultipart(String boundary, byte[] body) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = new byte[next - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new FilePart(fileName, content));
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    /** The quoted value of key="…" in a Content-Disposition line, or null. */
    private static String param(String line, String key) {
        String marker = " " + key + "=\"";
        int i = line.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = line.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int from = i + marker.length();
        int end = line.indexOf('"', from);
        return end < 0 ? null : line.substring(from, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
