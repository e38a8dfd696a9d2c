package com.rentatix.aurasmasdk.util;

import com.rentatix.aurasmasdk.RentatixContext;
import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

/**
 * This class is responsible for dealing with the file processes associated with
 * loading/manipulating offline & bundle files
 */
public class ResourceLoader {
	private static final String OFFLINE_DIR_NAME = "offlineData";

	private static final ALog LOG = new ALog("res");

	/**
	 * Extracts a bundle (.tar) file stream to the bundle data subdirectory of the rentatix context path.
	 * @param rentatixContext The rentatix context which specifies where to extract the file.
	 * @param bundleTar Bundle input stream in a tar format
	 * @throws IOException An error occurred trying to extract the bundle
	 */
	public static void extractOfflineBundle(RentatixContext rentatixContext, InputStream bundleTar) throws IOException {
		// The bundle tar is unpacked into offlineData/temp. It must contain a "signature" file and
		// an XOR-encoded "data" file.
		File bundleDataLocation = new File(rentatixContext.getRootDir(), OFFLINE_DIR_NAME);
		File tempDataLocation = new File(bundleDataLocation, "temp");
		try {
			//setup tar file stream and extract tar file into temporary folder
			BufferedInputStream tarStream = new BufferedInputStream(bundleTar);
			// extractResourceStream closes the stream it is given, even when it fails.
			extractResourceStream(new TarInputStream(tarStream), tempDataLocation);
		} catch (IOException e) {
			LOG.info("IOException in extracting bundle. Bad things will happen");
			//failed to extract the bundle, remove the temp folder and any files inside
			removeDirectory(tempDataLocation);
			throw e;
		} catch (Exception e) {
			LOG.info("Exception in extracting bundle. Bad things will happen");
			//failed to extract the bundle, remove the temp folder and any files inside
			removeDirectory(tempDataLocation);
			// Non-IO failures are rewrapped as IOException carrying only the message. The temp
			// folder is removed before either rethrow.
			throw new IOException(e.getMessage());
		}
		//get the old and new signature files
		File oldSigFile = new File(bundleDataLocation, "signature");
		File newSigFile = new File(tempDataLocation, "signature");
		//if the signatures are not equal get the required data from the temp folder and extract to data directory
		if (!checkFilesEqual(oldSigFile, newSigFile)) {
			InputStream dataStream = getDataFromFolder(rentatixContext, tempDataLocation);
			// The decoded data is itself a tar, unpacked directly into offlineData. It overwrites
			// same-named files.
			extractResourceStream(new TarInputStream(dataStream), bundleDataLocation);
			oldSigFile.delete();
			newSigFile.renameTo(oldSigFile);
		}

		//clean up
		if (oldSigFile.exists()) {
			oldSigFile.delete();
		}
		if (newSigFile.exists()) {
			newSigFile.delete();
		}
		removeDirectory(tempDataLocation);
	}

	private static InputStream getDataFromFolder(RentatixContext rentatixContext, File folder) throws IOException {
		InputStream signatureFileStream = null;
		InputStream dataFileStream = null;
		try {
			//read in the signature from the signature file
			File signatureFile = new File(folder, "signature");
			signatureFileStream = new BufferedInputStream(new FileInputStream(signatureFile));
			// A signature file of zero length, or one that a single read() does not fill, is
			// rejected here as IllegalArgumentException, not IOException. A zero length would
			// otherwise fail on signature[0].
			int length = (int) signatureFile.length();
			byte[] signature = new byte[length];
			if (length == 0 || signatureFileStream.read(signature) != length) {
				throw new IllegalArgumentException("Invalid key");
			}
			//read in the data from the data file
			File dataFile = new File(folder, "data");
			dataFileStream = new BufferedInputStream(new FileInputStream(dataFile));
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int offset = 0;
			int currentByte = 0;
			// read data from data file until end of file reached
			while ((currentByte = dataFileStream.read()) != -1) {
				//XOR currentByte and the signature at [offset] as the write to output stream
				data.write(currentByte ^ signature[offset]);
				offset++;
				if (offset >= length) {
					offset = 0;
				}
			}
			// get data as bytes, validate the data and then return ByteArrayInputStream
			byte[] dataBytes = data.toByteArray();
			// Validation runs on the decoded bytes together with the signature. A mismatch aborts
			// with IOException.
			if (!rentatixContext.validateDataSignature(dataBytes, signature)) {
				throw new IOException("Invalid Bundle");
			}
			// The whole decoded payload is held in memory.
			return new ByteArrayInputStream(dataBytes);
		} finally {
			//clean up; close any open streams
			if (signatureFileStream != null) {
				try {
					signatureFileStream.close();
				} catch (IOException e) {
					//eat the exception, we have larger fish to fry right now
				}
			}
			if (dataFileStream != null) {
				try {
					dataFileStream.close();
				} catch (IOException e) {
					//eat the exception, we have larger fish to fry right now
				}
			}
		}
	}

	/**
	 * Extracts a tar resource stream to a specified directory
	 * @param tarInput Input stream to extract
	 * @param destDirectory Specifies where to extract files
	 * @throws IOException
	 */
	@IncreasedVisibilityForTests
	private static void extractResourceStream(TarInputStream tarInput, File destDirectory) throws IOException {
		// mkdir creates only the last level. File entries create any missing parents through
		// mkdirs() below.
		destDirectory.mkdir();
		TarEntry entry = null;
		try{
			// The trailing separator keeps a sibling such as "offlineDataX" from passing the
			// prefix test below.
			String destPath = destDirectory.getCanonicalPath() + File.separator;
			while ((entry = tarInput.getNextEntry()) != null) {

				LOG.info("Unzipping: " + entry.getName());
				int size;

				byte[] buffer = new byte[4096];

				// Entries whose canonical path leaves destDirectory, e.g. "../x", are skipped
				// without error.
				File resFile = new File(destDirectory, entry.getName());
				// skip entries that would be written outside the destination directory
				if (!resFile.getCanonicalPath().startsWith(destPath)) {
					continue;
				}
				if (entry.isDirectory()) {
					resFile.mkdirs();
				} else {
					resFile.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(resFile);
					try {
						// read() returns -1 at the end of the current entry, so each copy stops at
						// the entry boundary.
						while ((size = tarInput.read(buffer, 0, buffer.length)) != -1) {
							fos.write(buffer, 0, size);
						}
					} finally {
						fos.close();
					}						
				}
			}
		} finally {
			if (tarInput != null) {
				try {
					tarInput.close();
				} catch (IOException e) {
					LOG.error("Failed to close input stream: ", e);
				}
			}
		}
	}

	/**
	 * Compares the contents of two files to determine if they are the same
	 * 
	 * @param a
	 * @param b
	 * @return true if files are identical
	 */
	public static boolean checkFilesEqual(File a, File b) {
		//Check if the file lengths are equal. If not, the files are not equal.
		if(a.length() != b.length()) {
			return false;
		}

		// A missing file reports length 0. Two missing files therefore pass the length check and
		// return false when the open fails below.
		InputStream inA = null;
		InputStream inB = null;
		try {
			//Set input streams and flag if an fnfe gets hit
			boolean fnfe = false;
			try {
				inA = new BufferedInputStream(new FileInputStream(a));
				inB = new BufferedInputStream(new FileInputStream(b));
			} catch (FileNotFoundException e) {
				fnfe = true;
			}

			//if an fnfe happened, files are not the same.
			if(!fnfe) {
				int currentByteA;
				try {
					//Read in currentByteA and compare it to currentByteB.
					// If any comparison fails return false.
					while (true) {
						// The lengths already matched, so reaching the end of a also means the end
						// of b.
						currentByteA = inA.read();
						//if we hit the end of the files without differences,
						// the files are the same.  
						if (currentByteA == -1) {
							return true;
						}
						if (inB.read() != currentByteA) {
							//we read in a byte and it did not match,
							// files are different
							return false;
						}
					}
				} catch (IOException e) {
					//eat error as something funky happened.
					LOG.error("IOException in compareFiles", e);
					return false;
				}
			}
		} finally {
			//clean up
			if(inA != null) {
				try {
					inA.close();
				} catch (IOException e) {
					//eat error as this is just cleanup
					LOG.error("Failed to close input stream: ", e);
				}
			}
			if(inB != null) {
				try {
					inB.close();
				} catch (IOException e) {
					//eat error as this is just cleanup
					LOG.error("Failed to close input stream: ", e);
				}
			}
		}
		// files were not the same, return false.
		return false;
	}

	/**
	 * Gets the offline data directory of the rentatix context.
	 * @param rentatixContext The rentatix context which specifies the path to use
	 * @return {@code File} of the offline data directory
	 */
	public static File getOfflineDataPath(RentatixContext rentatixContext) {
		return new File(rentatixContext.getRootDir(), OFFLINE_DIR_NAME);
	}

	/**
	 * Helper method to get the data.json file in the offline data directory
	 *
	 * @param dataPath The offline data directory
	 * @return {@link File} containing the JSON
	 */
	public static File getOfflineJSON(File dataPath) {
		return new File(dataPath, "data.json");
	}

	/**
	 * Deletes data.json from the offline data directory
	 *
	 * @param dataPath The offline data directory
	 */
	public static void deleteOfflineJSON(File dataPath) {
		File file = new File(dataPath, "data.json");
		file.delete();
	}

	/**
	 * Check to see if the offline resource contains data for requested id
	 * @param dataPath The offline data directory
	 * @param id Id to check for existence of offline data
	 * @return Path of the offline data or null if id not found
	 */
	public static String hasOfflineData(File dataPath, String id) {
		File overlays = new File(dataPath,"overlay-data");
		File requested = new File(overlays, id);
		if(requested.exists()) {		
			return requested.getAbsolutePath();
		}

		return null;
	}

	/**
	 * Retrieves the data for the requested id from the offline data directory.
	 * @param dataPath The offline data directory
	 * @param id Id to retrieve data for
	 * @return byte[] of data
	 * @throws IOException if error in opening data
	 */
	public static byte[] getOfflineData(File dataPath, String id) throws IOException {
		byte retVal[];

		File overlays = new File(dataPath,"overlay-data");
		File requested = new File(overlays, id);

		ByteArrayOutputStream outStream = null;
		InputStream inputStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// A missing id surfaces as FileNotFoundException to the caller.
			inputStream = new FileInputStream(requested);
			byte[] buffer = new byte[2048];

			for (int count = -1; (count = inputStream.read(buffer)) != -1; ) {
				outStream.write(buffer, 0, count);
			}
			retVal = outStream.toByteArray();

		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					//eat the error, this is cleanup
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.error("Failed to close input stream: ", e);
				}
			}
		}

		return retVal;
	}

	/**
	 * Remove a directory from the system using File.delete()
	 * @param directory The directory to delete
	 * @return True if everything was successfully deleted
	 */
	public static boolean removeDirectory(File directory) {
		if (directory == null) return false;
		// A path that does not exist counts as removed.
		if (!directory.exists()) return true;

		// A plain file is refused and left in place.
		if (!directory.isDirectory()) return false;

		String[] list = directory.list();
		// If listing fails, only the directory itself is deleted, and that fails unless it is
		// empty.
		if (list != null) { // list is null if an I/O error occurs
			for (int i = 0; i < list.length; i++) {
				File entry = new File(directory, list[i]);
				if (entry.isDirectory())
				{
					// Stops at the first failure, which can leave part of the tree deleted.
					if (!removeDirectory(entry)) return false;
				} else {
					if (!entry.delete()) return false;
				}
			}
		}

		return directory.delete();
	}
}
