/*
 * Part of the replacement for the SDK's REST server, written for tests and example runs: reads the
 * multipart/form-data body of a message upload (parts "file", "message", "picFile", "picThumbFile").
 */
package com.tordemex.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small multipart/form-data reader. */
final class Multipart {

    /** One part: its form name, Content-Type (or null) and raw bytes. */
    static final class Part {
        final String name;
        final String contentType;
        final byte[] data;

        Part(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() { }

    /** A parameter of a header value, quoted or not: param("form-data; name=\"x\"", "name") is "x". */
    static String param(String headerValue, String key) {
        if (headerValue == null) return null;
        Matcher m = Pattern.compile("(?i)(?:^|;)\\s*" + Pattern.quote(key) + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))")
                .matcher(headerValue);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    /**
     * The parts by name. The body is read as ISO-8859-1, which maps each byte to one char, so the
     * search works on binary data and the bytes come back unchanged. The SDK's MultipartRequest
     * writes one CRLF more before the closing delimiter than RFC 2046 asks for, so a CRLF that ends
     * the last part is dropped.
     */
    static Map<String, Part> parse(byte[] body, String boundary) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = delimiterAt(all, delimiter, 0);
        if (pos < 0) throw new IllegalArgumentException("no multipart boundary in the body");
        while (!all.startsWith("--", pos + delimiter.length())) {
            int headerStart = all.indexOf("\r\n", pos) + 2;
            int headerEnd = all.startsWith("\r\n", headerStart) ? headerStart : all.indexOf("\r\n\r\n", headerStart);
            int dataStart = headerEnd == headerStart ? headerStart + 2 : headerEnd + 4;
            int next = headerStart < 2 || headerEnd < 0 ? -1 : delimiterAt(all, "\r\n" + delimiter, dataStart - 2);
            if (next < 0) throw new IllegalArgumentException("truncated multipart body");
            int dataEnd = Math.max(next, dataStart);
            if (all.startsWith("--", next + 2 + delimiter.length()) && all.startsWith("\r\n", next - 2)
                    && next - 2 >= dataStart) {
                dataEnd -= 2;
            }
            String disposition = null;
            String contentType = null;
            String headers = new String(all.substring(headerStart, headerEnd).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Content-Disposition")) disposition = value;
                if (name.equalsIgnoreCase("Content-Type")) contentType = value;
            }
            String name = param(disposition, "name");
            if (name != null) {
                byte[] data = all.substring(dataStart, dataEnd).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name, new Part(name, contentType, data));
            }
            pos = next + 2;
        }
        return parts;
    }

    /** The next delimiter from {@code from}: the boundary line must end there ("--", blanks or CRLF follow). */
    private static int delimiterAt(String all, String delimiter, int from) {
        for (int at = all.indexOf(delimiter, from); at >= 0; at = all.indexOf(delimiter, at + 1)) {
            int end = at + delimiter.length();
            if (all.startsWith("--", end) || all.startsWith("\r\n", end) || all.startsWith(" ", end)
                    || all.startsWith("\t", end)) {
                return at;
            }
        }
        return -1;
    }
}
