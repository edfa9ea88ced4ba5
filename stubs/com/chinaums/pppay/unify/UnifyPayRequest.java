/*
 * Billing stand-in for the unified pay SDK's request (com.chinaums.pppay.unify.UnifyPayRequest),
 * which no registry serves.
 */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    /** "01" WeChat, "02" Alipay, "04" Alipay mini program. */
    public String payChannel;
    /** The order as the payment server made it, a JSON object's text. */
    public String payData;
}
