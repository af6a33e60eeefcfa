// Stand-in for the base library's SecurityUtils: ECDSA verification handed on to the JDK.
package com.heytap.baselib.utils

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object SecurityUtils {
    object ECDSA {
        /**
         * @param data 被签名的数据
         * @param sign DER 编码的 SHA256withECDSA 签名
         * @param publicKey Base64 的 X.509 公钥
         */
        @JvmStatic
        fun verify(data: ByteArray, sign: ByteArray, publicKey: String): Boolean = try {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(sign)
            }
        } catch (e: Exception) {
            false
        }
    }
}
