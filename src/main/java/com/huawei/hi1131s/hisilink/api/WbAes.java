/*
 * Declares AES entry points implemented natively in the HisiLink library, which the provisioning
 * classes load. Data, keys and IVs pass as int arrays of byte values with explicit lengths.
 */
package com.huawei.hi1131s.hisilink.api;

public class WbAes {
    public static native int[] aes_encrypt(int[] aes_iv, int[] aes_c1, int aes_c1_length,
            int[] aes_c2, int aes_c2_length);

    public static native int[] aes_decrypt(int[] default_sge_debug_key,
            int default_sge_debug_key_length, int data_length, int[] data);

    public static native int[] hisi_aes_encrypt(int[] hisi_keybuf, int[] hisi_ivbuf,
            int[] hisi_datambuf, int hisi_datalen, int[] hisi_encodebuf, int hisi_prelen);
}
