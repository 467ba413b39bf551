/*
 * Loads PKCS#11 credentials through the SunPKCS11 provider, keeps the private key, certificate and
 * chain, and offers checking, reloading and logout around them. The main path is b(). It reads the
 * library path from a configuration file, can append a discovered and remapped slot number to that
 * text, configures the provider with it, loads the key store, and extracts the key, certificate
 * and chain for one alias. c() checks the stored key and can reload once through d(), and h() logs
 * out and clears the provider. Most calls go through private static wrappers, each of which links
 * one call site through the bootstrap method VQ on first use and caches it in its own Linkage
 * cell. The getters e(), f() and g() return useful values only after b() has finished.
 */
package es.zensavia.transport.a;

import es.zensavia.transport.util.g;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * Carga y mantencion de credenciales PKCS#11.
 */
public class b {
  private static final Logger log = LoggerFactory.getLogger(b.class);

  /**
   * b() assigns this field before it loads the store, so a load that fails after creation still
   * leaves the new store here, and verifyKey will accept it as present.
   */
  private KeyStore keyStore;
  /**
   * Default configuration file. a(File) replaces it, and the new file is read only on the next
   * call of b().
   */
  private File file = new File(d$d.j(""));
  /**
   * Set only after configuration and initPkcs11 both return. h() logs out through it and then sets
   * it back to null.
   */
  private Provider provider;
  /**
   * Null until an alias is chosen. Once set, by a(String) or by the first successful search in
   * b(), later reloads reuse it and skip the search.
   */
  private String alias = null;
  /**
   * Filled from group 1 of the configuration regex. Slot discovery throws and Windows cleanup only
   * logs when it is still null.
   */
  private String library;
  /**
   * Read only by the native-library paths in jniSlot and cleanupWindows, which pick the
   * constructor that takes a token name when it is set.
   */
  private String tokenName;
  /**
   * While true, each b() passes its freshly built key manager array to setKeyManagers.
   */
  private boolean useKeyManagers = true;
  private PrivateKey privateKey;
  /**
   * A non-null value left from an earlier load tells b() it is reloading, which moves the full
   * certificate log from info to debug level.
   */
  private X509Certificate certificate;
  private X509Certificate[] chain;
  /**
   * Filled once from the first loaded certificate. b() computes it only while it is null, so
   * reloads keep the first value.
   */
  private String keyId;
  /**
   * Built once from the toPassword result cast to char[]. b() uses it only as the key store load
   * password.
   */
  private char[] password = (char[]) b.toPassword(d$d.j(""));
  /**
   * Starts as the very same array object as password. Replacing password later through a(char[])
   * leaves keyPassword on the old array, so both setters must be called when both passwords
   * change.
   */
  private char[] keyPassword = password;
  /**
   * Chooses between the sun.security.pkcs11 wrapper path and the PKCS11JNI path, both for slot
   * discovery in b() and for cleanupWindows.
   */
  private static boolean usePkcs11Api = true;

  /**
   * Variable estatica para activar el parche de slot
   */
  public static boolean a = true;

  public static boolean b_2 = true;

  /**
   * Mapa entre los slots originales y los slots usados por el parche
   */
  private Map slotMap;

  /**
   * The private no-argument constructor is reached from other package code through the overload
   * below, which ignores its byte argument.
   */
  private b() {
  }

  b(byte unused) {
    this();
  }

  /**
   * Obtiene la unica instancia de este singleton
   */
  public static b a() {
    // Returns whatever the call site cached in cell 2 produces. That site is linked with a
    // no-argument signature returning b, so a mismatched target fails at link time rather than
    // here.
    return b.loadInstance();
  }

  public final void b() {
    // Each call rebuilds slotMap, re-reads the file and replaces provider, keyStore, key,
    // certificate and chain. IOException and GeneralSecurityException come out wrapped in
    // IllegalStateException, while runtime exceptions from the wrappers pass through unchanged.
    log.debug(c$c.v(""));
    // The remap table is consulted only when the slot patch flag a is on. Keys are slots as
    // reported by discovery, and values are the slot numbers written into the configuration.
    this.slotMap = new HashMap();
    // For example, a discovered slot 196607 becomes slot 1 and slot 6 becomes 0, while a slot
    // missing from the map, such as 3, is used unchanged.
    this.slotMap.put(b.boxLong1(131071L), b.boxLong2(0L));
    this.slotMap.put(b.boxLong3(196607L), b.boxLong4(1L));
    this.slotMap.put(b.boxLong5(262143L), b.boxLong6(2L));
    this.slotMap.put(b.boxLong7(6L), b.boxLong8(0L));

    try {
      log.debug(c$c.v(""), b.filePath(this.file));
      // The whole file is read as text and used twice: for the regex search below, and as the
      // start of the inline configuration passed to the provider.
      String config = FileUtils.readFileToString(this.file);
      log.trace(config);

      // Only capture group 1 of the first match is kept. With no match, library keeps its earlier
      // value, which is null on a first load, and slot discovery then throws
      // IllegalStateException.
      Matcher lbMatch = b.matcher(b.compile(c$c.v("")), config);
      if (b.find(lbMatch)) {
        this.library = b.group(lbMatch, 1);
        log.debug(c$c.v(""), this.library);
      } else {
        log.warn(c$c.v(""));
      }

      String maybePatched = config;
      // Parche de slot: se agrega a la configuracion el slot detectado (remapeado si corresponde)
      if (b.a) {
        long slot;
        // Both discovery methods need library. Their failures are wrapped in
        // IllegalStateException, and that leaves b() uncaught.
        if (b.usePkcs11Api) {
          slot = this.findSlotByLabel();
        } else {
          slot = this.jniSlot();
        }

        // The map is looked up before the sign test, so a negative slot always becomes 0 whatever
        // the map holds. findSlotByLabel returns -1 when no token label matches.
        Long newSlot = (Long)this.slotMap.get(b.boxLong9(slot));
        if (slot < 0L) {
          slot = 0L;
        } else if (newSlot != null) {
          log.debug(c$c.v(""), b.boxLong10(slot), newSlot);
          slot = b.unboxLong(newSlot);
        }

        // A fixed suffix and the decimal slot are appended after the original file text. For
        // example, a discovered 262143 is appended as 2.
        maybePatched = b.toText(b.appendLong(b.append(new StringBuilder(config), c$c.v("")), slot));
      }

      log.debug(c$c.v(""), maybePatched);
      // With SunPKCS11.configure, a leading "--" makes the provider read the rest of the argument
      // as configuration text instead of a file name, so the patched string needs no temporary
      // file.
      SunPKCS11 pkcs = (SunPKCS11) new SunPKCS11().configure("--" + maybePatched);
      b.initPkcs11(pkcs);
      this.provider = pkcs;
      this.keyStore = b.getKeyStore(c$c.v(""));
      // The stream is null and the password is the password field. keyPassword is used only for
      // key extraction below.
      b.loadKeyStore(this.keyStore, null, this.password);
      List aliases = this.listAliases();
      // The search runs only when no alias is fixed and the store lists at least one. With an
      // empty store and no alias, alias stays null and the lookups below run with null.
      if (this.alias == null && aliases.size() > 0) {
        this.alias = this.findAlias(aliases);
      }

      log.debug(c$c.v(""), this.alias);
      this.privateKey = (PrivateKey)b.getKey(this.keyStore, this.alias, this.keyPassword);
      // newCert is true only when no certificate is kept from before. So the full certificate is
      // logged at info level on the first load and at debug level on reloads.
      boolean newCert = true;
      if (this.certificate != null) {
        newCert = false;
      }

      this.certificate = (X509Certificate)b.getCertificate(this.keyStore, this.alias);
      if (this.certificate == null) {
        // This exception is not among the caught types, so it reaches the caller of b() directly,
        // with privateKey already replaced. d() still catches it as a RuntimeException.
        throw new IllegalArgumentException(c$c.v(""));
      } else {
        log.info(c$c.v(""), b.toRadix(b.getSerialNumber(this.certificate), 16));
        if (newCert) {
          log.info(c$c.v(""), this.certificate);
        } else {
          log.debug(c$c.v(""), this.certificate);
        }

        this.chain = (X509Certificate[])b.getChainFromStore(this.keyStore, this.alias);
        // A new one-element array is built on every load, holding an a constructed with this
        // instance. It is passed on only when useKeyManagers is set.
        KeyManager[] keyManagers = new KeyManager[]{new a(this)};
        if (this.useKeyManagers) {
          b.setKeyManagers(keyManagers);
        }
        // The OID string and the certificate go to the utility method, and its result is kept for
        // all later loads.
        if (this.keyId == null) {
          String oid = c$c.v("");
          this.keyId = es.zensavia.transport.util.b.a(this.certificate, oid);
        }

        log.debug(c$c.v(""));
      }
    } catch (IOException | GeneralSecurityException e) {
      log.debug(c$c.v(""));
      // The original exception is kept as the cause, so callers get one unchecked type for both
      // file and security failures.
      throw new IllegalStateException(e);
    }
  }

  public final boolean c() {
    // Public check that allows at most one reload-and-retry when the first attempt fails.
    return this.verifyKey(true);
  }

  private synchronized boolean verifyKey(boolean retry) {
    // Holding the monitor keeps concurrent checks, and the reload one of them may start through
    // d(), from running at the same time inside this method.
    if (this.keyStore == null) {
      // Thrown before any status update when no call of b() has yet created a key store.
      throw new IllegalStateException(d$d.j(""));
    } else {
      // The status object comes from g.a(). The idReg text is built from two strings and passed to
      // it with every status change below.
      g est = g.a();
      String idReg = b.formatLabel(d$d.j(""), d$d.j(""));

      try {
        log.debug(d$d.j(""), this.alias);
        // The key is fetched from the store again on every check with keyPassword. Any failure of
        // the store at that moment shows up here as an exception or a null key, and the catch
        // below handles both.
        Key key = b.recoverKey(this.keyStore, this.alias, this.keyPassword);
        // A null key is turned into an exception so it takes the same retry path as a failing
        // lookup.
        if (key == null) {
          throw new IllegalStateException(d$d.j(""));
        }

        key.getAlgorithm();
        // The success update runs only when est.b() returns true. The failure update below runs
        // only when it returns false.
        if (est.b()) {
          est.a(false);
          est.b(idReg);
        }

        return true;
      } catch (Exception e) {
        log.error(d$d.j(""), e);
        // The first failure, with retry true, calls d(), which reruns b(). If that reload succeeds
        // the check runs once more with retry false, so one c() call reloads at most once. A
        // failed reload falls through to the failure update.
        if (retry && this.d()) {
          return this.verifyKey(false);
        } else {
          // The update sets est.a(true), stores the text made from the exception, and calls
          // est.b(idReg).
          if (!est.b()) {
            est.a(true);
            est.a(b.errorMessage(e));
            est.b(idReg);
          }

          return false;
        }
      }
    }
  }

  public final boolean d() {
    // Reload that reports instead of throwing. It logs, reruns b() and returns true, or logs any
    // RuntimeException and returns false; this includes the IllegalStateException and
    // IllegalArgumentException that b() throws. Errors are not caught.
    try {
      b.logInfo(d$d.j(""));
      this.b();
      return true;
    } catch (RuntimeException e) {
      log.error(d$d.j(""), e);
      return false;
    }
  }

  public final X509Certificate[] e() {
    // Returns the chain array held by this instance itself, not a copy. It is null until a load
    // gets past the certificate check.
    return this.chain;
  }

  public final PrivateKey f() {
    // Null until b() reaches key extraction.
    return this.privateKey;
  }

  public final void a(char[] password) {
    // Affects only the key store load password used by the next b(). keyPassword is set
    // separately.
    this.password = password;
  }

  public final void b(char[] keyPassword) {
    // Used for key extraction in b() and in every verifyKey call.
    this.keyPassword = keyPassword;
  }

  private List listAliases() {
    // Copies the aliases from the wrapper's enumeration into a list in the same order. An empty
    // store gives an empty list.
    Enumeration els = b.enumerateAliases(this.keyStore);
    List aliases = new ArrayList();

    while(els.hasMoreElements()) {
      aliases.add((String)els.nextElement());
    }

    return aliases;
  }

  public final String g() {
    // Null until a load chooses an alias or a(String) sets one.
    return this.alias;
  }

  private String findAlias(List aliases) {
    // The empty case is also caught by b(), which only calls this method with at least one alias.
    if (aliases.isEmpty()) {
      throw new IllegalStateException(d$d.j(""));
    } else {
      // The two arrays are kept index-aligned, so certs[i] belongs to sAlias[i] when both go to
      // the utility that orders the aliases.
      X509Certificate[] certs = new X509Certificate[aliases.size()];
      String[] sAlias = new String[aliases.size()];

      for(int i = 0; i < aliases.size(); ++i) {
        String alias = (String)aliases.get(i);
        sAlias[i] = alias;
        certs[i] = (X509Certificate)b.getCert(this.keyStore, alias);
      }

      String[] orderedAliases = es.zensavia.transport.util.b.b(sAlias, certs);
      X509Certificate[] orderedCerts = new X509Certificate[orderedAliases.length];

      // Certificates are fetched again by name in the new order, so orderedCerts[i] matches
      // orderedAliases[i] for the final selection.
      for(int i = 0; i < orderedAliases.length; ++i) {
        orderedCerts[i] = (X509Certificate)b.getCertByName(this.keyStore, orderedAliases[i]);
      }

      String selected = es.zensavia.transport.util.b.a(orderedAliases, orderedCerts);
      // When the utility selects no alias, the load stops here with IllegalStateException.
      if (selected == null) {
        throw new IllegalStateException(d$d.j(""));
      } else {
        return selected;
      }
    }
  }

  public final void a(String alias) {
    // Takes effect on the next b(), which then skips the alias search.
    this.alias = alias;
  }

  public final void a(File file) {
    // Read on the next b().
    this.file = file;
  }

  public final void b(String tokenName) {
    // Read only by jniSlot and cleanupWindows.
    this.tokenName = tokenName;
  }

  public final void h() {
    // A LoginException from logout is logged and not rethrown, so clearing the provider and
    // setting the field to null still happen. Other runtime exceptions skip both steps, but the
    // finally block still runs the Windows cleanup when flag a is on.
    try {
      try {
        // SunPKCS11 extends AuthProvider, so the provider set in b() passes this cast. A null
        // provider, before any load or after an earlier h(), skips logout.
        AuthProvider ap = (AuthProvider)this.provider;
        if (ap != null) {
          b.logoutProvider(ap);
        }
      } catch (LoginException e) {
        log.info(c$c.v(""), e);
      }
      b.clearProvider(c$c.v(""));
      // Only the provider is cleared. keyStore, privateKey, certificate and chain keep their
      // values.
      this.provider = null;
    } finally {
      if (b.a && SystemUtils.IS_OS_WINDOWS) {
        this.cleanupWindows();
      }
    }
  }

  private long findSlotByLabel() {
    // Returns the first slot whose token label matches, returns 0 without scanning when the
    // normalized library text matches a fixed pattern, and returns -1 when nothing matches. Any
    // exception while scanning becomes IllegalStateException.
    log.debug(c$c.v(""));
    if (this.library == null) {
      throw new IllegalStateException(c$c.v(""));
    } else if (b.matches(b.normalize(this.library), c$c.v(""))) {
      log.debug(c$c.v(""));
      return 0L;
    } else {
      try {
        // The third argument is null and the last is false. cleanupWindows opens its session
        // through a separate wrapper with true as the last argument.
        PKCS11 pkcs = b.openPkcs11(this.library, c$c.v(""), null, false);

        // Slot ids come back as an Object and are cast to long[]. The boolean true is passed
        // through unchanged.
        long[] slots = (long[])b.getSlotIds(pkcs, true);
        int count = slots.length;

        for(int i = 0; i < count; ++i) {
          long slot = slots[i];
          CK_TOKEN_INFO ti = b.getTokenInfo(pkcs, slot);
          // The label is the token info's model field, turned from a char array into a String.
          String label = b.charsToString(ti.model);
          log.info(c$c.v(""), b.boxLong11(slot), label);
          // Empty labels are skipped before matching, and the scan stops at the first match, so
          // when two tokens match, the one earlier in the array wins.
          if (!StringUtils.isEmpty(label) && b.matchesLabel(label, c$c.v(""))) {
            return slot;
          }
        }

        // b() turns this -1, like any negative slot, into 0.
        return -1L;
      } catch (Exception e) {
        throw new IllegalStateException(c$c.v(""), e);
      }
    }
  }

  private int jniSlot() {
    // Asks the native wrapper for an int, which b() widens to long. Constructor or call failures
    // become IllegalStateException, and a null library throws before any native object is created.
    log.debug(d$d.j(""));
    if (this.library == null) {
      throw new IllegalStateException(d$d.j(""));
    } else {
      try {
        PKCS11JNI sec;
        // Without a token name only the library is given. Otherwise the token name, the library
        // and the value 1 are passed.
        if (this.tokenName == null) {
          sec = new PKCS11JNI(this.library);
        } else {
          sec = new PKCS11JNI(this.tokenName, this.library, 1L);
        }

        return b.slotCount(sec, d$d.j(""));
      } catch (Exception e) {
        throw new IllegalStateException(d$d.j(""), e);
      }
    }
  }

  private void cleanupWindows() {
    // Called only from h(), on Windows with flag a on. It opens and then closes a session through
    // whichever path usePkcs11Api selects. Failures are logged and never thrown, so h() always
    // finishes once the provider step is done.
    log.info(d$d.j(""));
    if (this.library == null) {
      // Without a library path there is nothing to open, so the method only logs.
      log.error(d$d.j(""));
    } else {
      try {
        PKCS11 tpkcs;
        PKCS11JNI sec;
        if (b.usePkcs11Api) {
          log.info(d$d.j(""));
          tpkcs = b.openPkcs11Native(this.library, null, null, true);
          b.closePkcs11(tpkcs, null);
        } else {
          log.info(d$d.j(""));
          if (this.tokenName == null) {
            // Both constructors here pass 0 as the last value, while jniSlot passes 1 to its
            // three-argument form.
            sec = new PKCS11JNI(this.library, 0L);
          } else {
            sec = new PKCS11JNI(this.tokenName, this.library, 0L);
          }

          b.closeJni(sec);
        }

        log.info(d$d.j(""));
      } catch (Exception e) {
        log.error(d$d.j(""), e);
      }

    }
  }

  /**
   * Metodo bootstrap de los INVOKEDYNAMIC: descifra la referencia al metodo destino y enlaza el call site.
   */
  private static Object VQ(Object lookup, Object name, Object type, Object data) {
    // attempts is set to 2 before any work, so the first exception ends the loop instead of
    // retrying. Any failure in decoding, lookup or type adaptation therefore ends in the
    // BootstrapMethodError at the bottom.
    int attempts = 0;
    while (attempts == 0) {
      MethodHandle handle;
      try {
        attempts = 2;
        int s0 = 0;
        int s1 = 0;
        int s2 = 0;
        int s3 = 0;
        int[] keyWords = new int[4];
        int keyTries = 0;
        char[] keyChars;
        // The name is first cast to char[]. When that cast throws ClassCastException the loop runs
        // again and takes the String branch, because keyTries is already non-zero.
        while (true) {
          if (keyTries != 0) {
            keyChars = ((String) name).toCharArray();
            break;
          }
          try {
            keyTries = 2;
            keyChars = (char[]) name;
          } catch (Exception e) {
            continue;
          }
          break;
        }
        // The first eight name chars are packed into four 32-bit key words, two chars each, with
        // the lower-index char in the low 16 bits. For example, 'A' (0x41) followed by 'B' (0x42)
        // gives 0x00420041. A name shorter than eight chars throws an index exception here.
        keyWords[0] = keyChars[1] << 16 | keyChars[0];
        keyWords[1] = keyChars[3] << 16 | keyChars[2];
        keyWords[2] = keyChars[5] << 16 | keyChars[4];
        keyWords[3] = keyChars[7] << 16 | keyChars[6];
        // Same cast-then-String fallback as for the name. A String input yields a new array from
        // toCharArray, so the decoding below works on a copy.
        int dataTries = 0;
        char[] chars;
        while (true) {
          if (dataTries != 0) {
            chars = ((String) data).toCharArray();
            break;
          }
          try {
            dataTries += 2;
            chars = (char[]) data;
          } catch (Exception e) {
            continue;
          }
          break;
        }
        int length = chars.length;
        // At the start of every block of eight chars, the four state words run 48 mixing rounds
        // using shifts, XOR and the round key keyWords[round % 4] + round. The state carries over
        // between blocks, so each block depends on all earlier rounds, and int arithmetic wraps
        // silently on overflow.
        for (int i = 0; i < length; i++) {
          if (i % 8 == 0) {
            for (int round = 0; round <= 47; round++) {
              s1 += s0 + (s0 << 6 ^ s0 >> 8) + (keyWords[round % 4] + round);
              s0 += s1 + (s1 << 6 ^ s1 >> 8) + (keyWords[round % 4] + round);
              s3 += s2 + (s2 << 6 ^ s2 >> 8) + (keyWords[round % 4] + round);
              s2 += s3 + (s3 << 6 ^ s3 >> 8) + (keyWords[round % 4] + round);
            }
          }
          // Each char is XORed with 16 bits of state. Block positions 0 and 4 use the upper half
          // of s0, 1 and 5 the lower half of s1, 2 and 6 the upper half of s2, and 3 and 7 the
          // lower half of s3; the char cast keeps only the low 16 bits.
          switch (i % 8) {
            case 0:
              chars[i] = (char) (s0 >> 16 ^ chars[i]);
              break;
            case 1:
              chars[i] = (char) (s1 ^ chars[i]);
              break;
            case 2:
              chars[i] = (char) (s2 >> 16 ^ chars[i]);
              break;
            case 3:
              chars[i] = (char) (s3 ^ chars[i]);
              break;
            case 4:
              chars[i] = (char) (s0 >> 16 ^ chars[i]);
              break;
            case 5:
              chars[i] = (char) (s1 ^ chars[i]);
              break;
            case 6:
              chars[i] = (char) (s2 >> 16 ^ chars[i]);
              break;
            case 7:
              chars[i] = (char) (s3 ^ chars[i]);
              break;
            default:
              break;
          }
        }
        // Formato descifrado: [tipo][largo clase][clase][?][largo metodo][metodo][descriptor]
        Class owner = Class.forName(new String(chars, 2, chars[1]));
        MethodHandle target;
        switch (chars[0]) {
          case '\u00b8':
            target = ((MethodHandles.Lookup) lookup)
                .findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), b.class.getClassLoader()));
            break;
          default:
            target = ((MethodHandles.Lookup) lookup)
                .findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                chars.length - (chars[1] + chars[chars[1] + 2] + 3)), b.class.getClassLoader()));
            break;
        }
        // asType adapts the found handle to the call site's declared type, for example casting
        // Object arguments and boxing or unboxing results. An impossible conversion throws
        // WrongMethodTypeException, which ends the method in BootstrapMethodError.
        handle = target.asType((MethodType) type);
      } catch (Exception e) {
        continue;
      }
      // A constant call site fixes its target for good, which matches the one-time caching in
      // Linkage.
      return new ConstantCallSite(handle);
    }
    throw new BootstrapMethodError();
  }

  private static Object toPassword(Object arg1) {
    // Every wrapper in this class follows the same steps. It reads its own cell and, when the cell
    // is empty, links through the bootstrap handle with the lookup, a name, its method type and a
    // data string. It stores either the call site or the LinkageError, then calls the target with
    // invokeExact. A cached error is rethrown on every later call, and nothing is linked again.
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.store(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToObject(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(0, null, error);
      }
    }
    try {
      // invokeExact checks the call's static type against the site type, so the (Object) cast and
      // the argument type must match objectToObject exactly, or WrongMethodTypeException is
      // thrown.
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      // Any Throwable from the target, checked or not, leaves unchanged through rethrow, so
      // exceptions the wrapper does not declare can still reach its caller.
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Handle del metodo bootstrap de los INVOKEDYNAMIC.
   */
  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle that every other wrapper needs, so one resolution failure
    // here makes every wrapper fail with the same cached error.
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.store(1, MethodHandles.lookup().findStatic(b.class, "", b.bootstrapSignature()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are first turned into the matching LinkageError so they can be
        // cached and rethrown like link failures.
        link = Linkage.store(1, null, Linkage.toError(error));
      } catch (LinkageError error) {
        link = Linkage.store(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * Signatura del metodo bootstrap.
   */
  private static MethodType bootstrapSignature() {
    // Four Object parameters and an Object result match VQ's declaration, so findStatic can
    // resolve it.
    Class<?>[] types = {Object.class, Object.class, Object.class, Object.class};
    return MethodType.methodType(Object.class, types);
  }

  private static MethodType objectToObject() {
    // Shared by toPassword and toBytes, whose call sites are linked with this Object-to-Object
    // type.
    Class<?>[] types = {Object.class};
    return MethodType.methodType(Object.class, types);
  }

  private static b loadInstance() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link = Linkage.store(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.getInstanceSignature(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(2, null, error);
      }
    }
    try {
      return (b) ((CallSite) link.get()).getTarget().invokeExact();
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType getInstanceSignature() {
    // No parameters and a result of type b, used only by loadInstance.
    Class<?>[] types = {};
    return MethodType.methodType(b.class, types);
  }

  private static Long boxLong1(long arg1) {
    // Cells 3 to 10 serve boxLong1 through boxLong8, one for each constant used in the slot map.
    // Each is linked separately with its own data string, even though all share the signature from
    // longToLong.
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.store(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(3, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType longToLong() {
    // One primitive long parameter and a Long result. The slot-related wrappers boxLong1 to
    // boxLong11 all link with it.
    Class<?>[] types = {long.class};
    return MethodType.methodType(Long.class, types);
  }

  private static Long boxLong2(long arg1) {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.store(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(4, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong3(long arg1) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.store(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(5, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong4(long arg1) {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.store(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(6, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong5(long arg1) {
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link = Linkage.store(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(7, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong6(long arg1) {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        link = Linkage.store(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(8, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong7(long arg1) {
    Linkage link = Linkage.cells.get(9);
    if (link == null) {
      try {
        link = Linkage.store(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(9, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong8(long arg1) {
    Linkage link = Linkage.cells.get(10);
    if (link == null) {
      try {
        link = Linkage.store(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(10, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static String filePath(Object arg1) {
    // Cell 11, with one Object argument and a String result. b() uses it only to log the
    // configuration file.
    Linkage link = Linkage.cells.get(11);
    if (link == null) {
      try {
        link = Linkage.store(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToString() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(String.class, types);
  }

  private static boolean find(Object arg1) {
    // The cast to primitive boolean must match objectToBoolean's return type exactly, because
    // invokeExact checks it.
    Linkage link = Linkage.cells.get(12);
    if (link == null) {
      try {
        link = Linkage.store(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToBoolean(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(12, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToBoolean() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(boolean.class, types);
  }

  private static Matcher matcher(Object arg1, Object arg2) {
    // b() passes the compiled pattern first and the configuration text second.
    Linkage link = Linkage.cells.get(13);
    if (link == null) {
      try {
        link = Linkage.store(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.matcherSignature(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(13, null, error);
      }
    }
    try {
      return (Matcher) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType matcherSignature() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(Matcher.class, types);
  }

  private static Pattern compile(Object arg1) {
    Linkage link = Linkage.cells.get(14);
    if (link == null) {
      try {
        link = Linkage.store(14, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToPattern(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(14, null, error);
      }
    }
    try {
      return (Pattern) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToPattern() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(Pattern.class, types);
  }

  private static String group(Object arg1, int arg2) {
    // The int parameter carries the group index, which b() passes as 1.
    Linkage link = Linkage.cells.get(15);
    if (link == null) {
      try {
        link = Linkage.store(15, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectIntToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectIntToString() {
    Class<?>[] types = {Object.class, int.class};
    return MethodType.methodType(String.class, types);
  }

  private static Long boxLong9(long arg1) {
    // Cells 16 and 17 box the slot for the map lookup and for the remap log, each linked
    // independently of the others.
    Linkage link = Linkage.cells.get(16);
    if (link == null) {
      try {
        link = Linkage.store(16, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(16, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Long boxLong10(long arg1) {
    Linkage link = Linkage.cells.get(17);
    if (link == null) {
      try {
        link = Linkage.store(17, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(17, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static long unboxLong(Object arg1) {
    // Reached only when the map lookup returned a non-null value.
    Linkage link = Linkage.cells.get(18);
    if (link == null) {
      try {
        link = Linkage.store(18, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(18, null, error);
      }
    }
    try {
      return (long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToLong() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(long.class, types);
  }

  private static String toText(Object arg1) {
    // Last step of the chain in b(): append adds the suffix to the builder, appendLong adds the
    // slot, and this turns the builder into the final text.
    Linkage link = Linkage.cells.get(19);
    if (link == null) {
      try {
        link = Linkage.store(19, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static StringBuilder appendLong(Object arg1, long arg2) {
    Linkage link = Linkage.cells.get(20);
    if (link == null) {
      try {
        link = Linkage.store(20, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectLongToStringBuilder(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(20, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectLongToStringBuilder() {
    Class<?>[] types = {Object.class, long.class};
    return MethodType.methodType(StringBuilder.class, types);
  }

  private static StringBuilder append(Object arg1, Object arg2) {
    Linkage link = Linkage.cells.get(21);
    if (link == null) {
      try {
        link = Linkage.store(21, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToStringBuilder(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(21, null, error);
      }
    }
    try {
      return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToStringBuilder() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(StringBuilder.class, types);
  }

  private static Object toBytes(Object arg1) {
    Linkage link = Linkage.cells.get(22);
    if (link == null) {
      try {
        link = Linkage.store(22, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToObject(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(22, null, error);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static int initPkcs11(Object arg1) {
    // b() ignores the int result and relies only on the call completing without an exception.
    Linkage link = Linkage.cells.get(23);
    if (link == null) {
      try {
        link = Linkage.store(23, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToInt(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(23, null, error);
      }
    }
    try {
      return (int) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToInt() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(int.class, types);
  }

  private static KeyStore getKeyStore(Object arg1) throws GeneralSecurityException {
    // Declaring GeneralSecurityException lets the catch in b() include that type. Through rethrow,
    // any exception from the target passes straight out.
    Linkage link = Linkage.cells.get(24);
    if (link == null) {
      try {
        link = Linkage.store(24, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToKeyStore(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(24, null, error);
      }
    }
    try {
      return (KeyStore) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToKeyStore() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(KeyStore.class, types);
  }

  private static void loadKeyStore(Object arg1, Object arg2, char[] arg3) {
    // The target returns nothing, and the third parameter type must be exactly char[].
    Linkage link = Linkage.cells.get(25);
    if (link == null) {
      try {
        link = Linkage.store(25, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.loadSignature(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(25, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2, arg3);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType loadSignature() {
    Class<?>[] types = {Object.class, Object.class, char[].class};
    return MethodType.methodType(void.class, types);
  }

  private static Key getKey(Object arg1, Object arg2, char[] arg3) {
    // getKey and recoverKey both use keySignature but keep separate cells, 26 and 33. b() calls
    // the first and verifyKey the second.
    Linkage link = Linkage.cells.get(26);
    if (link == null) {
      try {
        link = Linkage.store(26, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.keySignature(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(26, null, error);
      }
    }
    try {
      return (Key) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2, arg3);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType keySignature() {
    Class<?>[] types = {Object.class, Object.class, char[].class};
    return MethodType.methodType(Key.class, types);
  }

  private static Certificate getCertificate(Object arg1, Object arg2) {
    // getCertificate, getCert and getCertByName share objectsToCertificate but use cells 27, 37
    // and 38. b() calls the first, and findAlias calls the other two before and after ordering.
    Linkage link = Linkage.cells.get(27);
    if (link == null) {
      try {
        link = Linkage.store(27, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToCertificate(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(27, null, error);
      }
    }
    try {
      return (Certificate) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToCertificate() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(Certificate.class, types);
  }

  private static String toRadix(Object arg1, int arg2) {
    // Shares objectIntToString with group. b() passes the certificate serial with the value 16,
    // and the text is used only in a log line.
    Linkage link = Linkage.cells.get(28);
    if (link == null) {
      try {
        link = Linkage.store(28, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectIntToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static BigInteger getSerialNumber(Object arg1) {
    Linkage link = Linkage.cells.get(29);
    if (link == null) {
      try {
        link = Linkage.store(29, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToBigInteger(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(29, null, error);
      }
    }
    try {
      return (BigInteger) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToBigInteger() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(BigInteger.class, types);
  }

  private static Object getChainFromStore(Object arg1, Object arg2) {
    // The result is an Object that b() casts to X509Certificate[]. An array of any other runtime
    // type fails at that cast with ClassCastException, which b() does not catch.
    Linkage link = Linkage.cells.get(30);
    if (link == null) {
      try {
        link = Linkage.store(30, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToObject(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(30, null, error);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToObject() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(Object.class, types);
  }

  private static void setKeyManagers(KeyManager[] arg1) {
    // Cell 31, with a KeyManager[] parameter and no result.
    Linkage link = Linkage.cells.get(31);
    if (link == null) {
      try {
        link = Linkage.store(31, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.keyManagersToVoid(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(31, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType keyManagersToVoid() {
    Class<?>[] types = {KeyManager[].class};
    return MethodType.methodType(void.class, types);
  }

  private static String formatLabel(Object arg1, Object arg2) {
    // verifyKey calls this with two strings on every check to build the idReg text.
    Linkage link = Linkage.cells.get(32);
    if (link == null) {
      try {
        link = Linkage.store(32, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToString() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(String.class, types);
  }

  private static Key recoverKey(Object arg1, Object arg2, char[] arg3) {
    Linkage link = Linkage.cells.get(33);
    if (link == null) {
      try {
        link = Linkage.store(33, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.keySignature(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(33, null, error);
      }
    }
    try {
      return (Key) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2, arg3);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static String errorMessage(Object arg1) {
    // verifyKey passes the caught exception and stores the returned text in the status object.
    Linkage link = Linkage.cells.get(34);
    if (link == null) {
      try {
        link = Linkage.store(34, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static void logInfo(Object arg1) {
    // d() calls this before every reload.
    Linkage link = Linkage.cells.get(35);
    if (link == null) {
      try {
        link = Linkage.store(35, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToVoid(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(35, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToVoid() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(void.class, types);
  }

  private static Enumeration enumerateAliases(Object arg1) {
    // The result is read until exhausted by listAliases.
    Linkage link = Linkage.cells.get(36);
    if (link == null) {
      try {
        link = Linkage.store(36, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToEnumeration(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(36, null, error);
      }
    }
    try {
      return (Enumeration) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectToEnumeration() {
    Class<?>[] types = {Object.class};
    return MethodType.methodType(Enumeration.class, types);
  }

  private static Certificate getCert(Object arg1, Object arg2) {
    Linkage link = Linkage.cells.get(37);
    if (link == null) {
      try {
        link = Linkage.store(37, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToCertificate(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(37, null, error);
      }
    }
    try {
      return (Certificate) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Certificate getCertByName(Object arg1, Object arg2) {
    Linkage link = Linkage.cells.get(38);
    if (link == null) {
      try {
        link = Linkage.store(38, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToCertificate(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(38, null, error);
      }
    }
    try {
      return (Certificate) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static void logoutProvider(Object arg1) throws LoginException {
    // Declaring LoginException lets h() catch it. It reaches h() through rethrow.
    Linkage link = Linkage.cells.get(39);
    if (link == null) {
      try {
        link = Linkage.store(39, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToVoid(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(39, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static void clearProvider(Object arg1) {
    Linkage link = Linkage.cells.get(40);
    if (link == null) {
      try {
        link = Linkage.store(40, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToVoid(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(40, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static boolean matches(Object arg1, Object arg2) {
    // matches and matchesLabel share objectsToBoolean but use cells 41 and 48. findSlotByLabel
    // calls the first on the library text and the second on each token label.
    Linkage link = Linkage.cells.get(41);
    if (link == null) {
      try {
        link = Linkage.store(41, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToBoolean(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(41, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToBoolean() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(boolean.class, types);
  }

  private static String normalize(Object arg1) {
    Linkage link = Linkage.cells.get(42);
    if (link == null) {
      try {
        link = Linkage.store(42, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToString(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(42, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static Object getSlotIds(Object arg1, boolean arg2) {
    // Cell 43, with an Object and a boolean. The result is cast to long[] by the caller.
    Linkage link = Linkage.cells.get(43);
    if (link == null) {
      try {
        link = Linkage.store(43, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectBooleanToObject(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(43, null, error);
      }
    }
    try {
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectBooleanToObject() {
    Class<?>[] types = {Object.class, boolean.class};
    return MethodType.methodType(Object.class, types);
  }

  private static PKCS11 openPkcs11(Object arg1, Object arg2, Object arg3, boolean arg4) {
    // openPkcs11 and openPkcs11Native share fourToPkcs11 but use cells 44 and 51.
    Linkage link = Linkage.cells.get(44);
    if (link == null) {
      try {
        link = Linkage.store(44, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.fourToPkcs11(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(44, null, error);
      }
    }
    try {
      return (PKCS11) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType fourToPkcs11() {
    Class<?>[] types = {Object.class, Object.class, Object.class, boolean.class};
    return MethodType.methodType(PKCS11.class, types);
  }

  private static String charsToString(char[] args) {
    // The single parameter is exactly char[], matching the model field passed by findSlotByLabel.
    Linkage link = Linkage.cells.get(45);
    if (link == null) {
      try {
        link = Linkage.store(45, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.charsToStringSignature(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(45, null, error);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(args);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType charsToStringSignature() {
    Class<?>[] types = {char[].class};
    return MethodType.methodType(String.class, types);
  }

  private static CK_TOKEN_INFO getTokenInfo(Object arg1, long arg2) {
    // The slot is passed as a primitive long, as objectLongToTokenInfo requires.
    Linkage link = Linkage.cells.get(46);
    if (link == null) {
      try {
        link = Linkage.store(46, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectLongToTokenInfo(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(46, null, error);
      }
    }
    try {
      return (CK_TOKEN_INFO) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectLongToTokenInfo() {
    Class<?>[] types = {Object.class, long.class};
    return MethodType.methodType(CK_TOKEN_INFO.class, types);
  }

  private static Long boxLong11(long arg1) {
    Linkage link = Linkage.cells.get(47);
    if (link == null) {
      try {
        link = Linkage.store(47, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.longToLong(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(47, null, error);
      }
    }
    try {
      return (Long) ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static boolean matchesLabel(Object arg1, Object arg2) {
    Linkage link = Linkage.cells.get(48);
    if (link == null) {
      try {
        link = Linkage.store(48, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToBoolean(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(48, null, error);
      }
    }
    try {
      return (boolean) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static int slotCount(Object arg1, Object arg2) {
    // The int result is what jniSlot returns as the slot.
    Linkage link = Linkage.cells.get(49);
    if (link == null) {
      try {
        link = Linkage.store(49, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToInt(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(49, null, error);
      }
    }
    try {
      return (int) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToInt() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(int.class, types);
  }

  private static void closePkcs11(Object arg1, Object arg2) {
    // cleanupWindows passes null as the second argument.
    Linkage link = Linkage.cells.get(50);
    if (link == null) {
      try {
        link = Linkage.store(50, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectsToVoid(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(50, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType objectsToVoid() {
    Class<?>[] types = {Object.class, Object.class};
    return MethodType.methodType(void.class, types);
  }

  private static PKCS11 openPkcs11Native(Object arg1, Object arg2, Object arg3, boolean arg4) {
    Linkage link = Linkage.cells.get(51);
    if (link == null) {
      try {
        link = Linkage.store(51, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.fourToPkcs11(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(51, null, error);
      }
    }
    try {
      return (PKCS11) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2, arg3, arg4);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static void closeJni(Object arg1) {
    // Called by cleanupWindows on the object it built, whichever of the two constructors was used.
    Linkage link = Linkage.cells.get(52);
    if (link == null) {
      try {
        link = Linkage.store(52, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", b.objectToVoid(), ""), null);
      } catch (LinkageError error) {
        link = Linkage.store(52, null, error);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(arg1);
    } catch (final Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cache de los call sites enlazados por el metodo bootstrap, o del error de enlace.
   */
  private static final class Linkage {

    /**
     * 53 cells, for indices 0 through 52. Each index is used by exactly one method of b. A cell
     * holds either a call site or the bootstrap handle, or else the error from linking it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(53);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      // Exactly one of value and error is meant to be used: get() throws error when it is set and
      // otherwise returns value.
      this.value = value;
      this.error = error;
    }

    static Linkage store(final int idx, final Object value, final LinkageError error) {
      // compareAndSet keeps the first stored entry. When two threads link the same index at once,
      // both get the winner back, and the other result is dropped.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }

    Object get() {
      // A cached error is thrown again on every call, so a failed link is never tried again while
      // the class stays loaded.
      if (this.error != null) throw error;
      else return this.value;
    }

    static Object link(final MethodHandle bootstrapMethod, Object... bargs) {
      try {
        // bargs holds, in order, the lookup, a name, the expected MethodType and a data string.
        final Object result = bootstrapMethod.invokeWithArguments(bargs);
        // The result must be a CallSite whose target type equals bargs[2], the type the wrapper
        // will call with invokeExact. A wrong result is reported as ClassCastException or
        // WrongMethodTypeException, which the catch below wraps.
        if (!(result instanceof CallSite)) throw new ClassCastException();
        else if (!((CallSite) result).getTarget().type().equals(bargs[2])) throw new WrongMethodTypeException();
        else return result;
      } catch (Error e) {
        // Errors, including BootstrapMethodError from VQ, pass through unwrapped. Every other
        // throwable is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(final MethodHandle bootstrapMethod, Object... bargs) {
      try {
        // Requires at least two bootstrap parameters, the first of type MethodHandles.Lookup. The
        // result is then passed through an identity handle of the class in bargs[2], so it is
        // converted to that type or the failure is wrapped in BootstrapMethodError.
        if (bootstrapMethod.type().parameterCount() < 2 || (bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        else return MethodHandles.identity(((Class<?>) bargs[2])).invoke(bootstrapMethod.invokeWithArguments(bargs));
      } catch (Error e) {
        throw e;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    static LinkageError toError(ReflectiveOperationException ex) {
      // A cause that is already a LinkageError is returned as it is.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      } else {
        // Later checks overwrite the default, so a NoSuchMethodException without a cause becomes a
        // NoSuchMethodError whose cause is that exception, with its message kept.
        LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
        err.initCause(ex.getCause() == null ? ex : ex.getCause());
        return err;
      }
    }

    static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T {
      // Because T is erased, the cast does nothing at run time, and cause is thrown as it is, even
      // when it is a checked exception. The declared RuntimeException return lets callers write
      // throw rethrow(t), so the compiler sees that the path ends there.
      throw (T) cause;
    }
  }
}
