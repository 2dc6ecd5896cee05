/*
 * Holds one long-poll client's record: the requested URL, the client's address, the handler that
 * will answer its held request, and a pair name that is resolved once at construction.
 * LongPollList matches entries on the URL and address.
 */
package com.prirotra.gloo;

import java.net.InetAddress;

// entries to the LongPollList
class LongPollClientEntry {
	String url;
	InetAddress ipAddr;
	LongPollResponseHandler respHandler;
	String webPairName;
	
	public LongPollClientEntry(String url, InetAddress addr, LongPollResponseHandler respHandler)
	{
		this.url = url;
		this.ipAddr = addr;
		this.respHandler =respHandler; 
		// The name is looked up only here, so later setUrl or setIpAddr calls leave it unchanged.
		this.webPairName = WebPairsList.getNameByIP(addr, url);
	}
	
	public String getWebPairName() {
		return webPairName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public InetAddress getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(InetAddress ipAddr) {
		this.ipAddr = ipAddr;
	}

	public LongPollResponseHandler getRespHandler() {
		return respHandler;
	}

	public void setRespHandler(LongPollResponseHandler respHandler) {
		this.respHandler = respHandler;
	}
}
