/*
 * Static helpers for two jobs: exporting the platform's trusted root certificates as one PEM text,
 * and deriving a hashed per-device identifier. The identifier joins ANDROID_ID, the build serial
 * when it can be read, and an optional suffix. It is then hashed as MD5 hex, with the raw string
 * returned if hashing fails.
 */
package com.dravaren.spark.kernel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Security
{
	private static String convertToPem(X509Certificate cert) throws CertificateEncodingException
	{
	    String cert_begin = "-----BEGIN CERTIFICATE-----\n";
	    String end_cert = "-----END CERTIFICATE-----";

	    byte[] derCert = cert.getEncoded();
	    // Base64.DEFAULT wraps lines and ends with a newline, so the end marker starts on its own
	    // line.
	    String pemCertPre = Base64.encodeToString(derCert, Base64.DEFAULT);

	    return cert_begin + pemCertPre + end_cert;
	}

	/*
	 * Collect the system's trusted root certificates as a PEM bundle.
	 */
	public static String getRootCertificatesBundle()
	{
	    String strCertificates = null;

	    try
	    {
	    	StringBuilder sb = new StringBuilder();
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    // A null KeyStore makes the factory use the platform's default trust store.
		    tmf.init((KeyStore)null);
		    for (TrustManager trustManager : tmf.getTrustManagers())
		    {
		        if (trustManager instanceof X509TrustManager)
		        {
		            X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
		
		            for (X509Certificate acceptedIssuer : x509TrustManager.getAcceptedIssuers())
		            {
		            	// Each accepted issuer of every X509 trust manager is appended, followed
		            	// by a blank line.
		            	sb.append(convertToPem(acceptedIssuer));
		            	sb.append("\n\n");
		            }
		        }
		    }
		    strCertificates = sb.toString();
	    }
	    catch (Exception e)
	    {
	    }

	    // Null if anything above threw; otherwise the joined PEM text, which is empty when no X509
	    // trust manager is found.
	    return strCertificates;
	}

	/*
	 * Return the SERIAL id if it is available on that device
	 */
	private static String getSerialNumber()
	{
		try
		{
			Field serialNumber = Build.class.getField("SERIAL");
			// Build.SERIAL is read through reflection; any failure gives null, and the serial is
			// then left out of the id.
			return (String) serialNumber.get(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/*
	 * Return a hashed per-device id.
	 */
	public static String getUniqueDeviceId(Context context)
	{
		return getUniqueDeviceId(context, "");
	}

	/*
	 * Same per-device id, with the given suffix appended before hashing.
	 */
	public static String getUniqueDeviceId(Context context, String suffix)
	{
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String serialNumber = getSerialNumber();
		// Example: ANDROID_ID A, serial S and suffix X give A.SX before hashing; without a serial
		// the raw id is AX.
		final String rawId = (serialNumber != null) ? (androidId + "." + serialNumber) : androidId;
		final String rawUniqueId = rawId + suffix;
		try
		{
			return md5(rawUniqueId);
		}
		catch (Exception e)
		{
			return rawUniqueId;
		}
	}

	private static String md5(String s) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(s.getBytes());
		byte[] messageDigest = digest.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < messageDigest.length; i++)
		{
			// Masking with 0xFF turns a negative byte into 0 to 255 before the hex conversion.
			hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		}
		return hexString.toString();
	}
}
