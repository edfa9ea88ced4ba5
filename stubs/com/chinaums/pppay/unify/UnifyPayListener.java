/*
 * Billing stand-in for the unified pay SDK's listener (com.chinaums.pppay.unify.UnifyPayListener),
 * which no registry serves.
 */
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    /** resultCode "0000" means paid. */
    void onResult(String resultCode, String resultInfo);
}
