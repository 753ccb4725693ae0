/*
 * Outcome codes for a payment action, passed to PaymentActionListener.
 */
package com.obtazo.nmh.billing;

public enum PaymentResult {
    Successful,
    Unknown,
    NetError,
    ServiceNotAvailable,
    BillingNotSupport,
    NotLogin,
    NotSignAgreement,
    Canceled,
    NeedHandlerError
}
