package com.dravilix.net;

public interface IYfP2p
{
	/**
	 * Status codes returned by JInit: zero means success, any other value is a failure.
	 */
	static final int E_NET_OK                  =  0;
	static final int E_NET_FALSE               = -1;
	static final int E_NET_NO_INIT             = -14;
	
	/**
	 * 初始化
	 * @param callback IYfCallBack
	 * @return 状态值,E_NET_OK:成功,其他:失败
	 */
	int JInit(IYfCallBack callback);
	
	/**
	 * 清除释放
	 * @return 无
	 */
	void JClear();
	
	/**
	 * 创建通道
	 * @param strUrl 输入url 
	 * @return 成功返回返回p2p的url,失败返回null
	 */
	String JCreateChannel(String strUrl);
	
	/**
	 * 关闭通道
	 * @return 无
	 */
	void JCloseChannel();
	
    /**
     * 恢复通道
     * @return 无
     */
	void JResumeChannel();
	
    /**
     * 暂停通道
     * @return 无
     */
	void JPauseChannel();
	
    /**
     * 设置播放时间点
     * @param llTime 播放时间点
     * @return 无
     */
	void JSetPlayingTimestamp(long llTime);
	
    /**
     * 播放流畅
     * @return 无
     */
	void JSetPlaySuccess();
	
    /**
     * 播放不流畅
     * @return 无
     */
	void JSetPlayNotSmooth();
}
