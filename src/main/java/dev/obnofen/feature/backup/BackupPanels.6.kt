package dev.obnofen.feature.backup

import dev.obnofen.core.backup.task.TransferFailureCode

// Maps transfer failure codes, task actions, backup issues and Baidu connect requirements
// to their user-facing Chinese labels.

private fun TransferFailureCode.label(): String = when (this) {
    // No else branch, so a new TransferFailureCode constant fails to compile until it gets a label
    // here. The same holds for every mapping in this file.
    TransferFailureCode.IO -> "读写失败"
    TransferFailureCode.PROVIDER_RETRYABLE -> "服务暂不可用"
    TransferFailureCode.AUTHORIZATION_REQUIRED -> "需要授权"
    TransferFailureCode.SPACE_REQUIRED -> "手机空间不足"
    TransferFailureCode.CLOUD_SPACE_REQUIRED -> "云盘容量不足，请清理云盘后重试"
    TransferFailureCode.SOURCE_CHANGED -> "源文件已变化"
    TransferFailureCode.INTEGRITY_FAILED -> "完整性校验失败"
    TransferFailureCode.UNSUPPORTED_FORMAT -> "格式不支持"
    TransferFailureCode.OWNERSHIP_UNCONFIRMED -> "所有权未确认"
    TransferFailureCode.INTERNAL -> "内部错误"
    // These two codes follow a partial success, so their labels say what already completed (files
    // restored, cloud upload done) before saying what is still pending.
    TransferFailureCode.LAUNCH_BINDING_REQUIRED -> "文件已恢复，请绑定启动入口"
    TransferFailureCode.LOCAL_RELEASE_INCOMPLETE -> "云端已上传，本机尚未安全释放"
    TransferFailureCode.GAME_RUNNING -> "游戏正在运行，请退出后再上传"
}

private fun BackupTaskAction.label(): String = when (this) {
    BackupTaskAction.PAUSE -> "暂停"
    BackupTaskAction.RESUME -> "恢复"
    BackupTaskAction.RETRY -> "重试"
    // Cancel keeps progress, and the label says so, so users don't read it as discarding the task.
    BackupTaskAction.CANCEL -> "取消（保留进度）"
}

/**
 * Unlike the other mappings, this one is public, so it can be called from outside this file. Most
 * labels also state what was kept or left unchanged, such as progress, data or an existing
 * binding.
 */
fun BackupIssue.label(): String = when (this) {
    BackupIssue.MEMBERSHIP_REQUIRED -> "此云操作需要有效会员，请前往会员中心。任务进度和已有数据已保留。"
    BackupIssue.MEMBERSHIP_UNAVAILABLE -> "暂时无法确认会员权益，请联网后在会员中心刷新。任务进度和已有数据已保留。"
    BackupIssue.ARCHIVE_RECORD_BUSY -> "该游戏仍有上传或恢复任务，请先完成或取消任务后再删除归档记录。"
    BackupIssue.STATUS_UNAVAILABLE -> "无法读取连接能力，所有云操作保持关闭。"
    BackupIssue.ARCHIVE_LIBRARY_UNAVAILABLE -> "无法读取游戏资料库；本地记录未被清空。"
    BackupIssue.LOCAL_GAME_LIBRARY_UNAVAILABLE -> "无法读取本机游戏列表；上传入口保持关闭。"
    BackupIssue.LOCAL_GAME_NOT_AVAILABLE -> "这款本机游戏已不存在或当前不能归档，请刷新后重试。"
    BackupIssue.LOCAL_GAME_RUNNING -> "游戏正在运行；请退出游戏后再上传或移到云盘。"
    BackupIssue.RESTORE_DESTINATION_REQUIRED -> "请选择要恢复到的 Caltania 容器和存储盘。"
    BackupIssue.RESTORE_DESTINATION_UNAVAILABLE -> "恢复位置已变化、空间不可用或不再安全，请重新选择。"
    BackupIssue.RESTORE_LAUNCH_BINDING_REQUIRED -> "游戏文件已恢复，但归档没有可验证的启动入口；请先绑定可执行文件，当前不会显示为可游玩。"
    BackupIssue.TASK_STORE_UNAVAILABLE -> "本地任务库读取失败，不能判定没有任务；请重试。"
    BackupIssue.EXECUTOR_UNAVAILABLE -> "操作未执行：任务执行器未接通或当前状态不允许。"
    BackupIssue.STALE_TASK -> "操作未执行：任务状态已变化，请刷新。"
    BackupIssue.ACTION_REJECTED -> "操作未执行：执行器未确认，请刷新状态。"
    BackupIssue.ARCHIVE_ACTION_UNAVAILABLE -> "当前归档不可执行此操作，未创建任务。"
    BackupIssue.ARCHIVE_ACTION_REJECTED -> "归档操作未被执行器确认，请刷新后重试。"
    BackupIssue.CLOUD_ARCHIVE_RELEASE_INCOMPLETE -> "云端归档已发布，但本机原件尚未安全释放。"
    BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED -> "请先连接百度账号，之后才能上传本机游戏。"
    BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE -> "百度游戏归档传输服务尚未接通，未创建上传任务。"
    BackupIssue.WINNS_LOGIN_REQUIRED -> "请先登录 winNS；百度授权不会使用内置或固定测试账号。"
    BackupIssue.BAIDU_APP_REVIEW_REQUIRED -> "百度应用尚未通过审核，授权入口保持关闭。"
    BackupIssue.BAIDU_BROKER_UNAVAILABLE -> "百度授权服务暂不可用，请稍后重试。"
    BackupIssue.BAIDU_AUTHORIZATION_EXPIRED -> "本次百度授权已过期，请重新连接。"
    BackupIssue.BAIDU_AUTHORIZATION_FAILED -> "百度授权未完成，请重新连接。"
    BackupIssue.BAIDU_ACCOUNT_MISMATCH -> "返回的百度账号与当前绑定不一致，未保存凭据。"
    BackupIssue.WINNS_INVALID_CREDENTIALS -> "账号或密码不正确。"
    BackupIssue.WINNS_LOGIN_RATE_LIMITED -> "登录尝试过于频繁，请稍后再试。"
    BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE -> "winNS 账号服务暂不可用，请稍后重试。"
    BackupIssue.WINNS_SESSION_STORAGE_FAILED -> "登录成功，但本机无法安全保存会话；已退出。"
    BackupIssue.WINNS_LOGOUT_UNCONFIRMED -> "本机已退出；服务端未确认即时吊销，会话仍会在到期后失效。"
    BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED -> "未能确认取消百度授权，请联网后重试或等待本次授权过期。"
    BackupIssue.BAIDU_UNLINK_FAILED -> "百度账号解绑失败，现有绑定保持不变。"
    BackupIssue.BAIDU_FILE_DELETE_FAILED -> "网盘删除失败，列表已保留；请检查后重新选择。"
    BackupIssue.BAIDU_FILE_CHANGED -> "网盘对象或账号列表已变化，请刷新后重新选择要删除的对象。"
    BackupIssue.BAIDU_FILE_BUSY -> "正在处理网盘对象，请等待当前操作完成后再删除。"
    BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN -> "尚未确认网盘是否已删除，未自动重试。请先刷新目录确认结果。"
    BackupIssue.OSS_ACTION_UNAVAILABLE -> "云存档当前未满足全部安全前置条件，操作未执行。"
    BackupIssue.OSS_GAME_RUNNING -> "游戏正在运行；退出游戏后才能安全读取或改写存档。"
    BackupIssue.OSS_CAPTURE_FAILED -> "本机存档未形成一致且可验证的快照，未上传任何内容。"
    BackupIssue.OSS_TRANSFER_FAILED -> "云存档传输或服务端提交失败，本机存档保持不变。"
    BackupIssue.OSS_NO_REMOTE_SNAPSHOT -> "这款游戏还没有可恢复的云端存档。"
    BackupIssue.OSS_RESTORE_FAILED -> "恢复未完成；原存档已回滚或保留，未报告成功。"
}

private fun BaiduConnectRequirement.label(): String = when (this) {
    BaiduConnectRequirement.READY -> "可以连接"
    BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> "请先登录 winNS"
    BaiduConnectRequirement.APP_REVIEW_REQUIRED -> "等待应用审核"
    BaiduConnectRequirement.BROKER_UNAVAILABLE -> "服务暂不可用"
}

/**
 * Every button text starts with the same "连接百度账号" action name. The suffix after " · " gives the
 * requirement that is not met, in wording close to label().
 */
private fun BaiduConnectRequirement.buttonLabel(): String = when (this) {
    BaiduConnectRequirement.READY -> "连接百度账号"
    BaiduConnectRequirement.WINNS_LOGIN_REQUIRED -> "连接百度账号 · 请先登录 winNS"
    BaiduConnectRequirement.APP_REVIEW_REQUIRED -> "连接百度账号 · 等待审核"
    BaiduConnectRequirement.BROKER_UNAVAILABLE -> "连接百度账号 · 服务不可用"
}
