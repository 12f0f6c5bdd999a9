/* Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves in this package. */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;
}
