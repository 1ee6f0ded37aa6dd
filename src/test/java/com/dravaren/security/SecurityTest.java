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
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PublicKey key = Security.generatePublicKey(Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update("0|7|p|1|u|0".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        assertTrue(Security.verify(key, "0|7|p|1|u|0", signature));
        assertFalse(Security.verify(key, "1|7|p|1|u|0", signature));
        assertFalse(Security.verify(Security.getPublicKey(), "0|7|p|1|u|0", signature));
        try {
            Security.generatePublicKey("AAAA");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
