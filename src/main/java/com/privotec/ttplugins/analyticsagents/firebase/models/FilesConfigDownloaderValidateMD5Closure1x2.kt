/*
 * Maps one byte to two lowercase hex digits; for example, -1 gives "ff".
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

internal object FilesConfigDownloaderValidateMD5Closure1x2 : ((Byte) -> CharSequence) {
    override fun invoke(byte: Byte): CharSequence {
        return "%02x".format(byte)
    }

}
