/*
 * Encrypts a string with an RSA public key given as a "scpkv1:" URI holding a hex modulus and a
 * hex exponent joined by a hyphen. It returns the ciphertext as lowercase hex in a "scdpv1:" URI.
 */
package com.calvalio.CTPM.data.crypto;

import java.math.BigInteger;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class RsaEncryption {
  /**
   * The match is case-insensitive. Leading zeros are dropped before the groups, which allow up to
   * 256 hex digits (1024 bits) of modulus and 64 of exponent.
   */
  public static final Pattern keyPattern =
      Pattern.compile("(?i)^0*([\\dabcdef]{1,256})-0*([\\dabcdef]{1,64})$");

  private static PublicKey parsePublicKey(String encodedPublicKey) throws Exception {
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    Matcher matcher = keyPattern.matcher(encodedPublicKey);
    if (!matcher.matches())
      throw new Exception("Invalid public key scheme v1 format: " + encodedPublicKey);
    // Radix 16 with no sign character always yields positive values.
    BigInteger modulus = new BigInteger(matcher.group(1), 16);
    BigInteger exponent = new BigInteger(matcher.group(2), 16);
    return keyFactory.generatePublic(new RSAPublicKeySpec(modulus, exponent));
  }

  public static URI encrypt(URI publicKey, String plainTextData) throws Exception {
    if (!"scpkv1".equalsIgnoreCase(publicKey.getScheme()))
      throw new Exception("Unsupported public key scheme: " + publicKey.toString());

    // PKCS#1 v1.5 padding limits the plaintext to the key size minus 11 bytes, for example 117
    // bytes for a 1024-bit key. Longer UTF-8 input makes doFinal throw.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, parsePublicKey(publicKey.getSchemeSpecificPart()));
    byte[] encryptedData = cipher.doFinal(plainTextData.getBytes("UTF-8"));
    return new URI("scdpv1:" + toHex(encryptedData));
  }

  private static String toHex(byte[] data) {
    if (data == null) throw new IllegalArgumentException();
    int count = 0;
    int len = data.length;
    // Leading zero bytes are skipped, so the hex text can be shorter than twice the ciphertext
    // length.
    while (count < len && data[count] == 0) {
      count++;
    }
    StringBuilder buf = new StringBuilder(data.length * 2);
    while (count < len) {
      byte b = data[count++];
      // The & 0xf keeps only one nibble despite the byte's sign extension, so byte 0xA3 (-93)
      // gives "a3".
      buf.append(Character.forDigit((b >>> 4) & 0xf, 16));
      buf.append(Character.forDigit(b & 0xf, 16));
    }
    return buf.toString();
  }
}
