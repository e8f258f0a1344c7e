// Stand-in for the device's Android Keystore: the "AndroidKeyStore" JCA provider that the platform
// installs on a phone and Robolectric does not have. It offers only the services that
// DeviceKeyStore reaches and does their work for real with the JDK's EC P-256 keys, and holds the
// device's settings, which only a test's or the example's own call changes. The host's part installs
// it through java.security.Security; the app's code never names it.
package device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import com.android.internal.org.bouncycastle.x509.X509V3CertificateGenerator;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {
  /** The device's own security level: SECURITY_LEVEL_SOFTWARE or SECURITY_LEVEL_TRUSTED_ENVIRONMENT. */
  public int securityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;
  /** A StrongBox besides the device's own level. */
  public boolean strongBox;
  /** Whether the device attests its keys: each key's certificate is then signed by its root. */
  public boolean attesting;

  /**
   * Keys live only in this map and vanish with the provider object, unlike the device's keystore,
   * which keeps them across app restarts.
   */
  private final Map<String, Entry> entries = new HashMap<>();
  private KeyPair rootKeys;
  private X509Certificate rootCertificate;

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's Android Keystore");
    service("KeyStore", "AndroidKeyStore", Store::new);
    service("KeyPairGenerator", "EC", Generator::new);
    service("KeyFactory", "EC", Factory::new);
    service("Signature", "SHA256withECDSA", Signer::new);
  }

  /** A new biometric is enrolled: the keys bound to biometrics become permanently invalid. */
  public void enrol() {
    for (Entry entry : entries.values()) {
      if (entry.spec.isUserAuthenticationRequired() && entry.spec.isInvalidatedByBiometricEnrollment()) {
        entry.invalidated = true;
      }
    }
  }

  private void service(String type, String algorithm, Supplier<Object> spi) {
    putService(new Service(this, type, algorithm, getClass().getName() + "$" + type, null, null) {
      @Override
      public Object newInstance(Object constructorParameter) {
        return spi.get();
      }
    });
  }

  private X509Certificate certificate(
      KeyGenParameterSpec spec, PublicKey publicKey, X500Principal issuer, PrivateKey signer)
      throws GeneralSecurityException {
    X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
    generator.setSerialNumber(spec.getCertificateSerialNumber());
    generator.setSubjectDN(spec.getCertificateSubject());
    generator.setIssuerDN(issuer);
    generator.setNotBefore(spec.getCertificateNotBefore());
    generator.setNotAfter(spec.getCertificateNotAfter());
    generator.setPublicKey(publicKey);
    generator.setSignatureAlgorithm("SHA256withECDSA");
    return generator.generate(signer);
  }

  /**
   * Attests every new key while attesting is set, whether or not its spec asks for it, and adds no
   * key attestation extension. The device's keystore attests only keys generated with an
   * attestation challenge and puts that extension in the leaf certificate.
   */
  private Certificate[] chain(KeyGenParameterSpec spec, KeyPair keys) throws GeneralSecurityException {
    if (!attesting) {
      return new Certificate[] {
        certificate(spec, keys.getPublic(), spec.getCertificateSubject(), keys.getPrivate())
      };
    }
    if (rootKeys == null) {
      KeyGenParameterSpec root =
          new KeyGenParameterSpec.Builder("attestation-root", KeyProperties.PURPOSE_SIGN)
              .setCertificateSubject(new X500Principal("CN=Stand-in attestation root"))
              .build();
      rootKeys = jdkKeys(new ECGenParameterSpec("secp256r1"));
      rootCertificate = certificate(root, rootKeys.getPublic(), root.getCertificateSubject(), rootKeys.getPrivate());
    }
    return new Certificate[] {
      certificate(spec, keys.getPublic(), rootCertificate.getSubjectX500Principal(), rootKeys.getPrivate()),
      rootCertificate
    };
  }

  private static KeyPair jdkKeys(AlgorithmParameterSpec curve) throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(curve);
    return generator.generateKeyPair();
  }

  private static final class Entry {
    final KeyGenParameterSpec spec;
    final KeyPair keys;
    final int securityLevel;
    final Certificate[] chain;
    boolean invalidated;

    Entry(KeyGenParameterSpec spec, KeyPair keys, int securityLevel, Certificate[] chain) {
      this.spec = spec;
      this.keys = keys;
      this.securityLevel = securityLevel;
      this.chain = chain;
    }
  }

  /** A private key that never leaves the keystore: only this provider's Signature takes it. */
  private static final class DeviceKey implements PrivateKey {
    final Entry entry;

    DeviceKey(Entry entry) {
      this.entry = entry;
    }

    @Override
    public String getAlgorithm() {
      return KeyProperties.KEY_ALGORITHM_EC;
    }

    @Override
    public String getFormat() {
      return null;
    }

    @Override
    public byte[] getEncoded() {
      return null;
    }
  }

  private final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public Key engineGetKey(String alias, char[] password) {
      Entry entry = entries.get(alias);
      return entry == null ? null : new DeviceKey(entry);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Entry entry = entries.get(alias);
      return entry == null ? null : entry.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Entry entry = entries.get(alias);
      return entry == null ? null : entry.chain[0];
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // No creation dates are kept, so this throws, unlike the device's keystore, which gives the
      // date the entry was made.
      throw new UnsupportedOperationException();
    }

    /**
     * Keys can only be generated here, and storing a key or certificate throws, unlike the
     * device's keystore, which can import both.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  private final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new InvalidParameterException("a KeyGenParameterSpec is required");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidParameterException("a KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec.isStrongBoxBacked() && !strongBox) {
        throw new StrongBoxUnavailableException("this device has no StrongBox");
      }
      try {
        KeyPair keys = jdkKeys(spec.getAlgorithmParameterSpec());
        int level = spec.isStrongBoxBacked() ? KeyProperties.SECURITY_LEVEL_STRONGBOX : securityLevel;
        Entry entry = new Entry(spec, keys, level, chain(spec, keys));
        entries.put(spec.getKeystoreAlias(), entry);
        return new KeyPair(keys.getPublic(), new DeviceKey(entry));
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }

  private static final class Factory extends KeyFactorySpi {
    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
        throws InvalidKeySpecException {
      if (!(key instanceof DeviceKey) || keySpec != KeyInfo.class) {
        throw new InvalidKeySpecException("only KeyInfo of this keystore's keys");
      }
      Entry entry = ((DeviceKey) key).entry;
      KeyGenParameterSpec spec = entry.spec;
      // Reports a key size of 256 whatever curve the spec named, unlike the device's keystore,
      // which gives the key's own size.
      return keySpec.cast(
          new KeyInfo(
              spec.getKeystoreAlias(),
              entry.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE,
              KeyProperties.ORIGIN_GENERATED,
              256,
              spec.getKeyValidityStart(),
              spec.getKeyValidityForOriginationEnd(),
              spec.getKeyValidityForConsumptionEnd(),
              spec.getPurposes(),
              spec.getEncryptionPaddings(),
              spec.getSignaturePaddings(),
              spec.getDigests(),
              spec.getBlockModes(),
              spec.isUserAuthenticationRequired(),
              spec.getUserAuthenticationValidityDurationSeconds(),
              spec.getUserAuthenticationType(),
              entry.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE,
              spec.isUserAuthenticationValidWhileOnBody(),
              spec.isUnlockedDeviceRequired(),
              spec.isUserPresenceRequired(),
              spec.isInvalidatedByBiometricEnrollment(),
              spec.isUserConfirmationRequired(),
              entry.securityLevel,
              -1));
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("keys are made by the KeyPairGenerator");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("keys are made by the KeyPairGenerator");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      throw new InvalidKeyException("keys are made by the KeyPairGenerator");
    }
  }

  /** SHA256withECDSA with this keystore's keys: real DER signatures from the JDK. */
  private static final class Signer extends SignatureSpi {
    private Signature jdk;

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      if (!(privateKey instanceof DeviceKey)) {
        throw new InvalidKeyException("not a key of this keystore");
      }
      Entry entry = ((DeviceKey) privateKey).entry;
      // Only the invalidated flag stops signing and user authentication is never checked. The
      // device's keystore refuses to sign with a key that requires user authentication until the
      // user has authenticated.
      if (entry.invalidated) {
        throw new KeyPermanentlyInvalidatedException();
      }
      try {
        jdk = Signature.getInstance("SHA256withECDSA");
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
      jdk.initSign(entry.keys.getPrivate());
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      throw new InvalidKeyException("this keystore's keys only sign");
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
      jdk.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      jdk.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
      return jdk.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      throw new SignatureException("this keystore's keys only sign");
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
      throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
      throw new UnsupportedOperationException();
    }
  }
}
