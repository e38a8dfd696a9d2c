package com.rentatix.aurasmasdk.jni;

import java.security.KeyException;

/**
 * LicenseReader will parse all data in a license file given the correct information.
 *
 *
 */
public class LicenseReader extends NativeClass
{
    /**
     * Reads the license file and decrypts the data with the given key, returning the object
     * contained in the file.
     *
     * @param licenseFilename  The license file to read.
     * @param minifiedKey      The key to decrypt the checksum and file with
     * @param licenseChecksum  Validate the file if this is passed, otherwise skip it.
     * @param updateIfChecksumMismatch Update the file on disk and write a new checksum
     *                         if the given checksum does not match the file.
     * @return The object contained in the file.
     * @throws KeyException If the fields could not be properly decrypted
     */
    public native Object getLicenseData(
        String licenseFilename,
        byte minifiedKey[],
        String licenseChecksum,
        boolean updateIfChecksumMismatch) throws KeyException;

    /**
     * This class keeps no native pointer. getPointer always returns 0.
     */
    @Override
    long getPointer() {
        //NOT USED
        return 0;
    }

    /**
     * Nothing to release, so destroy does nothing.
     */
    @Override
    public void destroy() {
        //NOT USED
    }
}
