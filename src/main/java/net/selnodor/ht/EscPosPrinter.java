/*
 * Builds ESC/POS command byte arrays for text lines, blank feeds, QR symbols and raster bitmaps,
 * plus a dash divider sized to the paper width. Every builder writes into a ByteArrayOutputStream
 * and returns the bytes for the caller to send; nothing reaches the printer here. text runs each
 * line through shouldSkipText, which drops blank lines, navigation and menu labels, and lines that
 * look like script code. Each builder emits center alignment before its content and ends with a
 * line feed.
 */
package net.selnodor.ht;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class EscPosPrinter {

    public static final byte[] INIT = new byte[]{0x1B, 0x40};
    public static final byte[] ALIGN_LEFT = new byte[]{0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = new byte[]{0x1B, 0x61, 0x01};
    public static final byte[] ALIGN_RIGHT = new byte[]{0x1B, 0x61, 0x02};
    public static final byte[] FEED_LINE = new byte[]{0x0A};
    public static final byte[] CUT_PAPER = new byte[]{0x1D, 0x56, 0x01};

    /**
     * Matches on the trimmed, upper-cased line, so the checks ignore case, except the script-start
     * tests, which compare the trimmed original and catch only lower-case keywords. Example: "
     * Router: main" is skipped by the prefix check, and a line that is just "Back" is skipped, but
     * "Back office" passes all three groups and prints.
     */
    public static boolean shouldSkipText(String text) {
        if (text == null) return true;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return true;

        String upper = trimmed.toUpperCase();
        
        // 1. Block exact and prefix matches for navigation and menus
        if (upper.startsWith("BATCH") || upper.startsWith("ROUTER") || upper.startsWith("TEMPLATE") || 
            upper.startsWith("QR PRINT") || upper.startsWith("MODE") || upper.startsWith("SINGLE MODE") || 
            upper.startsWith("BULK MODE")) {
            return true;
        }

        // 2. Block if contains specific UI or code snippets
        if (upper.contains("BATCH:") || upper.contains("ROUTER:") || upper.contains("TEMPLATE:") || 
            upper.contains("QR PRINT") || upper.contains("SINGLE MODE") || upper.contains("BULK MODE") || 
            upper.contains("LOGOUT") || upper.contains("DASHBOARD") || 
            upper.equals("PRINT") || upper.equals("BACK") || upper.equals("SETTINGS") || upper.equals("HOME")) {
            return true;
        }

        // 3. Block if it looks like code
        if (upper.contains("FUNCTION(") || upper.contains("FUNCTION ") || upper.contains("VAR ") || 
            upper.contains("DOCUMENT.") || upper.contains("WINDOW.") || upper.contains("QUERYSELECTOR") || 
            upper.contains("HOTTOOLSINJECTED") || upper.contains("JAVASCRIPT:") || trimmed.startsWith("function") || 
            trimmed.startsWith("var ") || trimmed.startsWith("let ") || trimmed.startsWith("const ") ||
            trimmed.startsWith("//") || trimmed.startsWith("/*")) {
            return true;
        }

        return false;
    }

    /**
     * Uses 48 dashes for widths of 500 dots or more and 32 otherwise; for example, 576 gives 48
     * and 384 gives 32.
     */
    public static String getDivider(int paperWidth) {
        int chars = (paperWidth >= 500) ? 48 : 32;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars; i++) sb.append("-");
        return sb.toString();
    }

    /**
     * Centers each line and sets its print mode with one ESC ! byte. Bold, double width and double
     * height each OR in their own bit, so all three together give 0x38. Lines are encoded as UTF-8
     * with no code page command, and each kept line ends in a feed.
     */
    public static byte[] text(String text, boolean bold, boolean doubleWidth, boolean doubleHeight) {
        if (text == null) return new byte[0];
        
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int printMode = 0x00;
            if (bold) printMode |= 0x08;
            if (doubleWidth) printMode |= 0x20;
            if (doubleHeight) printMode |= 0x10;

            // Split by newline to ensure filtering applies to each line
            String[] lines = text.split("\n");
            boolean anyPrinted = false;
            for (String line : lines) {
                if (shouldSkipText(line)) continue;
                
                bos.write(ALIGN_CENTER);
                bos.write(new byte[]{0x1B, 0x21, (byte) printMode});
                bos.write(line.getBytes(Charset.forName("UTF-8")));
                bos.write(FEED_LINE);
                anyPrinted = true;
            }
            
            // If everything was filtered out but the original text was supposed to be a legitimate single-line string
            if (!anyPrinted && !shouldSkipText(text)) {
                bos.write(ALIGN_CENTER);
                bos.write(new byte[]{0x1B, 0x21, (byte) printMode});
                bos.write(text.getBytes(Charset.forName("UTF-8")));
                bos.write(FEED_LINE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    /**
     * Each blank line costs two commands, a center alignment and a line feed; zero or negative
     * counts return an empty array.
     */
    public static byte[] feed(int lines) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < lines; i++) {
            try {
                bos.write(ALIGN_CENTER);
                bos.write(FEED_LINE);
            } catch (Exception e) {}
        }
        return bos.toByteArray();
    }

    /**
     * Uses the GS ( k QR sequence: set model, module size and error level, store the data, then
     * print it. A null data string still yields the centered line feed but no symbol.
     */
    public static byte[] qrCode(String data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(ALIGN_CENTER);
            if (data != null) {
                byte[] dataBytes = data.getBytes(Charset.forName("UTF-8"));
                // The store-command length counts the three bytes 49 80 48 after pL pH plus the
                // data, split into low and high bytes. "ABC" gives 6 (pL 6, pH 0); 300 data bytes
                // give 303 (pL 47, pH 1).
                int len = dataBytes.length + 3;
                byte pL = (byte) (len % 256);
                byte pH = (byte) (len / 256);
                
                // GS ( k 4 0 49 65 50 0 : Model 2, GS ( k 3 0 49 67 6 : module size 6,
                // GS ( k 3 0 49 69 49 : error correction M
                bos.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
                bos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06});
                bos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
                // GS ( k pL pH 49 80 48 [data] : Store data
                bos.write(new byte[]{0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30});
                bos.write(dataBytes);
                // GS ( k 3 0 49 81 48 : Print the stored symbol
                bos.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
            }
            bos.write(ALIGN_CENTER);
            bos.write(FEED_LINE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public static byte[] bitmap(Bitmap bmp) {
        return bitmap(bmp, 384);
    }

    /**
     * Scales the image to the target dot width, then emits it as one GS v 0 raster block, one bit
     * per dot, with the most significant bit leftmost.
     */
    public static byte[] bitmap(Bitmap bmp, int paperWidth) {
        if (bmp == null) return new byte[0];
        
        // Any positive paperWidth is used as given, so the 500-dot test only matters for zero or
        // negative widths, which get 384.
        int safeWidth = paperWidth >= 500 ? 576 : 384;
        if(paperWidth > 0) safeWidth = paperWidth;

        // Resize to prevent overflow
        if (bmp.getWidth() != safeWidth) {
            // Keeps the aspect ratio and truncates the height: an 800x400 image at 384 dots gives
            // ratio 0.48 and height 192.
            float ratio = (float) safeWidth / bmp.getWidth();
            int height = (int) (bmp.getHeight() * ratio);
            bmp = Bitmap.createScaledBitmap(bmp, safeWidth, height, true);
        }
        
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        
        // Rounds up to whole bytes, and pad bits past the last column stay 0 (white); 384 dots
        // give 48 bytes.
        int bytesPerLine = (width + 7) / 8;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(ALIGN_CENTER);
            // GS v 0 m xL xH yL yH
            int xL = bytesPerLine % 256;
            int xH = bytesPerLine / 256;
            int yL = height % 256;
            int yH = height / 256;
            
            bos.write(new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) xL, (byte) xH, (byte) yL, (byte) yH});
            
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < bytesPerLine; x++) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int px = x * 8 + bit;
                        if (px < width) {
                            int color = bmp.getPixel(px, y);
                            // Weighted gray value; anything darker than 128 prints as a black dot.
                            int gray = (int)(Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114);
                            if (gray < 128) b |= (1 << (7 - bit));
                        }
                    }
                    bos.write(b);
                }
            }
            
            bos.write(ALIGN_CENTER);
            bos.write(FEED_LINE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }
}
