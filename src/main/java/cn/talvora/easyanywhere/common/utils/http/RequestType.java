/*
 * Enumerates the four network request kinds: GET, POST, DOWNLOAD, UPLOAD.
 */
package cn.talvora.easyanywhere.common.utils.http;

/**
 * 网络请求类型枚举
 *
 */
public enum RequestType {
	GET,POST,DOWNLOAD,UPLOAD
}
