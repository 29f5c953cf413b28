/*
 * Tests the two update paths against local Servers. StaticWeb compares a served site version with
 * the installed one, asks in a dialog, then downloads and unpacks a zipped site and asks the page
 * to reload. Updator reads an app version JSON, downloads the APK and asks for install permission
 * before it opens the installer. StaticWeb.flag marks a run in progress and is expected to be
 * false again after each outcome, so the tests clear it before a run.
 */
package com.dordato.zhnf

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import com.dordato.zhnf.wxapi.Payer
import com.ld.android.common.Flow
import com.ld.android.common.ResourceManager
import com.ld.android.common.StaticWeb
import com.ld.android.common.Updator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UpdateTest : AppTest() {
    /**
     * Started without permissions; the APK test grants storage itself.
     */
    private val a = startMain(grant = false).get()
    private val local = ResourceManager(a)

    private fun dialog(): AlertDialog {
        // Dialogs come from background work, so the looper is run until one is showing.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The school's server saying static version ver, with a pack.zip whose index.html is "new". */
    private fun siteServer(ver: String): Server {
        val zip = ByteArrayOutputStream()
        // The archive's only entry is index.html with the text new, which the install test then
        // looks for.
        ZipOutputStream(zip).use { it.putNextEntry(ZipEntry("index.html")); it.write("new".toByteArray()) }
        return Server(mapOf("/ver.txt" to { _ -> 200 to ver.toByteArray() }, "/pack.zip" to { _ -> 200 to zip.toByteArray() }))
    }

    private var reloaded = false

    private fun startStaticWeb(server: Server) {
        // Cleared first, so that a flag left by another test cannot block this run.
        StaticWeb.flag = false
        // The bundled pack and version come from raw resources; the last lambda records that the
        // page was asked to reload.
        StaticWeb.start(a, R.raw.pack, R.raw.ver, "${server.url}/pack.zip", "${server.url}/ver.txt", 300, null, {}) { reloaded = true }
    }

    @Test
    fun newerSiteIsDownloadedAndInstalledOnOk() = siteServer("5").use { server ->
        startStaticWeb(server)
        // OK on the update dialog downloads pack.zip and replaces the site.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("new", local.web_static_dir.resolve("index.html").readText())
        // The installed version becomes the served 5.
        assertEquals(5L, local.local_ver)
        assertTrue(reloaded)
        assertFalse(StaticWeb.flag)
    }

    @Test
    fun cancelKeepsTheBundledSite() = siteServer("5").use { server ->
        startStaticWeb(server)
        val bundled = local.web_static_dir.resolve("index.html").readText()
        // Cancel keeps the bundled site files and the bundled version.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(bundled, local.web_static_dir.resolve("index.html").readText())
        assertEquals(StaticWeb.res_ver, local.local_ver)
        assertFalse(reloaded)
        assertFalse(StaticWeb.flag)
    }

    @Test
    fun failedDownloadLetsTheNextCheckRun() = Server(mapOf("/ver.txt" to { _ -> 200 to "5".toByteArray() }, "/pack.zip" to { _ -> throw java.io.IOException("network down") })).use { server ->
        startStaticWeb(server)
        // Both files were requested and the flag was cleared again, so another check is free to
        // start.
        idleUntil { server.requests.size >= 2 && !StaticWeb.flag }
    }

    @Test
    fun siteNotNewerDownloadsNothing() = siteServer("1").use { server ->
        startStaticWeb(server)
        // Version 1 is not newer than the installed one, so only ver.txt is fetched.
        idleUntil { server.requests.isNotEmpty() && !StaticWeb.flag }
        assertEquals(listOf("/ver.txt"), server.requests.map { it.first })
    }

    @Test
    fun runInProgressBlocksASecond() {
        // With a run marked in progress, flag_start is expected to stop the Flow before its next
        // step.
        StaticWeb.flag = true
        var checked = false
        // Empty URLs are enough here, because no step reaches the network.
        val context = StaticWeb.Companion.UpdateContext(a, "", "", StaticWeb.backgroung_progress_listener(), {})
        // The second step would set checked if flag_start let the Flow go on.
        Flow(context, listOf(StaticWeb::flag_start, { _ -> checked = true })).run_next_step()
        assertFalse(checked)
        // Reset so that later tests start unblocked.
        StaticWeb.flag = false
    }

    /**
     * Filled from Updator's background thread, so every access to it is synchronized.
     */
    private val messages = mutableListOf<String>()

    private fun apkServer(version: Int) = Server(mapOf(
        "/student.json" to { ex -> 200 to """{"version":$version,"desc":"修复","url":"http://${ex.localAddress.hostString}:${ex.localAddress.port}/app.apk"}""".toByteArray() },
        "/app.apk" to { _ -> 200 to "APK".toByteArray() }))

    /**
     * Each check runs Updator on its own thread, and messages collects every text it reports.
     */
    private fun checkApk(url: String, strategy: (Updator) -> Flow<com.ld.android.common.UpdateContext>) =
        Thread(Updator(a, url, { msg, _ -> synchronized(messages) { messages += msg } }, strategy)).start()

    @Test
    fun newerApkIsDownloadedAskedAndInstalled() = apkServer(2).use { server ->
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // External storage is marked mounted, so the download has a place to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        checkApk("${server.url}/student.json", Updator.ask_after_download)
        // OK on the dialog goes on; because the app may not install packages yet, the
        // unknown-sources settings screen is requested.
        answer(DialogInterface.BUTTON_POSITIVE)
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)

        // Allowing installs and then returning from settings opens the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(a).receiveResult(ask.intent, 0, null)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is offered through the app's FileProvider, and reading that uri gives back the
        // served bytes.
        assertEquals("zhnf.fileprovider", install.data!!.authority)
        assertEquals("APK", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }

    @Test
    fun apkNotNewerOrUnreachableIsReported() {
        apkServer(1).use { server ->
            checkApk("${server.url}/student.json", Updator.ask_after_download)
            // Version 1 is not newer, so the already-latest message is the last one reported.
            idleUntil { synchronized(messages) { messages.lastOrNull() == "当前版本已是最新版本" } }
        }
        // A closed server leaves a port with nothing listening, so the request fails and the
        // network-failure message is reported.
        val closed = apkServer(2).apply { close() }
        checkApk("${closed.url}/student.json", Updator.ask_after_download)
        idleUntil { synchronized(messages) { messages.lastOrNull() == "更新失败, 请检查网络连接" } }
    }

    @Test
    fun appUpdateReportsToThePage() = apkServer(2).use { server ->
        idleUntil { ShadowLog.getLogsForTag("htgov_update").any { it.msg == "更新失败, 请检查网络连接" } }
        // With no update URL, appUpdate tells the page that no update is available.
        Updator.global_update_url = null
        val payer = web(a).getJavascriptInterface("payer") as Payer
        payer.appUpdate()
        idleUntil { web(a).lastEvaluatedJavascript == "appUpdate_message('无可用更新', true)" }

        Updator.global_update_url = "${server.url}/student.json"
        payer.appUpdate()
        // A newer version is reported to the page, and the dialog shows the JSON's desc.
        idleUntil { web(a).lastEvaluatedJavascript == "appUpdate_message('有新版本', true)" }
        assertEquals("修复", shadowOf(dialog()).message)
    }
}
