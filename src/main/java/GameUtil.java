/*
 * Static helpers that load PNG images and text resources, pick random indices, wrap text to a
 * pixel width and cut text between two tokens. All of them share one Random. On an I/O error they
 * print the stack trace and return a default.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	private static Random random = new Random();

	/**
	 * Adds a leading slash and a .png suffix, so "jing" loads /jing.png; returns null if loading
	 * throws.
	 */
	public static Image loadImage(String fileName) {
		Image img = null;
		try {
			img = Image.createImage("/" + fileName + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Clearing the sign bit keeps the remainder in 0..range-1; range must be positive, or the
	 * modulo throws.
	 */
	public static int randomIndex(int range) {
		return (random.nextInt() & Integer.MAX_VALUE) % range;
	}

	public static String readTextResource(String textResName) {
		InputStream is = textResName.getClass().getResourceAsStream("/" + textResName);
		StringBuffer sb = new StringBuffer();
		try {
			// Skips a two-byte prefix, then reads the rest as 16-bit characters, low byte first;
			// an odd trailing byte is dropped.
			is.read();
			is.read();
			while (true) {
				int b1 = is.read();
				int b2 = is.read();
				if ((b1 | b2) < 0) {
					break;
				}
				sb.append((char) ((b2 << 8) | b1));
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public static String readUtf8Resource(String resPath) {
		InputStream is = resPath.getClass().getResourceAsStream("/" + resPath);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String result = "";
		byte[] buffer = new byte[255];
		int len = 0;
		try {
			// A missing resource gives an empty string; otherwise all bytes are gathered in
			// 255-byte chunks and then decoded as UTF-8.
			if (is != null) {
				while ((len = is.read(buffer, 0, buffer.length)) > 0) {
					bos.write(buffer, 0, len);
				}
				buffer = bos.toByteArray();
				is.close();
				result = new String(buffer, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 将文本按照最大宽度换行，支持强制换行符。
	 */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		Vector lines = new Vector();
		String current = text;
		int splitIndex = 1;
		int startIndex = 0;

		while (!current.equals("")) {
			int newlineIndex = current.indexOf('\n');
			// A newline after position 0 whose preceding text fits ends the line there. The
			// emitted text stops one character before the newline.
			if (newlineIndex > 0 && font.stringWidth(current.substring(0, newlineIndex)) < maxWidth) {
				lines.addElement(current.substring(0, newlineIndex - 1));
				current = current.substring(newlineIndex + 1);
				splitIndex = newlineIndex + 1;
				continue;
			}

			// Otherwise splitIndex, carried over from the last line, shrinks while the prefix is
			// too wide or grows while one more character fits; with maxWidth 100 and 10-pixel
			// characters, a guess of 1 grows to 10.
			if (splitIndex >= current.length()) {
				splitIndex = current.length();
			} else if (font.stringWidth(current.substring(0, splitIndex)) > maxWidth) {
				while (splitIndex < current.length()
						&& font.stringWidth(current.substring(0, splitIndex)) > maxWidth) {
					splitIndex--;
				}
			} else {
				while (splitIndex < current.length()
						&& font.stringWidth(current.substring(0, splitIndex + 1)) <= maxWidth) {
					splitIndex++;
				}
			}
			lines.addElement(current.substring(0, splitIndex));
			current = current.substring(splitIndex);
		}

		String[] result = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = lines.elementAt(i).toString().trim();
		}
		return result;
	}

	/**
	 * 从字符串中提取两个分隔符之间的内容。
	 */
	public static String extractBetween(String source, String startToken, String endToken, int startOffset) {
		// An empty start token means the beginning and an empty end token means the end; a missing
		// token gives an empty result. Example: "a[b]c" with "[" and "]" gives "b".
		String result = "";
		int pos0 = 0;
		int pos1 = source.length();
		if (!startToken.equals("")) {
			pos0 = source.indexOf(startToken);
		}
		if (!endToken.equals("")) {
			pos1 = source.indexOf(endToken, pos0 + startToken.length());
		}
		if (pos0 != -1 && pos1 != -1) {
			result = source.substring(pos0 + startToken.length(), pos1);
		}
		return result.trim();
	}
}
