// Stand-in for the TAE SDK's trade result (never produced: the stand-in answers unpaid).
package com.taobao.tae.sdk.model;

public class TradeResult {
}
