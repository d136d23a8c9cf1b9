/*
 * Creates a keystore when none exists and reads certificates back out. generateKeystoreIfMissing
 * makes an EC P-256 key pair, wraps its public key in a self-signed certificate from
 * selfSignedCertificate, and stores both under one alias with the configured password.
 * extractCrtFile later reads that alias's certificate and writes it as PEM, and
 * getPublicKeyFromCrtPem reads a certificate file back into a public key. The alias constant ties
 * the writer and the reader together, so changing it leaves entries in keystores already written
 * unread.
 */
package z9.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import z9.config.KeystoreConfig;

/**
 * Creates the keystores the server needs (one key pair under the alias "mykey" with a
 * self-signed certificate) and reads their certificate back out as PEM.
 */
public final class KeystoreUtil {

    /**
     * The key algorithms generateKeystoreIfMissing can make; the default branch of its switch
     * throws for anything else.
     */
    public enum KeyAlgorithmType {
        EC,
    }

    // The alias of the key entry a generated keystore holds, and the entry extractCrtFile reads.
    private static final String ALIAS = "mykey";

    // P-256, the curve of the lock and mobile keys
    private static final String EC_CURVE = "secp256r1";

    private static final String EC_SIGNATURE_ALGORITHM = "SHA256withECDSA";

    // Validity of a generated self-signed certificate
    private static final long CERT_VALIDITY_MILLIS = 100L * 365 * 24 * 60 * 60 * 1000;

    private KeystoreUtil() {
    }

    /**
     * Same as {@link #generateKeystoreIfMissing(KeystoreConfig, KeyAlgorithmType)} with the
     * default key algorithm, EC.
     */
    public static void generateKeystoreIfMissing(KeystoreConfig keystoreConfig) throws Exception {
        generateKeystoreIfMissing(keystoreConfig, KeyAlgorithmType.EC);
    }

    /**
     * Creates the keystore file named by keystoreConfig if no file exists there: a new key pair of
     * the given algorithm and a self-signed certificate for it, under the alias "mykey", both
     * protected by the keystore password. A ".jks" file is written as JKS, any other as PKCS12.
     * An existing file is left as it is.
     */
    public static void generateKeystoreIfMissing(KeystoreConfig keystoreConfig, KeyAlgorithmType keyAlgorithmType) throws Exception {
        File file = new File(keystoreConfig.getKeystore());
        // Only existence is checked: a file of another type, with another password or without the
        // alias is kept unchanged.
        if (file.exists()) {
            return;
        }

        KeyPair keyPair;
        String signatureAlgorithm;
        switch (keyAlgorithmType) {
            case EC: {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                kpg.initialize(new ECGenParameterSpec(EC_CURVE), new SecureRandom());
                keyPair = kpg.generateKeyPair();
                signatureAlgorithm = EC_SIGNATURE_ALGORITHM;
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlgorithmType);
        }

        X509Certificate certificate = selfSignedCertificate(keyPair, signatureAlgorithm);

        char[] password = keystoreConfig.getKeystorePassword().toCharArray();
        // The suffix test is case-sensitive, so a file named with .JKS is written as PKCS12.
        KeyStore keyStore = KeyStore.getInstance(file.getName().endsWith(".jks") ? "JKS" : "PKCS12");
        // Loading from null creates an empty keystore; a keystore must be loaded before entries
        // can be set.
        keyStore.load(null, null);
        // The chain holds just the self-signed certificate.
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), password, new Certificate[] { certificate });
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }

    private static X509Certificate selfSignedCertificate(KeyPair keyPair, String signatureAlgorithm) throws Exception {
        X500Name name = new X500Name("CN=" + ALIAS);
        long now = System.currentTimeMillis();
        // Subject and issuer are the same name, which makes the certificate self-signed; the
        // serial number is the creation time in milliseconds, and validity runs from now for
        // CERT_VALIDITY_MILLIS.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                name,
                BigInteger.valueOf(now),
                new Date(now),
                new Date(now + CERT_VALIDITY_MILLIS),
                name,
                keyPair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * Writes the certificate of the "mykey" entry of the keystore to outputFile as PEM,
     * replacing the file if it exists.
     */
    public static void extractCrtFile(String keystore, String keystorePassword, File outputFile) throws Exception {
        // This KeyStore.getInstance variant detects the file's type itself, so JKS and PKCS12
        // files both load.
        KeyStore keyStore = KeyStore.getInstance(new File(keystore), keystorePassword.toCharArray());
        Certificate certificate = keyStore.getCertificate(ALIAS);
        if (certificate == null) {
            throw new Exception("No certificate under alias " + ALIAS + " in " + keystore);
        }
        // PEM is ASCII text; FileWriter truncates an existing file.
        try (Writer writer = new FileWriter(outputFile, StandardCharsets.US_ASCII);
             JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(certificate);
        }
    }

    /**
     * Reads an X.509 certificate from a PEM (or DER) file and returns its public key.
     */
    public static PublicKey getPublicKeyFromCrtPem(File crtFile) throws Exception {
        try (InputStream in = new FileInputStream(crtFile)) {
            // CertificateFactory accepts both PEM and DER; only the first certificate in the file
            // is read.
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            return certificate.getPublicKey();
        }
    }
}
