package com.rentatix.aurasmasdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.rentatix.aurasmasdk.annotations.IncreasedVisibilityForTests;
import com.rentatix.aurasmasdk.annotations.KeepBasicSDK;
import com.rentatix.aurasmasdk.errors.RentatixErrorType;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.jni.CpuFeatures;
import com.rentatix.aurasmasdk.jni.LicenseReader;
import com.rentatix.aurasmasdk.util.ALog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.security.KeyException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * High level wrapper for the Rentatix SDK.
 * 
 * This is the entry point for the Rentatix SDK.
 */

@KeepBasicSDK
public final class Rentatix {

	
	private static final ALog LOG = new ALog("Rentatix");

	// True when running on a desktop HotSpot JVM rather than on a device.
	public static final boolean IS_LOCAL_DEVELOPER_VM = 
			Arrays.asList("Java HotSpot(TM) 64-Bit Server VM".toLowerCase(Locale.ENGLISH))
			.contains(System.getProperty("java.vm.name").toLowerCase(Locale.ENGLISH));


	/**
	 * Holds the licence data decoded by LicenseReader. Only isSDK is checked here; the other
	 * fields are passed to RentatixContext.
	 */
	@IncreasedVisibilityForTests
	static final class LicenseKeyPOD {
		private final String name;
		private final String clientId;
		private final boolean isSDK;
		private final boolean hasTargeting;
		private final boolean customPlugin;
		private final boolean canEditSubscribed;
		private final boolean canCreate;
		private final boolean screenshotWatermark;
		private final boolean allowRegister;

		@IncreasedVisibilityForTests
		LicenseKeyPOD(
				String    name, 
				String    clientId, 
				boolean   isSDK, 
				boolean   hasTargeting, 
				boolean   customPlugin, 
				boolean   canEditSubscribed, 
				boolean   canCreate, 
				boolean   screenshotWatermark, 
				boolean   allowRegister) {
			this.name              = name;
			this.clientId          = clientId;
			this.isSDK             = isSDK;
			this.hasTargeting      = hasTargeting;
			this.customPlugin      = customPlugin;
			this.canEditSubscribed = canEditSubscribed;
			this.canCreate         = canCreate;
			this.screenshotWatermark = screenshotWatermark;
			this.allowRegister     = allowRegister;
		}
	}

	/**
	 * Maps the hash of the licence bytes to the context created from them. Each licence therefore
	 * has at most one live context until it is destroyed.
	 */
	private static final Map<Integer, RentatixContext> contextsForLicenseKey = new ConcurrentHashMap<Integer, RentatixContext>();

	private Rentatix() {
		// Prevent Construction
	}

	/**
	 * The version number of your Rentatix SDK.
	 * 
	 * @return a {@link Version} with the version number of the {@link RentatixContext}
	 */
	@KeepBasicSDK
	public static Version rentatixVersion() {
		return new Version(0, 52, 0);
	}

	/**
	 * Creates a new {@link RentatixContext} with the provided application name and clientSecret.
	 *
	 * @param androidContext				the Android context, used to get access to the application, 
	 * 										resources, assets and storage. It is used to store and read resources.
	 * @param licenseRawResourceId			the raw resource ID of your licence key in your application.
	 * @param applicationName				the application name used to read the licence key.
	 * @param clientSecret					is the secret of the client that is passed into the SDK.
	 * @param globalOptions					is the default options for the SDK.
	 * 
	 * @return								a new {@link RentatixContext}.
	 * @throws RentatixException 			RentatixException.getCause() could be: KeyException or IOException.
	 */
	@KeepBasicSDK
	public static RentatixContext createContextWithKey(
			final Context 		androidContext, 
			final int 			licenseRawResourceId, 
			final String 		applicationName, 
			final String 		clientSecret,
			final GlobalOptions globalOptions) throws RentatixException {
		// The support check runs before the licence resource is opened, so an unsupported device
		// fails with RENTATIX_NOT_SUPPORTED even when the resource ID is invalid.
		if (!deviceSupportsRentatixSDK(androidContext)) {
			throw new RentatixException("Your device doesn't support Rentatix SDK. Requires GLES 2.0, rear camera and Android 4.0+.", 
					null, RentatixErrorType.RENTATIX_NOT_SUPPORTED);
		}

		final InputStream licenceStream;
		try {
			licenceStream = androidContext.getResources().openRawResource(licenseRawResourceId);
		} catch (final Resources.NotFoundException notFoundException) {
			throw new RentatixException("Cannot find raw resource with " + licenseRawResourceId, 
					notFoundException, RentatixErrorType.CANNOT_FIND_LICENCE_KEY_RESOURCE);
		}

		// This overload passes no link credentials.
		return createContextWithKey(new LicenseReader(), licenceStream, applicationName, clientSecret, 
				androidContext, globalOptions, null);
	}

	/**
	 * Creates a new {@link RentatixContext} with the provided application name, clientSecret and 
	 * linkCredentials.
	 *
	 * @param androidContext				the Android context, used to get access to the application, resources, 
	 *                      				assets and storage. It is used to store and read resources. 
	 * @param licenseRawResourceId			the raw resource ID of your licence key in your application.
	 * @param applicationName				the application name used to read the licence key.
	 * @param clientSecret					is the secret of the client that is passed into the SDK.
	 * @param globalOptions					is the default options for the SDK.
	 * @param linkCredentials				holds the link key and link secret; neither may be null.
	 * 
	 * @return								a new {@link RentatixContext}.
	 * @throws RentatixException				RentatixException.getCause() could be: KeyException or IOException.	
	 */
	@KeepBasicSDK
	public static RentatixContext createContextWithKey(
			final Context			androidContext, 
			final int				licenseRawResourceId, 
			final String			applicationName, 
			final String			clientSecret, 
			final GlobalOptions		globalOptions, 
			final LinkCredentials	linkCredentials) throws RentatixException {
		if (!deviceSupportsRentatixSDK(androidContext)) {
			throw new RentatixException("Your device doesn't support Rentatix SDK. Requires GLES 2.0, rear camera and Android 4.0+.", 
					null, RentatixErrorType.RENTATIX_NOT_SUPPORTED);
		}
		// The link credentials are checked before the licence resource is opened. A null object
		// gives PARAMETER_IS_NULL, while a null key or secret gives PARAMETER_INVALID.
		if (linkCredentials == null) {
			throw new RentatixException("linkCredentials cannot be null", null, RentatixErrorType.PARAMETER_IS_NULL);
		}
		if (linkCredentials.getLinkKey() == null) {
			throw new RentatixException("linkCredentials link key cannot be null", null, 
					RentatixErrorType.PARAMETER_INVALID);
		}
		if (linkCredentials.getLinkSecret() == null) {
			throw new RentatixException("linkCredentials link secret cannot be null", null, 
					RentatixErrorType.PARAMETER_INVALID);
		}
		final InputStream licenceStream;
		try {
			licenceStream = androidContext.getResources().openRawResource(licenseRawResourceId);
		} catch (final Resources.NotFoundException notFoundException) {
			throw new RentatixException("Cannot find raw resource with " + licenseRawResourceId, 
					notFoundException, RentatixErrorType.CANNOT_FIND_LICENCE_KEY_RESOURCE);
		}

		return createContextWithKey(
				new LicenseReader(), 
				licenceStream, 
				applicationName, 
				clientSecret, 
				androidContext, 
				globalOptions, 
				linkCredentials
				);
	}

	/**
	 * Static synchronized, so it shares the class lock with destroyContext and destroyAllContexts.
	 * This keeps the containsKey, get and put sequence on contextsForLicenseKey atomic.
	 */
	@IncreasedVisibilityForTests
	static synchronized RentatixContext createContextWithKey(
			final LicenseReader  	licenseReader,
			final InputStream 		licenseRawResourceStream, 
			final String 			applicationName, 
			final String 			clientSecret, 
			final Context 			androidContext, 
			final GlobalOptions 	globalOptions,
			final LinkCredentials	linkCredentials) throws RentatixException {
		try {
			final byte[] licenseRawResource = readRawResource(licenseRawResourceStream);

			// The cache key is the Arrays.hashCode of the whole licence file, so loading the same
			// licence bytes again returns the existing context. In that case applicationName,
			// clientSecret, globalOptions and linkCredentials from the later call are ignored.
			final int licenseKeyHashCode = Arrays.hashCode(licenseRawResource);

			final RentatixContext rentatixCtx;
			if (contextsForLicenseKey.containsKey(licenseKeyHashCode)) {
				rentatixCtx = contextsForLicenseKey.get(licenseKeyHashCode);
			} else {
				// The reader is given this class's name and its result is cast back to
				// LicenseKeyPOD. The last argument is true only on little-endian hardware.
				final LicenseKeyPOD licenseKeyPOD = (LicenseKeyPOD)licenseReader.getLicenseData(LicenseKeyPOD.class.getName(), 
						licenseRawResource, 
						applicationName, 
						ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN);
				// Non-SDK keys are rejected before any directory is created or any context is
				// cached.
				if (!licenseKeyPOD.isSDK) {
					throw new KeyException("License key is not SDK");
				}

				// Aurasmas Root needs to be somewhere we can write to as well
				final File sdkAppRootDir 
				= new File(androidContext.getApplicationContext().getExternalFilesDir(null), 
						"aur-" + licenseKeyPOD.name.replaceAll("[^A-Za-z0-9]", ""));
				// The result of mkdirs is not checked; it is also false when the folder already
				// exists.
				sdkAppRootDir.mkdirs();
				final String rootDir = sdkAppRootDir.getAbsolutePath();
				final String sdCardDir = Environment.getExternalStorageDirectory().getAbsolutePath();

				// On a desktop JVM no licence fields, client secret or link credentials reach the
				// context; every one of them is null or false.
				if (IS_LOCAL_DEVELOPER_VM) {
					rentatixCtx = new RentatixContext(
							androidContext, 
							rootDir, 
							sdCardDir, 
							globalOptions, 
							null, null, null, null, null, null, null, null,
							null, null, null, null, null, null, 
							false, false, false, false, false, false,
							null)
					;

				} else {

					rentatixCtx = new RentatixContext(
							androidContext, 
							rootDir, 
							sdCardDir, 
							globalOptions, 
							licenseKeyPOD.clientId, 
							clientSecret, 
							licenseKeyPOD.name, 
							licenseKeyPOD.hasTargeting, 
							licenseKeyPOD.customPlugin,
							licenseKeyPOD.canEditSubscribed,
							licenseKeyPOD.canCreate,
							licenseKeyPOD.screenshotWatermark,
							licenseKeyPOD.allowRegister,
							linkCredentials
							);
				}
				// The context is cached only after it was built. A KeyException or IOException
				// thrown earlier leaves no entry, so a later call with the same key tries again.
				contextsForLicenseKey.put(licenseKeyHashCode, rentatixCtx);
			}
			return rentatixCtx;
		} catch (final KeyException keyException) {
			throw new RentatixException(null, keyException, RentatixErrorType.LICENCE_KEY_EXCEPTION);
		} catch (final IOException iOException) {
			throw new RentatixException(null, iOException, RentatixErrorType.KEY_IO_EXCEPTION);
		}
	}

	/**
	 * Read a raw resource from a stream and return it as an array of bytes.
	 *
	 * @param   inputStream     the stream to read input from
	 * @return                  an array of bytes containing the raw resource
	 * @throws  IOException     if an error occurs when trying to read from stream
	 */
	private static byte[] readRawResource (final InputStream inputStream) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[1024];
		// The loop reads until read returns -1. Reads of zero bytes write nothing and keep the
		// loop going.
		while (true) {
			final int num = inputStream.read(buf);
			if (-1 == num) {
				break;
			}
			out.write(buf, 0, num);
		}
		final byte[] retVal = out.toByteArray();
		out.close();
		return retVal;
	}

	/**
	 * Destroy a particular context.
	 * @param rentatixContext the context to destroy
	 */
	@KeepBasicSDK
	public static synchronized void destroyContext (final RentatixContext rentatixContext) {
		// values().remove drops a single matching entry. The loop below removes any further
		// entries that map to the same context and logs each one.
		contextsForLicenseKey.values().remove(rentatixContext);
		while (contextsForLicenseKey.values().remove(rentatixContext)) {
			LOG.warn("Warning: destroying one context of duplicate license keys.");	
		}
		// destroy is called once, after every mapping to the context has been removed.
		if (rentatixContext != null) {
			rentatixContext.destroy();
		}
	}

	/**
	 * Destroy all contexts.
	 */
	@IncreasedVisibilityForTests
	static synchronized void destroyAllContexts () {
		final Iterator<Map.Entry<Integer, RentatixContext>> contextLicenseKeyIt = contextsForLicenseKey.entrySet().iterator();
		while (contextLicenseKeyIt.hasNext()) {
			final RentatixContext rentatixContext = contextLicenseKeyIt.next().getValue();
			// The entry is removed through the iterator before destroy runs, so the map never
			// holds a destroyed context.
			contextLicenseKeyIt.remove();
			if (rentatixContext != null) {
				rentatixContext.destroy();	
			}
		}
	}

	private static KeyStore keyStore;
	public static KeyStore getKeyStore() {
		return keyStore;
	}

	public static void setKeyStore(final KeyStore inputKeyStore) {
		keyStore = inputKeyStore;
	}

	private static final String TAG = "Rentatix";

	private static boolean NATIVE_CODE_FAILED = false;

	/**
	 * Checks Android version, GLES version, camera presence and NEON support, logging the reasons
	 * when the device is not supported.
	 * @return	boolean true if the device supports Rentatix SDK, false otherwise
	 */
	@KeepBasicSDK
	public static boolean deviceSupportsRentatixSDK(Context androidContext) {
		// On a desktop JVM no Android service is queried and the device is always reported as
		// supported.
		if (!IS_LOCAL_DEVELOPER_VM) {

			final ActivityManager am = (ActivityManager) androidContext.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo ci = am.getDeviceConfigurationInfo();
			PackageManager pm = androidContext.getPackageManager();

			boolean androidVersionTooLow = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
			// reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in
			// the lower 16 bits. So 0x20000 is GLES 2.0 and 0x30000 is GLES 3.0.
			boolean glesVersionTooLow = ci.reqGlEsVersion < 0x20000;
			boolean noCamera = !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
			// This starts as true, so the device counts as unsupported whenever the NEON check
			// cannot run.
			boolean isNonNeon = true;

			// Once loading the native library has failed, the flag stays set and the check is
			// never tried again during this process.
			if (!NATIVE_CODE_FAILED) {
				try {
					isNonNeon = !CpuFeatures.canUseNeon();	// some functionality requires neon
				} catch (final UnsatisfiedLinkError linkError) {
					NATIVE_CODE_FAILED = true;
					Log.e(TAG, "Cannot load native libraries, Rentatix only runs on arm neon devices");	
				}
			}

			// On a product named "google_sdk" the results computed above are ignored and true is
			// returned.
			if (!IS_LOCAL_DEVELOPER_VM && !"google_sdk".equals(Build.PRODUCT)) {

				if (androidVersionTooLow || glesVersionTooLow || noCamera || isNonNeon) {
					Log.e(TAG, "Not supported due to features, reason (the following all need to be false to run), androidVersionTooLow: " + 
							androidVersionTooLow + ", glesVersionTooLow: " + glesVersionTooLow + ", noCamera: " + 
							noCamera + ", isNonNeon: " + isNonNeon);
					return false;
				}
			}
		}
		return true;
	}
}
