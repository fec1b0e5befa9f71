/*
 * Two static checks report whether Wi-Fi or mobile data is both available and connected, each
 * asking ConnectivityManager for the NetworkInfo of that network type. A null context or manager
 * yields false.
 */
package com.veldavia.sinkirupang.p1.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkCheck {
	

	///// Wifi 연결가능 사용 부울리언 값 반환
	public static boolean IsWifiAvailable(Context m_NetConnectingContext)
	  {
	   if(null == m_NetConnectingContext)
	    return false;
	   ConnectivityManager m_NetConnectMgr 
	    = (ConnectivityManager)m_NetConnectingContext.getSystemService  (Context.CONNECTIVITY_SERVICE);
	   if(null == m_NetConnectMgr)
	    return false;
	   // Any exception in the lookup, such as a null NetworkInfo for a type the device lacks, is
	   // swallowed and gives false.
	   try{
	    NetworkInfo info = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if(info.isAvailable() //네트웍 사용가능
	     && info.isConnected()) //네트웍 연결됨.
	    {
	     return true;
	    }
	    return false;
	   }catch(Exception e){}
	   return false;
	  }
	
	///// 3G 연결가능 사용 부울리언 값 반환
	public static boolean Is3GAvailable(Context m_NetConnectingContext)
	  {
	   if(null == m_NetConnectingContext)
	    return false;
	   ConnectivityManager m_NetConnectMgr 
	    = (ConnectivityManager)m_NetConnectingContext.getSystemService  (Context.CONNECTIVITY_SERVICE);
	   if(null == m_NetConnectMgr)
	    return false;
	   try{
	    NetworkInfo info = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if(info.isAvailable() //네트웍 사용가능
	     && info.isConnected()) //네트웍 연결됨.
	    {
	     return true;
	    }
	    return false;
	   }catch(Exception e){}
	   return false;
	  }
}
