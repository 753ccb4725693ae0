package com.obtazo.oauth;

/**
 * Data of the server's answer to an uploaded app store subscription. The app reads only the
 * response status, so the body carries no field it uses.
 */
public class SubscriptionResult {
}
