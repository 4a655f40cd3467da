// A stand-in for the app's own server, written from the app's calls: the HTML pages its WebViews load and plain site images.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Pages {
    private Pages() {
    }

    static byte[] html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;color:#222}"
                + ".row{margin:6px 0}.bar{background:#2e7d32;height:14px;color:#fff;font-size:11px;padding-left:4px}"
                + "</style></head><body><h1>" + title + "</h1>" + body + "</body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }

    /** One labelled horizontal bar per row, scaled to the largest value. */
    static String bars(Map<String, Integer> rows) {
        int max = Math.max(1, rows.isEmpty() ? 1 : Collections.max(rows.values()));
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Integer> row : rows.entrySet())
            out.append("<div class=\"row\">").append(row.getKey())
                    .append("<div class=\"bar\" style=\"width:").append(Math.max(2, 100 * row.getValue() / max))
                    .append("%\">").append(row.getValue()).append("</div></div>");
        return out.toString();
    }

    /** A 48x48 PNG of one solid colour picked from the name, so different sites look different. */
    static byte[] png(String name) {
        // each channel between 0x40 and 0xbf: never too dark or too light
        int size = 48, rgb = 0x404040 + (name.hashCode() & 0x7f7f7f);
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    z.write(0); // filter: none
                    for (int x = 0; x < size; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
