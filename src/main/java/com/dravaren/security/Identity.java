/*
 * Supplies the material used to check signatures: a Base64 public key with eight of its own
 * characters appended, and a 20-byte salt. Both are rebuilt on every call.
 */
package com.dravaren.security;

public class Identity
{
	public static String getEncodedPublicKey() 
	{
		// Split across literals only for line length; the pieces are joined into one string before
		// any character is picked.
		String key = new String(
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4fZUL5AVLGfY7VLn3J3LeRuUlREi" +
            "hM3lV6cWdg+uxrWziHmyb0kR68N9gvetuLKrxjX0kccs6RX7SVLwlOoJS5jBkB99uu3rVbkz" +
            "ap2VFefbncQx7KR5rUsSFK6wH151r0oizS+xzBHM2PupOzJbvxEzKYuidwLEnfNyQfW13UuI" +
            "9dRiJxaqC63e9phf+AYGCY44ZNbZjDNKEmH4VUxulQ13HKujWCzpqnBm9qCuTqvVEirSWTOG" +
            "UPwPAiU6mj4njjt8taoh9UKujzsjpZ9igS299ol8IFdWalY4ToKdhbOjhUX3CBfFWPbVCJdu" +
            "Ef1EGGJ8a17cn7SV3oVSskZl");
		// Suffix made of characters picked from the key itself
		return	key + new String(new char[] {
            key.charAt(66), key.charAt(21), key.charAt(1), key.charAt(245),
            key.charAt(6), key.charAt(21), key.charAt(20), key.charAt(3)
              });
	}

	/**
	 * Returns a new array on each call, so a caller that changes its copy does not affect later
	 * calls.
	 */
	public static byte[] getSalt() {
	  return new byte[] { 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0 
	      };
	}
}
