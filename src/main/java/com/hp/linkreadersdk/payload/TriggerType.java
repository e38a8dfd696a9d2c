package com.hp.linkreadersdk.payload;

/**
 * Kind of trigger a payoff was detected from.
 */
public enum TriggerType {
    QRCODE,
    WATERMARK
}
