/*
 * Holds version code, version name and APK URL for mobile and TV.
 */
package com.calvovex.mobile.net

data class CloudVersionManifest(
    val mobileVersionCode: Int,
    val mobileVersionName: String,
    val mobileApkUrl: String,
    val tvVersionCode: Int,
    val tvVersionName: String,
    val tvApkUrl: String
)
