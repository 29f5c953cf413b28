/*
 * Exposes native actions to JavaScript in a WebView: every method is marked @JavascriptInterface
 * and forwards its arguments to WebApi, CCBWebApi, CCBFaceWebApi or the MainActivity it was built
 * with. The class holds no state beyond that activity. Bridge methods run on the WebView's
 * background thread, not the UI thread, so any step that touches views must switch threads itself,
 * as ccbTab does.
 */
package com.dordato.zhnf.wxapi

import android.content.pm.PackageManager
import android.webkit.JavascriptInterface

import com.symetor.CCBFaceWebApi
import com.dordato.zhnf.Config
import com.dordato.zhnf.MainActivity
import com.ld.android.ccb.CCBWebApi
import com.ld.android.common.WebApi

class Payer(val mContext: MainActivity) {

    @JavascriptInterface
    fun closeSplash(){
        WebApi.closeSplash(mContext)
    }

    @JavascriptInterface
    fun clearCache(){
        WebApi.clearCache(mContext)
    }

    @JavascriptInterface
    fun backLastUrl(){
        WebApi.backLastUrl(mContext)
    }

    @JavascriptInterface
    fun setTabResult(data:String){
        WebApi.setTabResult(mContext, data)
    }

    @JavascriptInterface
    fun openNewTab(url: String, pageurl:String, showTitle: Boolean){
        WebApi.openNewTab(mContext, url, pageurl, showTitle)
    }

    @JavascriptInterface
    fun scanQrCode(){
        WebApi.scanQrCode(mContext)
    }

    @JavascriptInterface
    fun navback(){
        WebApi.navback(mContext)
    }

    @JavascriptInterface
    fun payWithWeChat(appId:String, partnerId:String, prepayId:String, packageValue: String, nonceStr:String, timestamp: String, sign:String){
        WebApi.payWithWeChat(mContext, appId, partnerId, prepayId, packageValue, nonceStr, timestamp, sign)
    }

    @JavascriptInterface
    fun loginWithWx(){
        // The app id comes from Config rather than from the page, so the page cannot choose it.
        WebApi.loginWithWx(mContext, Config.appId)
    }

    @JavascriptInterface
    fun vibration(pattern:String){
        WebApi.vibration(mContext, pattern)
    }

    @JavascriptInterface
    fun exitApp(){
        // Finishes only the hosting activity; the process is not ended here.
        mContext.finish();
    }
    
    @JavascriptInterface
    fun getCCBAccountInfo(branch_id:String, app_id:String, user_id:String){
       CCBWebApi.getCCBAccountInfo(mContext, branch_id, app_id, user_id)
    }

    @JavascriptInterface
    fun ccbPay(params:String){
        CCBWebApi.ccbPay(mContext, params);
    }

    @JavascriptInterface
    fun ccbTab(url:String){
        // WebView.getUrl has to be read on the UI thread, so both the current-address lookup and
        // the CCB call are posted there.
        mContext.runOnUiThread {
            CCBFaceWebApi.ccbTab(mContext, WebApi.processUrl(url, mContext.mWebView.url))
        }
    }

    @JavascriptInterface
    fun saveCookie(){
        mContext.saveCookie();
    }

    @JavascriptInterface
    fun appUpdate(){
        WebApi.appUpdate(mContext)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    @JavascriptInterface
    fun hostInfo(){
        WebApi.hostInfo(mContext);
    }

}
