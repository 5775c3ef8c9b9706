// Part of the stand-in for the publisher's web service, ad server and file host (see StubServer):
// makes the files the file host and the ad server hand out, as plain placeholders drawn headless
// with java.awt and encoded with javax.imageio: covers, ad creatives, app icons, ".mz" issues (a
// ZIP with one page image an entry, in entry-name order) and enrichment zips.
package com.melvarex.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class StubFiles {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private StubFiles() {
	}

	/** One solid colour derived from the text, with the lines centred on it. format: "png" or "jpg". */
	static byte[] image(int width, int height, String colourKey, String format, String... lines) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((colourKey.hashCode() & 0x7fffffff) % 360 / 360f, 0.55f, 0.75f));
		g.fillRect(0, 0, width, height);
		try {
			// Text needs fonts on the machine; without them the image stays a plain colour.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			int size = Math.max(8, Math.min(height / (lines.length + 2), width / 10));
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
			FontMetrics fm = g.getFontMetrics();
			int y = (height - fm.getHeight() * lines.length) / 2 + fm.getAscent();
			for (String line : lines) {
				g.drawString(line, Math.max(2, (width - fm.stringWidth(line)) / 2), y);
				y += fm.getHeight();
			}
		} catch (Throwable noFonts) {
			// plain placeholder
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** Grid cover (PNG) or HD cover (JPEG) of an issue. */
	static byte[] cover(String title, String date, boolean hd) {
		return hd ? image(600, 800, title, "jpg", title, date) : image(240, 320, title, "png", title, date);
	}

	/** The ".mz" document: entries page000.png, page001.png ... each a colour with its page number. */
	static byte[] issueDocument(String contentId, int pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int p = 0; p < pages; p++) {
				zip.putNextEntry(new ZipEntry(String.format("page%03d.png", p)));
				zip.write(image(480, 640, contentId + "/" + p, "png", Integer.toString(p + 1)));
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** The enrichments archive: a small page and a text note about the issue. */
	static byte[] enrichments(String contentId, String title, int pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(("<html><body><h1>" + title + "</h1><p>Extras for " + contentId + "</p></body></html>\n")
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("media/notes.txt"));
			zip.write((contentId + ": " + pages + " pages\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
