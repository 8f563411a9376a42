/*
 * Turns a print payload string into a single ESC/POS byte array, sizing images and dividers to the
 * paper width saved in PrinterSettings. renderVoucherJson chooses one of four paths: a
 * "voucherImages" array of base64 images, a "vouchers" array of objects, one voucher object, or,
 * when the string is not a JSON object, raw text printed line by line. Voucher objects go through
 * renderSingleVoucher, which lays out a divider, the profile, price and duration, the credentials
 * and a QR code, using formatKeyValue to spread price and duration across one line. A run that
 * finishes without error puts the init header before every path and the feed-and-cut trailer after
 * it.
 */
package net.selnodor.ht;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders JSON voucher payloads into ESC/POS byte streams.
 */
public class VoucherRenderer {

    private static final String TAG = "VoucherRenderer";

    public static byte[] renderVoucherJson(Context context, String jsonString) {
        // Read once, so every bitmap and divider in this call uses the same width.
        int paperWidth = PrinterSettings.getPaperWidth(context);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Any exception that reaches the outer catch is logged, and the bytes written so far are
        // returned without the feed and cut.
        try {
            // Initialize printer and set center alignment
            buffer.write(EscPosPrinter.INIT);
            buffer.write(EscPosPrinter.ALIGN_CENTER);

            // A parse failure leaves json null and selects the raw text path; this also covers
            // text holding a JSON array.
            JSONObject json = null;
            try {
                json = new JSONObject(jsonString);
            } catch (Exception e) {
                // If it's not a JSON, it might be a raw print received directly.
                // We'll parse it line by line, assuming it has already been formatted.
            }

            if (json != null) {
                // "voucherImages" is tested first, so an object with both keys never renders its
                // "vouchers".
                if (json.has("voucherImages")) {
                    JSONArray vouchers = json.getJSONArray("voucherImages");
                    for (int i = 0; i < vouchers.length(); i++) {
                        String imgBase64 = vouchers.getString(i);
                        if (imgBase64 != null && !imgBase64.isEmpty()) {
                            try {
                                String cleanBase64 = imgBase64;
                                // Drops a data URI prefix by keeping only the text after the first
                                // comma, e.g. "data:image/png;base64,AAAA" becomes "AAAA".
                                if (cleanBase64.contains(",")) {
                                    cleanBase64 = cleanBase64.split(",")[1];
                                }
                                byte[] imageData = Base64.decode(cleanBase64, Base64.DEFAULT);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                // decodeByteArray returns null for bytes it cannot decode, and
                                // such an image is skipped without output.
                                if (bitmap != null) {
                                    buffer.write(EscPosPrinter.ALIGN_CENTER);
                                    buffer.write(EscPosPrinter.bitmap(bitmap, paperWidth));
                                }
                            } catch (Exception imgEx) {
                                // Each image has its own catch, so bad base64 is logged and the
                                // loop goes on to the next image.
                                Log.e(TAG, "Error decoding voucher image base64: " + imgEx.getMessage());
                            }
                        }
                        if (i < vouchers.length() - 1) {
                            buffer.write(new byte[] {}); // No extra feed between images
                        }
                    }
                } else if (json.has("vouchers")) {
                    JSONArray vouchers = json.getJSONArray("vouchers");
                    for (int i = 0; i < vouchers.length(); i++) {
                        // getJSONObject throws for an element that is not an object, which ends
                        // the whole render in the outer catch, skipping the remaining vouchers and
                        // the trailer.
                        JSONObject v = vouchers.getJSONObject(i);
                        renderSingleVoucher(buffer, v, paperWidth);
                        if (i < vouchers.length() - 1) {
                            buffer.write(new byte[] {}); // No extra feed between vouchers
                        }
                    }
                } else {
                    // With neither array key, the top-level object is itself treated as one
                    // voucher.
                    renderSingleVoucher(buffer, json, paperWidth);
                }
            } else {
                // Not JSON, so print the raw text line by line.
                String rawText = jsonString;
                if (rawText.startsWith("<")) {
                    // Turns each tag into a newline, merges runs of newlines and trims, e.g.
                    // "<p>A</p><p>B</p>" becomes "A\nB".
                    rawText = rawText.replaceAll("<[^>]*>", "\n").replaceAll("\n+", "\n").trim();
                }
                String[] lines = rawText.split("\n");
                for (String line : lines) {
                    // Lines rejected by shouldSkipText are dropped, and each kept line is trimmed
                    // and re-centred.
                    if (!EscPosPrinter.shouldSkipText(line)) {
                        buffer.write(EscPosPrinter.ALIGN_CENTER);
                        buffer.write(EscPosPrinter.text(line.trim(), false, false, false));
                    }
                }
            }

            // End print layout
            buffer.write(EscPosPrinter.ALIGN_CENTER);
            buffer.write(EscPosPrinter.feed(3));
            // Three line feeds come before the cut command.
            buffer.write(EscPosPrinter.CUT_PAPER);

        } catch (Exception e) {
            Log.e(TAG, "Error rendering voucher JSON: " + e.getMessage(), e);
        }

        return buffer.toByteArray();
    }

    /**
     * Catches its own exceptions so that a failing voucher does not stop the others, though any
     * bytes it has already written stay in the buffer.
     */
    private static void renderSingleVoucher(ByteArrayOutputStream buffer, JSONObject v, int paperWidth) {
        try {
            // optString returns the given default for missing keys, so every absent field becomes
            // an empty string and the checks below only test emptiness.
            String code = v.optString("code", "");
            String password = v.optString("password", "");
            String profile = v.optString("profile", "");
            String price = v.optString("price", "");
            String timeLimit = v.optString("timeLimit", "");
            String qrImage = v.optString("qrImage", "");

            String widthLine = EscPosPrinter.getDivider(paperWidth);

            // If code is a preformatted text block, print it as is
            if (code.contains("\n") && profile.isEmpty() && price.isEmpty() && timeLimit.isEmpty() && password.isEmpty()) {
                String[] lines = code.split("\n");
                buffer.write(EscPosPrinter.ALIGN_CENTER);
                buffer.write(EscPosPrinter.text(widthLine, false, false, false));
                for (String line : lines) {
                    if (!EscPosPrinter.shouldSkipText(line)) {
                        buffer.write(EscPosPrinter.ALIGN_CENTER);
                        buffer.write(EscPosPrinter.text(line.trim(), false, false, false));
                    }
                }
                buffer.write(EscPosPrinter.ALIGN_CENTER);
                buffer.write(EscPosPrinter.text(widthLine, false, false, false));
                return;
            }

            // Normal layout: divider, profile, price and duration, blank line, credentials, QR,
            // then a closing divider.
            buffer.write(EscPosPrinter.ALIGN_CENTER);
            buffer.write(EscPosPrinter.text(widthLine, false, false, false));

            // Print Profile Name
            if (!profile.isEmpty() && !EscPosPrinter.shouldSkipText(profile)) {
                buffer.write(EscPosPrinter.ALIGN_CENTER);
                buffer.write(EscPosPrinter.text(profile, true, false, false));
            }

            // Print Price and Duration
            if (!price.isEmpty() || !timeLimit.isEmpty()) {
                String priceText = !price.isEmpty() ? "Price: " + price : "";
                String durationText = !timeLimit.isEmpty() ? "Duration: " + timeLimit : "";
                String keyValueLine = formatKeyValue(priceText, durationText, paperWidth);
                if (!EscPosPrinter.shouldSkipText(keyValueLine)) {
                    buffer.write(EscPosPrinter.ALIGN_CENTER);
                    buffer.write(EscPosPrinter.text(keyValueLine, false, false, false));
                }
            }

            // The blank feed separating the header from the credentials is written only if some
            // header field was non-empty.
            if (!profile.isEmpty() || !price.isEmpty() || !timeLimit.isEmpty()) {
                buffer.write(EscPosPrinter.feed(1));
            }

            // Print Username / Password / Code
            if (!code.isEmpty() && !EscPosPrinter.shouldSkipText(code)) {
                buffer.write(EscPosPrinter.ALIGN_CENTER);
                // With a password, user and password go on two labelled bold lines; without one,
                // the code alone is printed with all three flags set.
                if (!password.isEmpty()) {
                    buffer.write(EscPosPrinter.text("User: " + code, true, false, false));
                    buffer.write(EscPosPrinter.text("Pass: " + password, true, false, false));
                } else {
                    buffer.write(EscPosPrinter.text(code, true, true, true));
                }
                buffer.write(EscPosPrinter.feed(1));
            }

            // Print or generate native QR Code
            if (!qrImage.isEmpty()) {
                try {
                    String cleanBase64 = qrImage;
                    if (cleanBase64.contains(",")) {
                        cleanBase64 = cleanBase64.split(",")[1];
                    }
                    byte[] imageData = Base64.decode(cleanBase64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    if (bitmap != null) {
                        buffer.write(EscPosPrinter.ALIGN_CENTER);
                        buffer.write(EscPosPrinter.bitmap(bitmap, paperWidth));
                    }
                } catch (Exception qrEx) {
                    Log.e(TAG, "Error decoding QR base64: " + qrEx.getMessage());
                }
            } else if (!code.isEmpty() && password.isEmpty()) {
                // Generate native ESC/POS QR code
                buffer.write(EscPosPrinter.ALIGN_CENTER);
                buffer.write(EscPosPrinter.qrCode(code));
            }

            buffer.write(EscPosPrinter.ALIGN_CENTER);
            buffer.write(EscPosPrinter.text(widthLine, false, false, false));

        } catch (Exception e) {
            Log.e(TAG, "Error rendering single voucher: " + e.getMessage(), e);
        }
    }

    /**
     * Formats key-value pairs at opposite ends of 32 or 48 columns.
     */
    private static String formatKeyValue(String left, String right, int paperWidth) {
        // A paperWidth of 500 or more means 48 columns, otherwise 32, so 576 maps to 48 and 384 to
        // 32.
        int maxCols = paperWidth >= 500 ? 48 : 32;
        
        // A side that is null, empty or only its label counts as absent, and the other side is
        // returned alone.
        if (right == null || right.isEmpty() || right.equals("Duration: ")) {
            return left;
        }
        if (left == null || left.isEmpty() || left.equals("Price: ")) {
            return right;
        }
        
        int textLen = left.length() + right.length();
        if (textLen >= maxCols) {
            // Pairs that fill the line or more are joined with one space and are not truncated.
            return left + " " + right;
        }
        
        StringBuilder sb = new StringBuilder(left);
        // E.g. "Price: 5" (8 chars) and "Duration: 1h" (12 chars) at 32 columns get 12 spaces
        // between them, giving exactly 32 characters.
        int paddingCount = maxCols - textLen;
        for (int i = 0; i < paddingCount; i++) {
            sb.append(" ");
        }
        sb.append(right);
        return sb.toString();
    }
}
