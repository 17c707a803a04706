package com.ralvelix.umarksdk.bean;

/**
 * Filled from the last pay call's PayInfo on pay success.
 */
public class PayResult {
    public String orderNumber;
    /** Price in fen. */
    public String goodsPrice;
}
