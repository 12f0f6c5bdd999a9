package com.obtatra.spdkeyc.data;

import org.json.JSONArray;

/**
 * Holds mutable public fields. The JSON arrays start empty rather than null, so callers can call
 * length() on them directly.
 */
public class UserInfo {
	/**
	 * 用户ID
	 */
	public int UID = 0;
	public int geteid = 0;
	/**
	 * 是否在绑定钥匙
	 */
	public int keying = 0;
	/**
	 * 1星 2所有
	 */
	public int frequency = 2;
	/**
	 * 1 断线提醒
	 */
	public int isphonate = 1;
	/**
	 * 是否更新了  1更新  0已经更新
	 */
	public int ifupdate = 0;
	/**
	 * 音量
	 */
	public int volume = 0;
	/**
	 * 是否有新消息
	 */
	public int if_new_message = 0;

	/**
	 * （租户方式）注册手机号
	 */
	public String Account = "";

	/**
	 * 照片 城市 电话 姓名 信息的JSON数据集合
	 */
	public String mInfoStr = "";
	
	/**
	 * 登录密码 【MD5加密】
	 */
	public String PassWord = "";
	
	/**
	 * 推送ID
	 */
	public String Pushid = "";
	
	/**
	 * 最后修改时间
	 */
	public long eset_time = 0;

	/**
	 * 软件下载路径URL
	 */
	public String downloadUrl = "";
	
	/**
	 * 门锁绑定的密码
	 */
	public String encrypt = "";
	
	public String list_tag_str = "";
	
    /**
     * 钥匙列表 jsonarray（）
     */
    public JSONArray mKeyJSONs = new JSONArray();
    
    /**
     * 公共开门记录
     */
    public JSONArray mRecordJSONs = new JSONArray();
    /**
     * 应邀开门记录
     */
    public JSONArray mInformJSONs = new JSONArray();
    
    /**
     * 广告
     */
    public JSONArray mAdJSONs = new JSONArray();
}
