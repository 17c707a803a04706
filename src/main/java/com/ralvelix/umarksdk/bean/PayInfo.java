package com.ralvelix.umarksdk.bean;

/**
 * Given to RalveLixSdk.pay; each field goes into the recharge screen's intent.
 */
public class PayInfo {
    public String goodsName;
    /** Price in fen. */
    public String goodsPrice;
    public String roleid;
    public String serverid;
    public String orderNumber;
    /** Passed through to the game's server untouched. */
    public String cpExpansion;
}
