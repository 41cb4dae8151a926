package br.com.daldania.ponto.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {
    /**
     * Decodifica a chave pública RSA (RSA public key)
     *
     * @param encodedPublicKey chave pública
     * @return chave pública
     * @throws SecurityException se houver erro durante a validação do recibo
     */
    private static PublicKey decodePublicKey(String encodedPublicKey) throws SecurityException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(1, e.getMessage(), true);
        } catch (InvalidKeySpecException e) {
            throw new SecurityException(2, e.getMessage(), false);
        }
    }

    /**
     * Verifica se a assinatura do recibo corresponde à chave pública verificada
     *
     * @param publicKey    chave pública
     * @param signedData   dados assinados
     * @param encodedSign  assinatura em formato string (codificada na base64)
     * @return sign valida ou não
     * @throws SecurityException se houver erro durante a validação do recibo
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String encodedSign) throws SecurityException {
        byte[] signature;
        try {
            signature = Base64.decode(encodedSign, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new SecurityException(3, e.getMessage(), false);
        }

        String SIGNATURE_ALGORITHM = "SHA1withRSA";
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());

            return sig.verify(signature);
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException(4, e.getMessage(), true);
        } catch (InvalidKeyException e) {
            throw new SecurityException(5, e.getMessage(), false);
        } catch (SignatureException e) {
            throw new SecurityException(6, e.getMessage(), false);
        }
    }

    /**
     * Verifica se a assinatura do recibo corresponde à chave pública verificada
     *
     * @param base64PublicKey   chave pública verificada
     * @param signedData        dados assinados
     * @param signature         assinatura em formato string (codificada na base64)
     * @return sign valida ou não
     * @throws SecurityException se houver erro durante a validação do recibo
     */
    static boolean verify(String base64PublicKey, String signedData, String signature) throws SecurityException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key = decodePublicKey(base64PublicKey);
        return verifySignature(key, signedData, signature);
    }
}
