/*
 * Static java.io helpers for the app's storage folders. Every write goes through writeBytes, which
 * creates the directory and overwrites the file; every read goes through readBytes and copy into
 * memory. The encrypted pair puts a random IV before AES-CBC text, using a key taken from a
 * SHA-256 digest of a constant, so each save of the same text gives different bytes while this
 * class can always read it back. The unzip helpers extract archives in place and repeat until none
 * remain.
 */
package com.melvarex.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File helpers for the app's folders on external storage: delete, move, read and write text
 * (clear or encrypted), and unzip.
 */
public class FileProxy {

	/**
	 * Used for every conversion between text and bytes, so saved files are UTF-8 whatever the
	 * platform default.
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 * PKCS5 padding rounds the ciphertext up to the next 16-byte block: 20 bytes of text become
	 * 32, and exactly 16 bytes also become 32.
	 */
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/**
	 * AES block size, and also the length of the IV prefix in each encrypted file.
	 */
	private static final int IV_LENGTH = 16;
	/**
	 * Only obfuscates the local cache files; the AES key is the first 16 bytes of its SHA-256.
	 */
	private static final String LOCAL_FILES_SECRET = "local-json-cache-v4";

	//////////////
	//  DELETE  //
	//////////////

	public static void deleteFileIfExists(String directoryPath, String fileName) {
		File file = new File(directoryPath, fileName);
		if (file.exists()) {
			// A failed delete is not reported.
			file.delete();
		}
	}

	/**
	 * Deletes the folder and everything in it. Failures are ignored.
	 */
	public static void deleteFolderIfExists(String folderPath) {
		File folder = new File(folderPath);
		if (folder.exists()) {
			try {
				deleteFolderRecursively(folder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the file or folder and its content. A missing file is not an error; a file that
	 * cannot be deleted throws.
	 */
	public static void deleteFolderRecursively(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			// listFiles gives null on an I/O error; the delete of this folder below then fails and
			// throws.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFolderRecursively(child);
				}
			}
		}
		// Runs after the children, because a directory that is not empty cannot be deleted.
		if (!file.delete()) {
			throw new IOException("Could not delete " + file.getAbsolutePath());
		}
	}

	////////////
	//  MOVE  //
	////////////

	/**
	 * Moves a file or a folder into destinationDirectoryPath under the same name, creating that
	 * directory if needed. An entry of the same name already there is replaced.
	 */
	public static void moveFileToFilePath(String sourceAbsolutePath, String destinationDirectoryPath) {
		File source = new File(sourceAbsolutePath);
		File destinationDirectory = new File(destinationDirectoryPath);
		// The result of mkdirs is not checked; a directory that already exists is fine.
		destinationDirectory.mkdirs();
		File destination = new File(destinationDirectory, source.getName());
		if (destination.exists()) {
			// deleteFolderIfExists goes through deleteFolderRecursively, so it removes a plain
			// file as well as a folder.
			deleteFolderIfExists(destination.getAbsolutePath());
		}
		source.renameTo(destination);
	}

	//////////////////
	//  CLEAR TEXT  //
	//////////////////

	public static void saveClearDataInLocalFile(String directoryPath, String fileName, String data) {
		try {
			// getBytes with a charset name can throw UnsupportedEncodingException, which is an
			// IOException, so it is caught together with write failures.
			writeBytes(directoryPath, fileName, data.getBytes(CHARSET));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws IOException when the file is missing or unreadable.
	 */
	public static String readClearDataFromLocalFile(String directoryPath, String fileName) throws IOException {
		return new String(readBytes(new File(directoryPath, fileName)), CHARSET);
	}

	/////////////////
	//  ENCRYPTED  //
	/////////////////

	/**
	 * The file holds a random IV followed by the AES-CBC encrypted UTF-8 text.
	 */
	public static void saveEncyptedDataInLocalFile(String directoryPath, String fileName, String data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A new random IV on each save makes identical text produce different file bytes.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), new IvParameterSpec(iv));
			byte[] encryptedData = cipher.doFinal(data.getBytes(CHARSET));

			// For example, 20 bytes of text give 32 bytes of ciphertext, so the file holds 16 + 32
			// = 48 bytes.
			byte[] fileContent = new byte[IV_LENGTH + encryptedData.length];
			System.arraycopy(iv, 0, fileContent, 0, IV_LENGTH);
			System.arraycopy(encryptedData, 0, fileContent, IV_LENGTH, encryptedData.length);
			writeBytes(directoryPath, fileName, fileContent);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws IOException when the file is missing or cannot be decrypted.
	 */
	public static String readEncryptedDataFromLocalFile(String directoryPath, String fileName) throws IOException {
		byte[] fileContent = readBytes(new File(directoryPath, fileName));
		// A file of exactly 16 bytes passes this check, but decrypting zero bytes fails on padding
		// and becomes an IOException below.
		if (fileContent.length < IV_LENGTH) {
			throw new IOException("Encrypted file too short: " + fileName);
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), new IvParameterSpec(fileContent, 0, IV_LENGTH));
			// Decrypts only the bytes that follow the IV prefix.
			byte[] data = cipher.doFinal(fileContent, IV_LENGTH, fileContent.length - IV_LENGTH);
			return new String(data, CHARSET);
		} catch (GeneralSecurityException e) {
			// Wrapped so that callers handle a file that cannot be decrypted the same way as a
			// missing one.
			throw new IOException("Could not decrypt " + fileName, e);
		}
	}

	private static SecretKeySpec getSecretKey() throws GeneralSecurityException, IOException {
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		byte[] hash = messageDigest.digest(LOCAL_FILES_SECRET.getBytes(CHARSET));
		// The first 16 bytes of the 32-byte digest form an AES-128 key; it is the same on every
		// call, so files written in one run can be read in a later one.
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/////////////
	//  UNZIP  //
	/////////////

	/**
	 * Extracts every entry of zipFile under destinationDirectory, creating the folders. The zip
	 * file is left open.
	 */
	public static void unzipInDir(File destinationDirectory, ZipFile zipFile) throws IOException {
		destinationDirectory.mkdirs();
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File entryFile = new File(destinationDirectory, entry.getName());
			if (entry.isDirectory()) {
				entryFile.mkdirs();
			} else {
				// Parent folders are created for each file, since an archive need not list a
				// directory entry before the files inside it.
				entryFile.getParentFile().mkdirs();
				InputStream inputStream = zipFile.getInputStream(entry);
				try {
					writeStream(inputStream, entryFile);
				} finally {
					// Each entry stream is closed here because writeStream leaves it open.
					inputStream.close();
				}
			}
		}
	}

	/**
	 * Unpacks every .zip found under directory into the folder that holds it, deletes it, and
	 * goes on until no archive is left (archives may contain archives).
	 */
	public static void unzipRecursive(File directory) throws IOException {
		// Null when directory is not a folder or cannot be listed.
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		boolean archiveUnpacked = false;
		for (File file : files) {
			if (file.isDirectory()) {
				// A recursive call handles the archives inside each sub-folder.
				unzipRecursive(file);
			} else if (file.getName().toLowerCase(Locale.US).endsWith(".zip")) {
				ZipFile zipFile = new ZipFile(file);
				try {
					// Extracts into the folder that holds the archive, not into a folder named
					// after it.
					unzipInDir(directory, zipFile);
				} finally {
					zipFile.close();
				}
				// The archive is deleted only after a full extraction; an exception above leaves
				// it in place and propagates to the caller.
				if (!file.delete()) {
					throw new IOException("Could not delete " + file.getAbsolutePath());
				}
				archiveUnpacked = true;
			}
		}
		// What was just unpacked may hold more archives, here or in new sub-folders.
		if (archiveUnpacked) {
			// Rescans the whole folder. For example, with a.zip holding b.zip, the first pass
			// unpacks and deletes a.zip, the second unpacks b.zip, and the third finds no archive
			// and stops.
			unzipRecursive(directory);
		}
	}

	///////////////
	//  HELPERS  //
	///////////////

	private static void writeBytes(String directoryPath, String fileName, byte[] data) throws IOException {
		File directory = new File(directoryPath);
		// Creates any missing folders; FileOutputStream then truncates an existing file.
		directory.mkdirs();
		OutputStream outputStream = new FileOutputStream(new File(directory, fileName));
		try {
			outputStream.write(data);
		} finally {
			outputStream.close();
		}
	}

	private static byte[] readBytes(File file) throws IOException {
		InputStream inputStream = new FileInputStream(file);
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			copy(inputStream, outputStream);
			return outputStream.toByteArray();
		} finally {
			inputStream.close();
		}
	}

	/** Writes the rest of the stream to the file; the stream stays open. */
	static void writeStream(InputStream inputStream, File file) throws IOException {
		OutputStream outputStream = new FileOutputStream(file);
		try {
			copy(inputStream, outputStream);
		} finally {
			outputStream.close();
		}
	}

	private static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		// Copies in 8 KB chunks and writes only the count actually read, so the last partial chunk
		// is not padded.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, count);
		}
	}
}
