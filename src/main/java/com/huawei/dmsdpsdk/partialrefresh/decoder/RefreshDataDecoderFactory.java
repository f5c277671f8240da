package com.huawei.dmsdpsdk.partialrefresh.decoder;

import com.huawei.dmsdpsdk.partialrefresh.constant.RefreshCompressType;

/**
 * RefreshDataDecoderFactory.
 */
class RefreshDataDecoderFactory {
    private RefreshDataDecoderFactory() {
    }

    /**
     * Get data decoder according to code type.
     *
     * @param codeType code type
     * @return RefreshDataDecoder
     */
    static RefreshDataDecoder getDataDecoder(int codeType) {
        // ORIGINAL and unknown codes give null, which decodeBitmap rejects with
        // IllegalArgumentException.
        if (codeType == RefreshCompressType.JPEG.getCode()) {
            return new JpegDecoder();
        } else {
            return null;
        }
    }
}
