package com.dravaren.security;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods.
 */
public class Security 
{
	 private static final String TAG = "Security";

	 /**
	  * Key and signature algorithms must match the key material and the signer; changing one alone
	  * makes every verify return false.
	  */
	 private static final String KEY_FACTORY_ALGORITHM = "RSA";
	 private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	 /**
	  * Generates a PublicKey instance from a string containing the
	  * Base64-encoded public key.
	  * 
	  * @param encodedPublicKey Base64-encoded public key
	  * @throws IllegalArgumentException if encodedPublicKey is invalid
	  */
	 public static PublicKey generatePublicKey(String encodedPublicKey)
	 {
	  try
	  {
	    // Base64.decode throws IllegalArgumentException on malformed input; it is not caught here.
	    byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
	    KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	    return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	  }
	  catch (NoSuchAlgorithmException e)
	  {
	    // A missing RSA provider is treated as unrecoverable rather than as a bad key.
	    throw new RuntimeException(e);
	  }
	  catch (InvalidKeySpecException e)
	  {
	    Log.e(TAG, "Invalid key specification.");
	    throw new IllegalArgumentException(e);
	  }
	 }

   public static String getEncodedPublicKey()
   {
	   return Identity.getEncodedPublicKey();
   }
   
   public static byte[] getSalt()
   {
	   return Identity.getSalt();
   }

	 public static PublicKey getPublicKey()
	 {
	   // Parses the key again on every call; nothing is cached.
	   return Security.generatePublicKey(Identity.getEncodedPublicKey());
	 }
	 
	 /**
	  * Verifies that the signature matches the computed
	  * signature on the data.  Returns true if the data is correctly signed.
	  * 
	  * @param publicKey public key
	  * @param signedData signed data
	  * @param signature Base64-encoded signature
	  * @return true if the data and signature match
	  */
	 public static boolean verify(PublicKey publicKey, String signedData, String signature)
	 {
	   try
	   {
	     Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
	     sig.initVerify(publicKey);
	     // getBytes() uses the platform default charset, so the signed data must be encoded the
	     // same way by the signer.
	     sig.update(signedData.getBytes());
	     // A malformed Base64 signature makes decode throw IllegalArgumentException, which escapes
	     // this method instead of returning false.
	     if (sig.verify(Base64.decode(signature, Base64.DEFAULT)) == false)
       {
	       Log.e(TAG, "Signature verification failed.");
	       return false;
	     }
	     return true;
	   }
	   catch (NoSuchAlgorithmException e)
	   {
	     Log.e(TAG, "NoSuchAlgorithmException.");
	   }
	   catch (InvalidKeyException e)
	   {
	     Log.e(TAG, "Invalid key specification.");
	   }
	   catch (SignatureException e)
	   {
	     Log.e(TAG, "Signature exception.");
	   }
	   // Every caught failure reports the data as unsigned rather than throwing.
	   return false;
	 }
	 
	
}
