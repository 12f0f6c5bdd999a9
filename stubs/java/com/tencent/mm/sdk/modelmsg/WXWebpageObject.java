/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves in this package. */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
	public String webpageUrl;
}
