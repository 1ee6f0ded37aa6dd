package com.dravaren.security;

import static org.junit.Assert.*;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    @Test
    public void verifiesSha1WithRsaSignatures() throws Exception {
        // A fresh key pair, so the signature verifies only against its own public key.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Flag 0 is Base64.DEFAULT, which adds line breaks; generatePublicKey must accept them.
        PublicKey key = Security.generatePublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), 0));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("0|7|p".getBytes());
        String signature = Base64.encodeToString(signer.sign(), 0);
        assertTrue(Security.verify(key, "0|7|p", signature));
        // Changing the first field of the signed text must fail the check.
        assertFalse(Security.verify(key, "1|7|p", signature));
        // The app's built-in key must reject a signature made with another key.
        assertFalse(Security.verify(Security.getPublicKey(), "0|7|p", signature));
        try {
            // Text that isn't a valid encoded key is reported as IllegalArgumentException.
            Security.generatePublicKey("AAAA");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
