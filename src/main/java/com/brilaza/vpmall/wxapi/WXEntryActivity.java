/*
 * WeChat OAuth callback activity; all behaviour comes from the inherited base class.
 */
package com.brilaza.vpmall.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
