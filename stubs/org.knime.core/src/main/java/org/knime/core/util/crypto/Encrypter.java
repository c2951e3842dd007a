/*
 * Stand-in for the desktop analytics platform's class of the same name (org.knime.core.util.crypto.Encrypter):
 * only the members this project calls. Encrypts with AES-GCM under a key derived from the given secret.
 */
package org.knime.core.util.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of strings with a key derived from a secret.
 */
public final class Encrypter {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec m_key;

    private final SecureRandom m_random = new SecureRandom();

    /**
     * @param secret the secret the key is derived from
     * @throws GeneralSecurityException if no key can be derived
     */
    public Encrypter(final String secret) throws GeneralSecurityException {
        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        m_key = new SecretKeySpec(hash, 0, 16, "AES");
    }

    /**
     * @param plain the text to encrypt
     * @return the encrypted text, Base64 encoded
     * @throws GeneralSecurityException if encryption fails
     */
    public String encrypt(final String plain) throws GeneralSecurityException {
        final byte[] iv = new byte[IV_LENGTH];
        m_random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, m_key, new GCMParameterSpec(128, iv));
        final byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv)
            .put(encrypted).array());
    }

    /**
     * @param encrypted text returned by {@link #encrypt(String)}
     * @return the plain text
     * @throws GeneralSecurityException if the text was not encrypted with this key
     * @throws IOException if the text is not Base64
     */
    public String decrypt(final String encrypted) throws GeneralSecurityException, IOException {
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (bytes.length < IV_LENGTH) {
            throw new IOException("Encrypted text too short");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, m_key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
