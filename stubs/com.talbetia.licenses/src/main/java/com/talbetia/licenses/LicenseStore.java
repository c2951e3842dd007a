/*
 * Stand-in for the licence library's class of the same name (com.talbetia.licenses.LicenseStore): only the members this
 * project calls. The stand-in can verify no licence, so no instance of a valid licence ever exists.
 */
package com.talbetia.licenses;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

/**
 * Holds the licences installed on a host. A licence file is only accepted once its signature is verified against the
 * licence issuer's key; the stand-in has no such key, so it accepts no file and holds no licence.
 */
public final class LicenseStore {

    /**
     * @param feature a feature
     * @return the licence granting the feature, or <code>null</code> if none is installed
     */
    public License getLicense(final LicenseFeatures feature) {
        return null;
    }

    /**
     * @return the licences installed
     */
    public List<License> getLicenses() {
        return List.of();
    }

    /**
     * Verifies and stores a licence file.
     *
     * @param fileName the file's name
     * @param in the file's content
     * @return the licences stored
     * @throws IOException if the file cannot be read
     * @throws InvalidKeyException as no key to verify the licence's signature is available
     * @throws ParserConfigurationException if the licence XML cannot be parsed
     * @throws SAXException if the licence XML cannot be parsed
     * @throws XPathExpressionException if the licence XML cannot be read
     * @throws NoSuchAlgorithmException if the signature algorithm is unavailable
     * @throws InvalidKeySpecException if the key is malformed
     * @throws NoSuchPaddingException if the cipher is unavailable
     * @throws IllegalBlockSizeException if decryption fails
     * @throws BadPaddingException if decryption fails
     */
    public List<License> storeLicenseFile(final String fileName, final InputStream in) // NOSONAR
        throws IOException, InvalidKeyException, ParserConfigurationException, SAXException, XPathExpressionException,
        NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, IllegalBlockSizeException,
        BadPaddingException {
        in.readAllBytes();
        throw new InvalidKeyException("The licence in '" + fileName + "' cannot be verified: no issuer key available.");
    }
}
