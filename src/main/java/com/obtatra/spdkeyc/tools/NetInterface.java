/*
 * Sends form POST requests to a backend on background threads and reports each result through the
 * Android Handler given to the constructor. Every request method starts a new thread, posts a
 * parameter map to ServerUrl or a path under it, parses the reply as a JSONObject and sends it as
 * a Message whose what is the request code. Any exception becomes a Net_Exception_Error message
 * with the exception text. Common also signs its parameters with getPostVerify, which builds a
 * key-sorted query string and hashes it with the hash of the stored password.
 */
package com.obtatra.spdkeyc.tools;

import android.os.Handler;
import android.os.Message;

import com.obtatra.spdkeyc.SysApp;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class NetInterface {
    // The system property "spdkeyc.server" points the app at another backend (the stand-in in stubs/).
    public final static String ServerUrl = System.getProperty("spdkeyc.server", "http://api.keyservice.example/f/customer/");

    private static final String TAG = "NetInterface";
    //定义异常事件
    public final static int Net_Exception_Error=20095;
    public final static int Net_IO_Error = 20097;
    public final static int Net_Submit_Data_Error = 20096;
    public final static int Net_Get_Data_Error=20099;
    public final static int Net_URL_Error=20098;
    public final static int Net_Interface_Init =100;

    //********************网络代码********************
    public final static int Net_GetModel=1001;//请求模块
    public final static int Net_alpay =801;//支付宝认证
    public final static int Net_Wxpay =804;//微信认证
    public final static int Net_Accout_GetVerCode =181;//获取验证码
    public final static int Net_Accout_Login =182;//登录
    public final static int Net_Accout_GetVoice = 186;
    public final static int Net_Indent_GetList=210;//订单列表
    public final static int Net_Indent_GetData=213;//订单详情
    public final static int Net_Door_GetList=211; //获取用户的门禁列表
    public final static int Net_Select_Door=242; //选择门禁
    public final static int Net_Get_enciphered_data=184;//获取密文数据
    public final static int Delete_Admin=287;//删除管理员
    public final static int Net_WXpay_Order = 215;
    public final static int Net_Client_PhoneList=311;
    public final static int Net_Client_AlterPhone=371;
    public final static int Alter_Key_Name=286;
    public final static int Net_Client_Addkey=341;
    public final static int Net_pay_Order=112;
    public final static int Net_Delete_Key=351;
    //   ***********************建议反馈***********************
    public final static int Net_Submit_Pushid=402;
    public final static int Net_Submit_opinions=401;
    public final static int Net_Submit_Hz=501;
    public final static int Net_Get_encrypt=610;


    public static final char[] HexEnum={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

    /**
     * Receives every reply and error Message. It is set once in the constructor and used from
     * worker threads.
     */
    private Handler _handler = null;

    public NetInterface(Handler pHandler)
    {
        _handler = pHandler;
    }

    /**
     * Here obj is a String, while success replies carry a JSONObject, so a handler must check what
     * before casting obj.
     */
    private void sendErrorMsg(int msgCode, String msgStr)
    {
        Message msg=new Message();
        msg.what=msgCode;
        msg.obj =msgStr;
        _handler.sendMessage(msg);
    }
    public final static int Net_Get_mlist_ad=711;
    public final static int Net_Get_mainad=712;
    public final static int Net_Submit_Bay=713;
    public final static int Net_Submit_ad=710;


    /**
     * synchronized covers only starting the thread, so requests still run concurrently and replies
     * can arrive in any order.
     */
    public synchronized void Common(int Code,Map<String, String> datas){
        final Map<String, String> finalDatas =datas;
        final int finalCode = Code;
        new Thread(new Runnable() {
            public void run() {
                try{
                    Map<String,String> para =new HashMap<String,String>();
                    para.put("code", String.valueOf(finalCode));
                    // Caller data goes in after "code", so a "code" entry in datas replaces the
                    // posted code, while Message.what still uses Code.
                    para.putAll(finalDatas);
                    // The signature covers code and all caller data. vkey itself is added
                    // afterwards, so it is not part of what is hashed.
                    String vkey= getPostVerify(para);
                    para.put("vkey",vkey);
                    String restr = HttpClient.postFromHttpClient(ServerUrl, para);
                    JSONObject recRoot= new JSONObject(restr);
                    Message msg=new Message();
                    msg.what= finalCode;
                    msg.obj =recRoot;
                    _handler.sendMessage(msg);
                }catch (Exception e){
                    sendErrorMsg(Net_Exception_Error,e.toString());
                }
            }
        }).start();
    }

    //<editor-fold desc="账号信息">
    //************获取验证码
    public void GetVerCode(int code,String phone) {
        final int finalCode = code;
        final String finalPhone = phone;
        new Thread(new Runnable() {
            public void run() {
                try{
                    Map<String,String> para =new HashMap<String,String>();
                    para.put("code", String.valueOf(finalCode));
                    para.put("phone",finalPhone);
                    // Unlike Common, this request carries no vkey signature.
                    String restr = HttpClient.postFromHttpClient(ServerUrl, para);
                    JSONObject recRoot= new JSONObject(restr);
                    Message msg=new Message();
                    msg.what= finalCode;
                    msg.obj =recRoot;
                    _handler.sendMessage(msg);
                }catch (Exception e){
                    sendErrorMsg(Net_Exception_Error,e.toString());
                }
            }
        }).start();
    }

    //************请求登录************************
    public void Login(String phone,String pass,Map<String,String> datas) {
        final String finalPhone = phone;
        final String finalPass =pass;
        final Map<String, String> finalDatas =datas;
        new Thread(new Runnable() {
            public void run() {
                try{
                    Map<String,String> para =new HashMap<String,String>();
                    para.put("code", String.valueOf(Net_Accout_Login));
                    para.put("phone", finalPhone);
                    // A "phone" entry in datas replaces the phone set above. captcha is put last,
                    // so datas cannot override it.
                    para.putAll(finalDatas);//加载入附加参数
                    // The password is never posted itself, only its MD5 under "captcha".
                    para.put("captcha", Encrypt.getMD5(finalPass));
                    String restr = HttpClient.postFromHttpClient(ServerUrl, para);
                    JSONObject recRoot = new JSONObject(restr);
                    Message msg = new Message();
                    // The reply is always reported under Net_Accout_Login, because Login takes no
                    // code parameter.
                    msg.what = Net_Accout_Login;
                    msg.obj = recRoot;
                    _handler.sendMessage(msg);
                } catch (Exception e) {
                    sendErrorMsg(Net_Exception_Error, e.toString());
                }
            }
        }).start();
    }

    /**
     * Example: {phone=123, code=182} sorts to "code=182&phone=123". MD5 of the stored password is
     * appended and the whole string is hashed again. Null or empty params give "" and skip the
     * password lookup.
     */
    public static String getPostVerify(Map<String,String> params){
        String tmpStr="";
        if ((params==null) || params.isEmpty()){
            tmpStr="";
        }else{
            Map<String,String> sortMap=new TreeMap<String,String>(new MapKeyComparator());
            sortMap.putAll(params);//添加到排序**************************************************
            for (Map.Entry<String,String> entry:sortMap.entrySet()){
                // tmpStr is empty only before the first pair, so '&' separates pairs without
                // leading the string.
                if (!ComUtils.StrIsEmpty(tmpStr)){
                    tmpStr+="&";
                }
                // A null value still contributes "key=", so it stays in the signed string.
                tmpStr+=entry.getKey()+"="+(entry.getValue()==null?"":entry.getValue());
            }
            // Each signing reloads the password from config into the shared user info, so the hash
            // uses the stored value.
            SysApp.getMe().getUserInfo().PassWord = SysApp.getMe().getConfig().getData("PassWord");//PassWord
            tmpStr= Encrypt.getMD5(tmpStr + Encrypt.getMD5(SysApp.getMe().getUserInfo().PassWord));
        }
        return tmpStr;
    }

    /**
     * This request posts datas alone to ServerUrl + "index.php/Home/Index/" + method, with no code
     * field and no vkey. Code serves only as Message.what.
     */
    synchronized public void CECommon(int Code,String method,Map<String, String> datas){
        final Map<String, String> finalDatas =datas;
        final int finalCode = Code;
        final String finalmethod=method;
        new Thread(new Runnable() {
            public void run() {
                try{
                    Map<String,String> para =new HashMap<String,String>();
                    para.putAll(finalDatas);
                    String restr = HttpClient.postFromHttpClient(ServerUrl+"index.php/Home/Index/"+finalmethod, para);
                    JSONObject recRoot= new JSONObject(restr);
                    Message msg=new Message();
                    msg.what= finalCode;
                    msg.obj =recRoot;
                    _handler.sendMessage(msg);
                }catch (Exception e){
                    sendErrorMsg(Net_Exception_Error,e.toString());
                }
            }
        }).start();
    }

    public static class MapKeyComparator implements Comparator<String>{
        public int compare(String str1, String str2) {
            // This is plain case-sensitive String ordering, the same as a TreeMap's default. A
            // null key throws NullPointerException.
            return str1.compareTo(str2);
        }
    }
}
