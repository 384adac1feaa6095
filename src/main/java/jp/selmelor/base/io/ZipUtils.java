/*
 * Writes a list of files into a ZIP archive with a comment, reads that comment back by scanning
 * the end of the file, and extracts chosen entries to given paths. Each method reports failure
 * through a null or false result rather than an exception.
 */
package jp.selmelor.base.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    /**
     * The four-byte marker that findZipComment searches for in the file tail.
     */
    private static final byte[] ZIPEXTRA_ENDKEY = new byte[]{0x50, 0x4b, 0x05, 0x06};

    public static String readZipComment(final File file) {
        String result = null;
        try (InputStream is = new FileInputStream(file)) {
            // Reads at most the last 8192 bytes, or the whole file if it is smaller; for a
            // 10,000-byte file it skips 1,808 bytes and reads 8,192. An empty file reads nothing
            // and yields null.
            final int fLen = (int) file.length();
            final byte[] tail = new byte[Math.min(fLen, 8192)];
            is.skip(fLen - tail.length);
            // A single read may fill less than the buffer, so readLen is passed on and only the
            // filled bytes are scanned.
            int readLen = is.read(tail);
            if (readLen > 0) {
                result = findZipComment(tail, readLen);
            }
        } catch (Exception e) {
            e.toString();
        }
        return result;
    }

    private static String findZipComment(final byte[] data, final int len) {
        final int tailLen = Math.min(data.length, len);
        // Scans backwards from the last offset that leaves room for 22 bytes, so the marker
        // closest to the end wins.
        for (int retIdx = tailLen - 22; retIdx >= 0; retIdx--) {
            boolean found = true;
            for (int i = 0; i < 4; i++) {
                if (data[retIdx + i] != ZIPEXTRA_ENDKEY[i]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                // comment length is an unsigned little-endian 16-bit value
                final int commentSize = (data[retIdx + 20] & 0xff) + ((data[retIdx + 21] & 0xff) * 256);
                // Clips the length to the bytes actually present after the 22-byte record.
                // Example: tailLen 100 with the marker at 70 leaves 8 bytes, so a declared size of
                // 5 returns bytes 92 to 96 as text in the platform default charset.
                final int realSize = tailLen - retIdx - 22;
                return new String(data, retIdx + 22, Math.min(commentSize, realSize));
            }
        }
        return null;
    }

    /**
     * Keys are entry base names and values are output paths, so an entry inside a folder matches
     * by its last path segment, and two entries with the same base name write to the same path,
     * the later one overwriting. Returns true once any entry was written, even if a later step
     * throws.
     */
    public static boolean extractEntries(final File srcZipFile, final Map<String, String> entries) {
        boolean extracted = false;
        try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(srcZipFile))) {
            ZipEntry zEntry;
            while ((zEntry = zipStream.getNextEntry()) != null) {
                final File zFile = new File(zEntry.getName());
                if (entries.containsKey(zFile.getName())) {
                    try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(entries.get(zFile.getName())))) {
                        int len;
                        final byte[] buffer = new byte[1024];
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((len = zipStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }
                    }
                    zipStream.closeEntry();
                    extracted = true;
                }
            }
        } catch (final FileNotFoundException e) {
            e.toString();
        } catch (final IOException e) {
            e.toString();
        }
        return extracted;
    }

    /**
     * Files that do not exist are skipped. Entries are named by base name only, so two files with
     * the same name in different folders make ZipOutputStream throw a ZipException, an
     * IOException, and the method returns false.
     */
    public static boolean createZip(final List<File> files, final File dstZipFile, final String comment) {
        final byte[] buffer = new byte[1024];
        try (ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(dstZipFile))) {
            // Stored at the end of the archive, where readZipComment looks for it.
            zipStream.setComment(comment);
            for (final File file : files) {
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        zipStream.putNextEntry(new ZipEntry(file.getName()));
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            zipStream.write(buffer, 0, len);
                        }
                    }
                    zipStream.closeEntry();
                }
            }
        } catch (final FileNotFoundException e) {
            e.toString();
            return false;
        } catch (final IOException e) {
            e.toString();
            return false;
        }
        // Reached only when every file was written.
        return dstZipFile.exists();
    }
}
