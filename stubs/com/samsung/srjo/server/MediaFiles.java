/*
 * Stand-in for the content server (not part of the app): small plain media files the
 * ContentServer stand-in serves, made in code. Images are solid-colour PNGs, audio is a 16-bit
 * mono WAV tone, a magazine issue a plain PDF of its pages.
 */
package com.samsung.srjo.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class MediaFiles {

    private static final int MAX_SIDE = 512;

    private MediaFiles() {
    }

    /**
     * A PNG of width x height (each kept within 1..512) filled with one colour.
     */
    static byte[] png(int width, int height, int rgb) {
        width = Math.max(1, Math.min(MAX_SIDE, width));
        height = Math.max(1, Math.min(MAX_SIDE, height));
        byte r = (byte) (rgb >> 16), g = (byte) (rgb >> 8), b = (byte) rgb;
        byte[] raw = new byte[height * (1 + width * 3)];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            raw[pos++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[pos++] = r;
                raw[pos++] = g;
                raw[pos++] = b;
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            idat.write(buf, 0, n);
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        ByteBuffer ihdr = ByteBuffer.allocate(13);
        ihdr.putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }

    /**
     * A WAV file (PCM, 16 bit, mono) holding a sine tone of the given frequency, faded in and out.
     */
    static byte[] wav(double seconds, int sampleRate, double frequency) {
        int samples = (int) Math.max(1, Math.round(seconds * sampleRate));
        int dataBytes = samples * 2;
        ByteBuffer bb = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes);
        bb.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        bb.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
          .putShort((short) 1).putShort((short) 1)
          .putInt(sampleRate).putInt(sampleRate * 2)
          .putShort((short) 2).putShort((short) 16);
        bb.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        int fade = Math.min(samples / 4, sampleRate / 20);
        for (int i = 0; i < samples; i++) {
            double env = 1.0;
            if (fade > 0 && i < fade) {
                env = i / (double) fade;
            } else if (fade > 0 && i >= samples - fade) {
                env = (samples - 1 - i) / (double) fade;
            }
            double v = Math.sin(2 * Math.PI * frequency * i / sampleRate) * env * 0.3;
            bb.putShort((short) Math.round(v * Short.MAX_VALUE));
        }
        return bb.array();
    }

    /**
     * A PDF with the given number of pages (at least one), each showing the title.
     */
    static byte[] pdf(String title, int pages) {
        pages = Math.max(1, pages);
        String text = title.replace("\\", "").replace("(", "").replace(")", "");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) {
            String content = "BT /F1 18 Tf 40 760 Td (" + text + " - " + (i + 1) + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (4 + 2 * i)
                    + " 0 R /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >> >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A stable colour for a name without a catalog colour.
     */
    static int colorFor(String name) {
        int h = name == null ? 0 : name.hashCode();
        return 0x404040 | (h & 0xBFBFBF);
    }

    /**
     * A stable tone between 220 and 880 Hz for a file name.
     */
    static double toneFor(String name) {
        int h = name == null ? 0 : (name.hashCode() & 0x7fffffff);
        return 220 + (h % 661);
    }

    static int parseColor(String hex, int fallback) {
        if (hex == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(hex.startsWith("#") ? hex.substring(1) : hex, 16);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
