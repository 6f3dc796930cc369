/*
 * Wraps the native yfnet library as IYfP2p. JInit gives native Init config and cache folders under
 * external storage, this object, and the name of CallBackFunction, through which native events
 * return. A proxy-port event sets the local proxy base; JCreateChannel appends the channel hash to
 * it, and the channel control methods pass that hash to native calls. Both values are static,
 * shared by all instances.
 */
package com.dravilix.net;

import android.os.Environment;

/**
 * 实现p2p接口的类
 */
public class Yfnet implements IYfP2p
{
	/**
	 * Native event carrying the proxy port in arg1; it is consumed here and never forwarded.
	 */
	private static final int
	  CALLBACK_ID_HTTP_PROXY_PORT          = 4;
	
	static
	{
		System.loadLibrary("yfnet");
	}
	
	private int            m_iError    = E_NET_OK;
	private IYfCallBack m_callback = null;	
	
	private native int Init(String strPathName, String strCacheDir, Object obj, String strCallback);
	private native int Clear();
	private native int CreateChannel(String strPath, byte[] byArray);
	private native int CloseChannel(String strPath);
	private native int RunChannel(String strPath);
	private native int PauseChannel(String strPath);
	private native int SetPlayingTimepoint(String strPath, long llTime);
	private native int SetPlaySuccess(String strPath);
	private native int SetPlayNotSmooth(String strPath);
	
	/**
	 * Native code calls this by the name passed to Init, so renaming it or changing its parameters
	 * breaks event delivery.
	 */
	private void CallBackFunction(int message, int arg1, String arg2)
	{
		String strToUIBuf = arg2;
		
		if (CALLBACK_ID_HTTP_PROXY_PORT == message)
		{	
			m_strHttpProxy  = "http://127.0.0.1:";
			m_strHttpProxy += arg1;
			m_strHttpProxy += "/yflive/";
		}
		else if (null != m_callback)
		{
			switch(message)
			{
				case IYfCallBack.CALLBACK_ID_DATA_NOT_CONTINUOUS_REPLAY:
					strToUIBuf = m_strHttpProxy + arg2;
				break;
				
				case IYfCallBack.CALLBACK_ID_NO_DATA:
					if (null != m_strHash)
					{
					    // No data means the channel is closed before the listener hears of it; the
					    // hash stays set.
					    CloseChannel(m_strHash);
					}
				break;
				
				case IYfCallBack.CALLBACK_ID_CHANNEL_URL: // 传出的url不是本地P2P代理地址时关闭P2P通道
					if (-1 == strToUIBuf.indexOf("http://127.0.0.1:") && null != m_strHash)
					{
					    CloseChannel(m_strHash);
					}
				break;
			}
			
			m_callback.CallBack(message, strToUIBuf);
		}
	}
	
	private static String m_strHash      = null;
	private static String m_strHttpProxy = null;
	
	public int JGetError()
	{
		return m_iError;
	}


	public int JInit(IYfCallBack callback)
	{
		m_callback = callback;
		
		String strConfigPathName  = Environment.getExternalStorageDirectory().toString() + "/zhanqi_yfnet/config/";
		String strCacheDir        = Environment.getExternalStorageDirectory().toString() + "/zhanqi_yfnet/cache/";
		
		m_iError = Init(strConfigPathName, strCacheDir, this, "CallBackFunction");
		return m_iError;
	}

	
    public void JClear()
    {
		Clear();
	}
    
    
    public String JCreateChannel(String strUrl)
    {
    	String strP2pUrl = null;
    	byte byArray[] = new byte[41];
    	m_iError = CreateChannel(strUrl, byArray);
		// Only the first 40 of the 41 bytes become the hash, kept only when creation succeeds.
		if (E_NET_OK == m_iError)
		{
			m_strHash = new String(byArray, 0, 40);
			// Reads the proxy base set by the port event, so that event must arrive before this
			// call.
			strP2pUrl = m_strHttpProxy + m_strHash;
		}
    	return strP2pUrl;
    }

    
    public void JCloseChannel()
    {
    	if(null != m_strHash)
    	CloseChannel(m_strHash);
    }

    
    public void JResumeChannel()
    {
    	if(null != m_strHash)
    	RunChannel(m_strHash);
    }

    
    public void JPauseChannel()
    {
    	if(null != m_strHash)
    	PauseChannel(m_strHash);
    }

    
    public void JSetPlayingTimestamp(long llTime)
    {
    	if(null != m_strHash)
    	SetPlayingTimepoint(m_strHash, llTime);
    }

    
    public void JSetPlaySuccess()
    {
    	if(null != m_strHash)
    	SetPlaySuccess(m_strHash);
    }

    
    public void JSetPlayNotSmooth()
    {
    	if(null != m_strHash)
    	SetPlayNotSmooth(m_strHash);
    }
}
