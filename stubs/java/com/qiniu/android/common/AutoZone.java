// Stand-in for the Qiniu Android SDK's com.qiniu.android.common.AutoZone, written for this
// project (the served SDK 7.5.2 lacks members the app calls). See storage/UploadManager.
package com.qiniu.android.common;

/**
 * In the SDK the upload region is looked up from the token. This replacement stores uploads in
 * a local folder, so there is no region to choose; the type exists for Configuration.Builder.zone.
 */
public class AutoZone {
}
