/*
 * Drives the bank calls of the page bridge named payer against a local Server and checks the
 * script each call sends back to the WebView. getCCBAccountInfo is expected to query SJSW01, then
 * SJSW09 with values taken from the first answer, and to report the result or an error through one
 * callback. Further tests check that ccbPay passes each message on escaped, and that ccbTab opens
 * the face-check screen on a resolved URL and returns that screen's result to the page. Each test
 * waits with idleUntil, because the answers come from background work.
 */
package com.dordato.zhnf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dordato.zhnf.wxapi.Payer
import com.purse.ccbsharedpursesdk.pay.CcbSharedPursePay
import com.symetor.sdk.SdkRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BankTest : AppTest() {
    /**
     * The start permissions are withheld for these tests.
     */
    private val a = startMain(grant = false).get()
    private val payer = web(a).getJavascriptInterface("payer") as Payer

    private fun js(): String? = web(a).lastEvaluatedJavascript

    /** The page asks for the account while the gateway answers SJSW01 and SJSW09 as given. */
    private fun accountInfo(sjsw01: String, sjsw09: String, status: Int = 200): Pair<String, Server> {
        // Only SJSW01's status can be changed; SJSW09 answers with status 200 in every test.
        val server = Server(mapOf(
            "/SJSW01" to { _ -> status to sjsw01.toByteArray() },
            "/SJSW09" to { _ -> 200 to sjsw09.toByteArray() }))
        server.use {
            // The bridge reads the gateway address from this system property, so it is pointed at
            // this server before each call.
            System.setProperty(SdkRequest.GATEWAY, server.url)
            payer.getCCBAccountInfo("b1", "app1", "u1")
            // The wait happens inside use, so the server stays up until the background answers
            // have arrived.
            idleUntil { js() != null }
        }
        return js()!! to server
    }

    /**
     * A Dep_Acdn_Cd of "0" lets the chain go on to SJSW09; the missing-account test swaps it for
     * "3".
     */
    private val account = """{"Dep_Acdn_Cd":"0","Crdt_No":"6222","Crdt_TpCd":"1010","Cst_AccNo_ShrtNm":"张三","Avl_Bal":"12.50"}"""

    @Test
    fun accountQueryChainsSjsw09OnTheFirstAnswer() {
        val (js, server) = accountInfo(account, """{"Bind_Cust_Array":[{"Svc_ID":"S'1"},{"Svc_ID":"S2"}]}""")
        // The single quote in Svc_ID is escaped as \' and Avl_Bal is passed as a bare number; only
        // the first binding's Svc_ID is used.
        assertEquals("getCCBAccountInfo_callback('S\\'1', 12.50, null)", js)
        assertEquals(listOf("/SJSW01", "/SJSW09"), server.requests.map { it.first })
        // The user id given as the third argument is sent in SJSW01's TrdPCt_ID_ID.
        assertTrue(server.requests[0].second.contains("\"TrdPCt_ID_ID\":\"u1\""))
        val second = server.requests[1].second
        // SJSW09 is sent the card number, its type code and the short name from SJSW01's answer,
        // together with the branch id b1.
        listOf("\"Crdt_No\":\"6222\"", "\"Crdt_TpCd\":\"1010\"", "\"Cst_Nm\":\"张三\"", "\"BRANCHID\":\"b1\"").forEach {
            assertTrue(second, second.contains(it))
        }
    }

    @Test
    fun missingAccountAnswersOnceWithoutSecondQuery() {
        // The empty SJSW09 body is never read, because the chain stops after SJSW01 and the server
        // sees only one request.
        val (js, server) = accountInfo(account.replace("\"0\"", "\"3\""), "")
        assertEquals("getCCBAccountInfo_callback(null, null,'账户不存在')", js)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun emptyBindingListIsReported() {
        // This error form is spaced differently from the others, so the assertion fixes the exact
        // text.
        assertEquals("getCCBAccountInfo_callback(null,null, '账户信息为空')", accountInfo(account, """{"Bind_Cust_Array":[]}""").first)
    }

    @Test
    fun failingGatewayGivesTheErrorForm() {
        // An HTTP 500 from SJSW01 gives the error form that names the step and the status.
        assertEquals("getCCBAccountInfo_callback(null, null,'SJSW01 failed: HTTP 500')", accountInfo("", "", 500).first)
        // With no gateway property set, the call fails with its own message and no server is
        // contacted.
        System.clearProperty(SdkRequest.GATEWAY)
        payer.getCCBAccountInfo("b1", "app1", "u1")
        idleUntil { js() == "getCCBAccountInfo_callback(null, null,'ccb.gateway is not set')" }
    }

    @Test
    fun ccbPayForwardsEachMessageEscaped() {
        // CcbSharedPursePay.answer is UNPAID unless a test sets it, so the first call checks that
        // this value is passed through in single quotes.
        payer.ccbPay("{}")
        idleUntil { js() != null }
        assertEquals("ccbPay_callback('${CcbSharedPursePay.UNPAID}')", js())
        CcbSharedPursePay.answer = "it's\nok"
        // The finally puts UNPAID back, so later tests see the default even if ccbPay throws.
        try {
            payer.ccbPay("{}")
        } finally {
            CcbSharedPursePay.answer = CcbSharedPursePay.UNPAID
        }
        // The apostrophe and the newline come back escaped as \' and \n inside the quoted
        // argument.
        idleUntil { js() == "ccbPay_callback('it\\'s\\nok')" }
    }

    @Test
    fun ccbTabOpensTheFaceCheckOnTheResolvedUrl() {
        // The relative path /face.html is resolved against this page's URL before the face-check
        // screen is opened.
        a.webViewGoto("https://school.example/a/b.html")
        payer.ccbTab("/face.html")
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(com.symetor.companybank.MainActivity::class.java.name, started.intent.component!!.className)
        assertEquals("https://school.example/face.html", started.intent.getStringExtra("url"))
        // The result's data URI reaches the page in double quotes, so its apostrophe is left
        // unescaped.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("done?who=O'Neil")))
        idleUntil { js() == """openNewTab_callback("done?who=O'Neil")""" }
    }
}
