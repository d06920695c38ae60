package cn.talvora.easyanywhere.common.utils.http;

/**
 * It has a single method, so a lambda or anonymous class can implement it.
 */
public interface INetTask {
	/**
	 * 网络请求完后的处理方法
	 * @param result 网络请求返回的内容
	 */
	public void onEnd(String result);
}
