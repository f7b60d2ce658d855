/*
 * Turns one line of text into lowercase hex ciphertext and back. encrypt reads the RSA exponent
 * and modulus from a one-line ssh-rsa public key file, decrypt rebuilds a PKCS#8 private key from
 * a PEM-style file, and both pass through rsa, which splits the data into blocks the key size
 * allows. The one-argument decrypt takes the AES path instead. Nothing is kept between calls; each
 * call reads or builds its key again.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One line of text in, one line of hex out. A line is encrypted with the RSA public key of a
 * user's ssh-rsa key file, block by block, and decrypted with the matching PKCS#8 private key.
 * The passwords of internal/ssl.properties are AES-encrypted under the key built in here.
 */
public class EncryptionUtil {

  private static final String KEY = "7c1f4e2a9b3d6058a4e1c7f20d9b3a65";

  public static String encrypt(String line, String pubKeyPath) throws Exception {
    BufferedReader in = new BufferedReader(new FileReader(pubKeyPath));
    // Only the first line is read; it must hold the key type, then the base64 key blob, separated
    // by whitespace.
    String[] fields = in.readLine().trim().split("\\s+");
    in.close();
    DataInputStream blob = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(fields[1])));
    // The blob holds length-prefixed fields: the key type name, skipped here, then the public
    // exponent and the modulus as big-endian two's-complement integers, which BigInteger reads
    // directly.
    read(blob);
    BigInteger e = new BigInteger(read(blob));
    BigInteger n = new BigInteger(read(blob));
    return hex(rsa(Cipher.ENCRYPT_MODE, (RSAKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e)),
        line.getBytes("UTF-8")));
  }

  public static String decrypt(String line, String privKeyPath) throws Exception {
    StringBuilder pem = new StringBuilder();
    BufferedReader in = new BufferedReader(new FileReader(privKeyPath));
    for (String l = in.readLine(); l != null; l = in.readLine()) {
      // Lines starting with "-----" are the BEGIN and END markers; the rest are joined into one
      // base64 string, which must decode to PKCS#8.
      if (!l.startsWith("-----")) {
        pem.append(l.trim());
      }
    }
    in.close();
    RSAKey key = (RSAKey) KeyFactory.getInstance("RSA")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem.toString())));
    return new String(rsa(Cipher.DECRYPT_MODE, key, HexFormat.of().parseHex(line.trim())), "UTF-8");
  }

  public static String decrypt(String hex) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"));
    return new String(cipher.doFinal(HexFormat.of().parseHex(hex.trim())), "UTF-8");
  }

  /** Encrypts in blocks that fit the key with PKCS#1 padding; decrypts block by block. */
  private static byte[] rsa(int mode, RSAKey key, byte[] data) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(mode, (java.security.Key) key);
    // Block sizes follow the modulus: 2048 bits give 256 bytes, so encryption takes 245-byte
    // pieces, leaving 11 bytes for PKCS#1 padding, and each piece yields 256 bytes; a 300-byte
    // line becomes 512 bytes, or 1024 hex characters, and decryption reads them back in 256-byte
    // blocks.
    int size = (key.getModulus().bitLength() + 7) / 8;
    int block = mode == Cipher.ENCRYPT_MODE ? size - 11 : size;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < data.length; i += block) {
      out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
    }
    return out.toByteArray();
  }

  private static byte[] read(DataInputStream blob) throws Exception {
    // readInt takes a big-endian length; a truncated blob throws EOFException from readFully.
    byte[] b = new byte[blob.readInt()];
    blob.readFully(b);
    return b;
  }

  private static String hex(byte[] b) {
    return HexFormat.of().formatHex(b);
  }
}
