/*
 * sign fetches or builds the key for the current alias and pairs it with its one certificate in an
 * apksig signer config. apksig then writes a signed copy of the input apk to the output path. Keys
 * live in a static map that only the synchronized key method touches, so threads share them and
 * concurrent first calls for one alias build a single key. The certificate is assembled by nesting
 * der calls and then parsed back by the platform's CertificateFactory.
 */
package signing.apk.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Signs an apk (schemes v1 to v3, through apksig). The key is made on this machine on first use:
 * an RSA key with a self-signed certificate per alias, kept for the life of the process, so none
 * is stored or shipped.
 */
public class ApkSigner {
    private static final Map<String, KeyStore.PrivateKeyEntry> keys = new HashMap<>();
    private static final byte[] OID_CN = {6, 3, 0x55, 4, 3};
    private static final byte[] OID_SHA256_RSA = {6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b};

    private String keyAlias = "key";

    /**
     * The alias names the cache entry, the certificate's common name and the apksig signer; a null
     * alias fails in selfSigned when getBytes is called on it.
     */
    public void setKeyAlias(String alias) {
        keyAlias = alias;
    }

    public void sign(String inPath, String outPath) throws Exception {
        KeyStore.PrivateKeyEntry key = key(keyAlias);
        com.android.apksig.ApkSigner.SignerConfig signer = new com.android.apksig.ApkSigner.SignerConfig.Builder(
                keyAlias, key.getPrivateKey(), Collections.singletonList((X509Certificate) key.getCertificate())).build();
        new com.android.apksig.ApkSigner.Builder(Collections.singletonList(signer))
                .setInputApk(new File(inPath)).setOutputApk(new File(outPath)).build().sign();
    }

    private static synchronized KeyStore.PrivateKeyEntry key(String alias) throws Exception {
        KeyStore.PrivateKeyEntry key = keys.get(alias);
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Each alias gets a fresh 2048-bit pair, and each new process makes new keys, so
            // signatures from separate runs do not share a certificate.
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            key = new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{selfSigned(alias, pair)});
            keys.put(alias, key);
        }
        return key;
    }

    /** An X.509 v3 certificate for CN=alias, valid from yesterday for 25 years, signed by its own key. */
    private static X509Certificate selfSigned(String alias, KeyPair pair) throws Exception {
        // The same name bytes serve as issuer and subject, which is what makes the certificate
        // self-issued.
        byte[] name = der(0x30, der(0x31, der(0x30, OID_CN, der(0x0c, alias.getBytes("UTF-8")))));
        byte[] algorithm = der(0x30, OID_SHA256_RSA, new byte[]{5, 0});
        long now = System.currentTimeMillis();
        // 86400000 ms is one day; the end adds 25 × 365 days and leaves out leap days, so it falls
        // a few days short of the calendar date 25 years on.
        byte[] validity = der(0x30, time(now - 86400000L), time(now + 25L * 365 * 86400000L));
        // The fields are in X.509 order: version, serial, signature algorithm, issuer, validity,
        // subject and the encoded public key info; the serial is the current time in milliseconds.
        byte[] tbs = der(0x30, der(0xa0, der(2, new byte[]{2})), der(2, BigInteger.valueOf(now).toByteArray()),
                algorithm, name, validity, name, pair.getPublic().getEncoded());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(tbs);
        byte[] bits = signature.sign();
        // The extra first byte stays zero, because a DER bit string starts with its count of
        // unused bits.
        byte[] bitString = new byte[bits.length + 1];
        System.arraycopy(bits, 0, bitString, 1, bits.length);
        byte[] cert = der(0x30, tbs, algorithm, der(3, bitString));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    private static byte[] time(long millis) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x18, format.format(new Date(millis)).getBytes("US-ASCII"));
    }

    /** One DER element: tag, length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.write(part, 0, part.length);
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // The length takes one of three forms: below 128 it is one byte (5 → 05); below 256 it
        // gets a 0x81 prefix (200 → 81 C8); otherwise it is 0x82 and two bytes (300 → 82 01 2C).
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n);
        }
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }
}
