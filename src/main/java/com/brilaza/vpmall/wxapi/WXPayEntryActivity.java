/*
 * WeChat payment callback activity; all behaviour comes from the inherited base class.
 */
package com.brilaza.vpmall.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
