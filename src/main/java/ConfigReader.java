/*
 * Loads two bundled resources on construction: w.w gives a serial and may extend the static
 * version string, then u.u is read for count records, leaving the first string of the last one in
 * label. Both readers print and swallow I/O errors, so a short or absent resource leaves fields as
 * they were read before the failure.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Reads the key resource (w.w) and the entry resource (u.u)
public final class ConfigReader {

    private static String version = "J 236";

    /**
     * First int of w.w as decimal text; the constructor replaces it with "NOFILE" whenever readKey
     * returns null, including when a read fails partway.
     */
    private String serial = null;

    public static int status = 0;

    public static String label = null;

    /**
     * Number of records loadEntries reads; at 1, label comes from the first record.
     */
    public static int count = 1;

    private static String gameName = "\u6e38\u620f\u540d";

    private static final String[] MSG = {
            "\u539f\u56e0\u53ef\u80fd\u5982\u4e0b:", // 0
            "\u5e76\u975e\u4e2d\u56fd\u79fb\u52a8\u7528\u6237", // 1
            "\u7535\u8bdd\u5361\u5df2\u7ecf\u8fc7\u671f", // 2
            "\u4f59\u989d\u4e0d\u8db3", // 3
            "\u4fe1\u53f7\u4e0d\u8db3", // 4
            "\u5176\u5b83" // 5
    };

    private static final String PAYMENT_HELP =
            "\u5982\u679c\u6309\u652f\u4ed8\u540e,\u76f4\u63a5\u8f6c\u5230\u7528\u6237\u53d6\u6d88\u9875\u9762,\u8bf7\u6309\u4e0b\u9762\u6b65\u9aa4\u8bbe\u7f6e:^\u5b8c\u5168\u9000\u51fa\u6e38\u620f,\u7136\u540e\u6e38\u620f->"
            + gameName + "->\u53f3\u8f6f\u952e\u66f4\u591a->\u6743\u9650->\u4fe1\u606f\u529f\u80fd->"
            + "\u9009\u62e9'\u6bcf\u6b21\u8be2\u95ee'," + "\u518d\u91cd\u65b0\u6253\u5f00'" + gameName + "'\u5c31\u53ef\u4ee5\u4ed8\u8d39,\u5e76\u8fdb\u884c\u6e38\u620f."
            + "^\u672c\u6e38\u620f\u6536\u8d39\u6682\u65f6\u4e0d\u652f\u6301\u7d22\u7231K700C,K300C,\u8bfa\u57fa\u4e9a\u7684QD\u548c7650";

    public ConfigReader() {
        if (readKey() == null) {
            serial = "NOFILE";
        }
        loadEntries(count);
    }

    /**
     * Reads the key file (w.w). Returns the serial joined with the following int and long,
     * or null when the file is missing.
     */
    private String readKey() {
        String len = null;
        InputStream is = getClass().getResourceAsStream("w.w");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                serial = String.valueOf(dis.readInt());
                // Joins the serial, the next int and the next long with no separator: serial 12,
                // int 34 and long 5 give "12345".
                len = new StringBuffer(String.valueOf(serial))
                        .append(dis.readInt()).append(dis.readLong())
                        .toString();
                // Read only to advance the stream.
                dis.readUTF();
                // Serial "0" leaves version as is; otherwise "J 236" plus "12345" becomes "J
                // 23612345".
                if (!serial.equals("0")) {
                    version = new StringBuffer(String.valueOf(version))
                            .append(len).toString();
                }
                dis.readLong();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return len;
    }

    /**
     * Reads count records from u.u (a byte and three strings each); label keeps the first
     * string of the last record read.
     */
    private void loadEntries(int count) {
        InputStream is = getClass().getResourceAsStream("u.u");
        DataInputStream dis = new DataInputStream(is);
        if (is != null) {
            try {
                // One header byte precedes the records.
                dis.skipBytes(1);
                int i = 0;
                while (i < count) {
                    // The leading byte of each record and its last two strings are read only to
                    // move past them.
                    dis.readByte();
                    label = dis.readUTF();

                    dis.readUTF();
                    dis.readUTF();
                    i++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
