/*
 * Holds the app's fixed settings; every site URL is built from schema and siteHost, so changing
 * those two moves all of them.
 */
package com.dordato.zhnf

object Config {

    val appId = "YOUR_WECHAT_APP_ID"
    val backEndUrl = "https://school.example"

    val schema = "https"

    val siteHost = "school.example"

    val updateUrl = "$schema://$siteHost/apk/student.json"

    val homeUrl = "$schema://$siteHost/"

    lateinit var RegId: String

    val static_ver_url = "${schema}://${siteHost}/appresources/student_mobile/ver.txt"

    val static_zip_url = "${schema}://${siteHost}/appresources/student_mobile/pack.zip"
}
