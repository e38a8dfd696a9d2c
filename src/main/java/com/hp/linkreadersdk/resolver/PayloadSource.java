package com.hp.linkreadersdk.resolver;

/**
 * Where a payload was read from.
 */
public enum PayloadSource {
    QR_CODE,
    WATERMARK,
    SDK
}
