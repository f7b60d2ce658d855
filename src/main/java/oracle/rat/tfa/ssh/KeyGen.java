package oracle.rat.tfa.ssh;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import oracle.rat.tfa.util.Output;

/**
 * Writes a key pair: the private key in PKCS#8 PEM form, and beside it, with ".pub" added, the
 * public key as one line "ssh-rsa <base64> <comment>".
 */
public class KeyGen {

  public void generateKeyFiles(String type, String privateKeyPath, String comment) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(type.toUpperCase());
      generator.initialize(2048);
      KeyPair pair = generator.generateKeyPair();

      FileWriter priv = new FileWriter(privateKeyPath);
      priv.write("-----BEGIN PRIVATE KEY-----\n"
          + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pair.getPrivate().getEncoded())
          + "\n-----END PRIVATE KEY-----\n");
      priv.close();

      RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
      ByteArrayOutputStream blob = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(blob);
      byte[][] parts = {"ssh-rsa".getBytes(), pub.getPublicExponent().toByteArray(), pub.getModulus().toByteArray()};
      for (byte[] part : parts) {
        out.writeInt(part.length);
        out.write(part);
      }
      FileWriter pubFile = new FileWriter(privateKeyPath + ".pub");
      pubFile.write("ssh-rsa " + Base64.getEncoder().encodeToString(blob.toByteArray()) + " " + comment + "\n");
      pubFile.close();
    } catch (Exception e) {
      Output.print("KeyGen : cannot write the keys " + privateKeyPath + " : " + e.getMessage());
    }
  }
}
