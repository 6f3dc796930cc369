/*
 * Receives numbered events with a text payload; the constants name those event IDs.
 */
package com.dravilix.net;

public interface IYfCallBack
{
	int CALLBACK_ID_DATA_NOT_CONTINUOUS_REPLAY = 1000;
	int CALLBACK_ID_NO_DATA = 1001;
	int CALLBACK_ID_KEYFRAME_TIME = 1002;
	int CALLBACK_ID_CHANNEL_URL = 1003;
	
	void CallBack(int iID, String strInfo);
}
