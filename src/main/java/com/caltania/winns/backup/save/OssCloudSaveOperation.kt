/*
 * The two kinds of cloud save operation: upload or download.
 */
package com.caltania.winns.backup.save

internal enum class OssCloudSaveOperation {
    UPLOAD,
    DOWNLOAD,
}
