/*
 * AES/CBC/PKCS5Padding encryption with a fixed key and IV, plus lowercase hex conversion. encrypt
 * returns raw cipher bytes but decrypt expects hex text, so a round trip is
 * decrypt(toHex(encrypt(s))), with the result decoded as UTF-8. Each call re-initialises the one
 * shared Cipher, so calls on one instance must not overlap across threads.
 */
package com.renrivo.renrivo.helpers;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher cipher;

    private String ivText       = "8db3ace417e0f488";
    private String keyText      = "AES_KEY_16_BYTES";

    /**
     * AES/CBC needs exactly 16 IV bytes and a 16, 24 or 32-byte key, otherwise init fails inside
     * encrypt and decrypt.
     */
    private IvParameterSpec ivSpec      = new IvParameterSpec(ivText.getBytes());
    private SecretKeySpec   keySpec     = new SecretKeySpec(keyText.getBytes(),"AES");

    public AesCipher() {
        try{
            // If this lookup fails, cipher stays null and every later init throws inside the try
            // blocks, surfacing as the wrapped Exception.
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null){
            return null;
        }

        String result = "";
        for (int i=0; i< buf.length; i++) {
            // Masking gives 0..255, and values below 16 get a leading zero so each byte is two
            // characters, e.g. 10 gives "0a" and -1 gives "ff".
            if ((buf[i] & 0xFF)<16) {
                result = result + "0" + Integer.toHexString(buf[i] & 0xFF);
            } else {
                result = result + Integer.toHexString(buf[i] & 0xFF);

            }
        }

        return result;
    }

    public static byte[] fromHex(String hex) {
        byte[] binary = null;
        if(hex != null && hex.length() >= 2) {
            // An odd length drops the last character, and "0aff" gives {10, -1}; null or fewer
            // than 2 characters returns null, and a non-hex pair throws NumberFormatException.
            binary = new byte[hex.length() / 2];
            for(int i = 0; i < binary.length; i++) {
                binary[i] = (byte)Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
            }
        }

        return binary;
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0){
            throw new Exception("Empty string");
        }

        byte[] encrypted;

        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // PKCS5 pads to the next 16-byte multiple and always adds at least one byte, so 5
            // input bytes give 16 and 16 give 32.
            encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0){
            throw new Exception("Empty string");
        }

        byte[] decrypted;

        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            decrypted = cipher.doFinal(fromHex(code));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return decrypted;
    }
}
