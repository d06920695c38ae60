/*
 * Blocking HTTP over HttpURLConnection: post sends a form and returns the body as text, and
 * downLoadNew streams a GET response into a file. Both share the timeouts, copy, and checkStatus,
 * which turns any non-2xx code into an IOException; only downloads pass through hostOf, which can
 * send a URL prefix to another server.
 */
package cn.talvora.easyanywhere.common.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP访问：表单POST取回文本，GET下载到本地文件（阻塞调用，须在后台线程中使用）
 */
public class HttpUtils {

	/**
	 * Milliseconds: 15 s to connect, 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 以 application/x-www-form-urlencoded (UTF-8) POST参数，返回应答内容
	 * @throws IOException 连接失败或HTTP状态不是2xx
	 */
	public static String post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0) {
				body.append('&');
			}
			// A null value is sent as an empty one; URLEncoder writes spaces as "+".
			String value = entry.getValue() == null ? "" : entry.getValue();
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		// The byte length, not the character length, is what the fixed-length mode below must
		// match.
		byte[] data = body.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sends the body unbuffered with a Content-Length of exactly data.length.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			// Checked before reading, so an error status fails with the code and URL in the
			// message.
			checkStatus(conn);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			copy(is, bos);
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * GET下载到本地文件，需要时创建上级目录；失败时删除不完整的文件
	 * @return 是否下载成功
	 */
	public static boolean downLoadNew(String url, String localPath) {
		File file = new File(localPath);
		HttpURLConnection conn = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			conn = (HttpURLConnection) new URL(hostOf(url)).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			checkStatus(conn);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				copy(is, os);
			} finally {
				os.close();
				is.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Runs for any failure, so whatever is at localPath, partly written or not, is
			// removed.
			file.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 设置 talvora.hosts ("http://主机/=http://另一主机/"，以","分隔) 把代码中固定的图片主机指向另一服务器
	 */
	private static String hostOf(String url) {
		for (String pair : System.getProperty("talvora.hosts", "").split(",")) {
			int i = pair.indexOf('=');
			if (i > 0 && url.startsWith(pair.substring(0, i))) {
				return pair.substring(i + 1) + url.substring(i);
			}
		}
		return url;
	}

	private static void checkStatus(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code < 200 || code > 299) {
			throw new IOException("HTTP " + code + " " + conn.getURL());
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}
}
