/*
 * Shows one bill picked from IndentListActivity.Indjsonarray by the "id" extra, loads its itemized
 * charges from the server, and lets the user pay it through Alipay or WeChat Pay. onCreate fills
 * the header from that bill row and posts Get_Order. The three runnables send requests through
 * mNetObj, whose replies come back to mHandler under their message codes. An Alipay reply starts
 * PayTask on a worker thread that posts its outcome back as SDK_PAY_FLAG. A WeChat reply is parsed
 * into a PayReq and handed to api, and the "com.obtatra.spdkeyc.wxpay" broadcast is taken as the
 * finished payment; leaving always goes through quit_activity.
 */
package com.obtatra.spdkeyc.pay;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.JsonGet;
import com.obtatra.spdkeyc.tools.NetInterface;
import com.obtatra.spdkeyc.tools.ShowError;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity{
    private LinearLayout ammeter_layout,water_layout,rests_layout;
    private TextView electric_charge,current_ammeter_reading,last_month_ammeter_reading;
    private TextView water_rate,current_water_reading,last_month_water_reading;

    private int ind_state=0;//账单状态
    private TextView money_str,order_time,managefee,parking_fee , ind_time;//展示账单金额
    private LinearLayout alipay_pay,wechat_pay;
    private IWXAPI api;//第三方app与微信通信的openapi接口
    /**
     * Both are set in onCreate from the selected bill row; order_sn is the order number sent in
     * each of the three server requests.
     */
    private String total_price,order_sn;
    /**
     * Index into IndentListActivity.Indjsonarray; it falls back to 0 when the intent carries no
     * "id" extra.
     */
    private int ind_number=0;
    /**
     * Created with the activity, registered on the application context in onCreate and
     * unregistered in onDestroy, so the pairing must be kept or the receiver outlives this screen.
     */
    private MyBroadcastReciver wxpayReceiver = new MyBroadcastReciver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        ExitApplication.getInstance().addActivity(this);//加入activity管理类
        // NetInterface is given mHandler so its replies arrive in handleMessage; it must exist
        // before Get_Order is posted at the end of onCreate.
        mNetObj = new NetInterface(mHandler);

        TextView layout_name = (TextView) findViewById(R.id.layout_name);
        layout_name.setText( getResources().getString(R.string.property_pay) +"");

        money_str = (TextView) findViewById(R.id.money_str);
        // Read before the try block below, which uses it to pick the bill row.
        ind_number = getIntent().getIntExtra("id",0);

        ind_time = (TextView) findViewById(R.id.ind_time);
        order_time = (TextView) findViewById(R.id.order_time);

        water_layout = (LinearLayout) findViewById(R.id.water_layout);
        water_rate = (TextView) findViewById(R.id.water_rate);
        current_water_reading = (TextView) findViewById(R.id.current_water_reading);
        last_month_water_reading = (TextView) findViewById(R.id.last_month_water_reading);

        ammeter_layout = (LinearLayout) findViewById(R.id.ammeter_layout);
        electric_charge = (TextView) findViewById(R.id.electric_charge);
        current_ammeter_reading = (TextView) findViewById(R.id.current_ammeter_reading);
        last_month_ammeter_reading = (TextView) findViewById(R.id.last_month_ammeter_reading);

        rests_layout = (LinearLayout) findViewById(R.id.rests_layout);
        managefee = (TextView) findViewById(R.id.managefee);
        parking_fee = (TextView) findViewById(R.id.parking_fee);
        alipay_pay = (LinearLayout) findViewById(R.id.alipay_pay);
        wechat_pay = (LinearLayout) findViewById(R.id.wechat_pay);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obtatra.spdkeyc.wxpay");//接收微信发送过来的广播判断是否完成支付
        // Registered before any WeChat request can be sent, so the payment broadcast is not
        // missed.
        getApplicationContext().registerReceiver(wxpayReceiver,intentFilter);//注册广播接收微信的支付结果
        // 将该app注册到微信
        api.registerApp("YOUR_WECHAT_APP_ID");
        try {
            // Each value is read from the same bill row; a missing key, a bad index or a string
            // too short for the substrings throws, and the catch below shows a data-format toast
            // and skips Get_Order.
            order_sn =IndentListActivity.Indjsonarray.getJSONObject(ind_number).getString("out_trade_no");
            // The first four characters of "feitime" become the year and characters five and six
            // the month, so the value needs at least six characters.
            String year = IndentListActivity.Indjsonarray.getJSONObject(ind_number).getString("feitime").substring(0, 4);
            String month = IndentListActivity.Indjsonarray.getJSONObject(ind_number).getString("feitime").substring(4, 6);
            order_time.setText(String.format(getResources().getString(R.string.current_month), year, month));
            total_price = IndentListActivity.Indjsonarray.getJSONObject(ind_number).getString("total_price");
            money_str.setText(total_price + "");
            // Keeps only the first 11 characters of "time", so shorter values throw and land in
            // the catch.
            ind_time.setText(IndentListActivity.Indjsonarray.getJSONObject(ind_number).getString("time").substring(0, 11));
            // Both pay buttons show only when order_status is 0; any other status hides both,
            // leaving only the return action.
            if (IndentListActivity.Indjsonarray.getJSONObject(ind_number).getInt("order_status") == 0) {
                alipay_pay.setVisibility(View.VISIBLE);
                wechat_pay.setVisibility(View.VISIBLE);
            } else {
                alipay_pay.setVisibility(View.GONE);
                wechat_pay.setVisibility(View.GONE);
            }
            // Reached only when the whole row parsed; Get_Order runs on the main looper after
            // onCreate returns.
            mHandler.post(Get_Order);
        }catch (Exception e){
            Toast.makeText(this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(wxpayReceiver);
    }

    private class MyBroadcastReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Same exit code as a successful Alipay result, so the caller cannot tell which
            // channel paid.
            if(intent.getAction().equals("com.obtatra.spdkeyc.wxpay"))
            {
                quit_activity(2);//因为是退出支付界面，为了区分标志
            }
        }
    }

    /**
     * The tapped button is disabled before its request is posted, so repeated taps cannot send
     * more requests until handleMessage enables both buttons again.
     */
    public void ButtonClick(View p_View){
        switch (p_View.getId()){
            case R.id.return_bt:
                quit_activity(3);
                break;
            case R.id.alipay_pay:
                alipay_pay.setEnabled(false);
                mHandler.post(Pay_Order);
                break;
            case R.id.wechat_pay:
                wechat_pay.setEnabled(false);
                mHandler.post(WXPay_Order);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The state becomes the result code seen by the caller: 2 after a payment, 3 for the return
     * button or back key; the intent carries no extras.
     */
    public void quit_activity(int state){
        Intent it = new Intent();
        setResult(state,it);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press (repeat count 0) finishes with code 3; false is
        // returned for every key, so no press is marked handled here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            quit_activity(3);
        }
        return false;
    }

    private NetInterface mNetObj;
    /**
     * Marks messages posted by the Alipay worker thread, handled in the same switch as the network
     * codes.
     */
    private static final int SDK_PAY_FLAG = 1;
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Every message, including errors, enables both buttons again so the user can retry.
            alipay_pay.setEnabled(true);
            wechat_pay.setEnabled(true);
            try {
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // msg.obj is the map returned by payV2 on the worker thread.
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        /**
                         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                         */
                        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            quit_activity(2);//因为是退出支付界面，为了区分标志
                        }
                        break;
                    }
                    // Both codes are handled the same way; a result of zero or less goes to
                    // ShowError and nothing is paid.
                    case NetInterface.Net_pay_Order:
                    case NetInterface.Net_alpay:
                        JSONObject recRoot112 = (JSONObject)msg.obj;            //载入返回数据
                        int result112 = JsonGet.getInt(recRoot112, "result");
                        if (result112 <= 0) {
                            ShowError.error(PayActivity.this, result112);
                            break;
                        }
                        // The "data" string is passed unchanged to payV2 as the order information.
                        String data = JsonGet.getStr(recRoot112,"data");
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                PayTask alipay = new PayTask(PayActivity.this);
                                Map<String,String> result = alipay.payV2(data,true);
                                Message msg = new Message();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            }
                        };

                        // payV2 waits until the user finishes in the Alipay flow, so it runs on
                        // its own thread and only the result map is posted back to mHandler for
                        // the UI work.
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                        break;
                    case NetInterface.Net_Indent_GetData:
                        JSONObject recRoot = (JSONObject) msg.obj;
                        int result = JsonGet.getInt(recRoot, "result");
                        if (result > 0) {
                            try {
                                JSONArray recData = recRoot.getJSONArray("infos");//获取返回的账单信息
                                for (int i = 0; i < recData.length();i ++){
                                    // Codes 1 to 4 fill the water, electricity, management-fee and
                                    // parking-fee views; other codes are skipped, and a later item
                                    // with the same code overwrites an earlier one.
                                    switch (recData.getJSONObject(i).getInt("cost_project")){
                                        case 1:
                                            water_layout.setVisibility(View.VISIBLE);
                                            water_rate.setText(String.format(getResources().getString(R.string.water_rate),recData.getJSONObject(i).getString("cost_amount")));
                                            current_water_reading.setText(recData.getJSONObject(i).getString("cost_the_month"));
                                            last_month_water_reading.setText(recData.getJSONObject(i).getString("month"));
                                            break;
                                        case 2:
                                            electric_charge.setText(String.format(getResources().getString(R.string.electric_charge),recData.getJSONObject(i).getString("cost_amount")));
                                            current_ammeter_reading.setText(recData.getJSONObject(i).getString("cost_the_month"));
                                            last_month_ammeter_reading.setText(recData.getJSONObject(i).getString("month"));
                                            ammeter_layout.setVisibility(View.VISIBLE);
                                            break;
                                        case 3:
                                            managefee.setText(String.format(getResources().getString(R.string.managefee_charge),recData.getJSONObject(i).getString("cost_amount")));
                                            managefee.setVisibility(View.VISIBLE);
                                            // rests_layout is shared by codes 3 and 4, so either
                                            // charge makes it visible.
                                            rests_layout.setVisibility(View.VISIBLE);
                                            break;
                                        case 4:
                                            parking_fee.setText( String.format(getResources().getString(R.string.parking_fee),recData.getJSONObject(i).getString("cost_amount")));
                                            parking_fee.setVisibility(View.VISIBLE);
                                            rests_layout.setVisibility(View.VISIBLE);
                                            break;
                                    }
                                }
                            } catch (Exception e) {

                            }
                        } else {
                            // Covers a result of zero or less; a JSON error inside the loop above
                            // stops it, keeping the items already filled.
                            ShowError.error(PayActivity.this, result);
                        }
                        break;
                    case NetInterface.Net_WXpay_Order:
                    case NetInterface.Net_Wxpay:
                        JSONObject recRoot215 = (JSONObject) msg.obj;
                        int result215 = JsonGet.getInt(recRoot215, "result");
                        // A result of zero or less shows the server error and sends nothing to
                        // WeChat.
                        if (result215 <= 0) {
                            ShowError.error(PayActivity.this, result215);
                            break;
                        }
                        try {
                            JSONObject json = new JSONObject();
                            String str = JsonGet.getStr(recRoot215, "data");

                            // "data" is split into key=value pairs on "&"; a pair holding one
                            // extra "=" is joined back, so "a=b=c" gives key "a" with value "b=c",
                            // and pairs with no "=" are dropped.
                            String[] temp = str.split("&");
                            for (int i = 0; i < temp.length; i++) {
                                String[] temp1 = temp[i].split("=");
                                if (temp1.length == 2)
                                    json.put(temp1[0], temp1[1]);
                                else if (temp1.length == 3)
                                    json.put(temp1[0], temp1[1] + "=" + temp1[2]);
                            }
                            // Any of the seven keys missing from the parsed pairs throws
                            // JSONException, which only prints a stack trace, so no request
                            // reaches WeChat.
                            PayReq req = new PayReq();
                            req.appId = json.getString("appid");
                            req.partnerId = json.getString("partnerid");
                            req.prepayId = json.getString("prepayid");
                            req.nonceStr = json.getString("noncestr");
                            req.timeStamp = json.getString("timestamp");
                            req.packageValue = json.getString("package");
                            req.sign = json.getString("sign");
                            req.extData = "app data"; // optional
                            // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
                            api.sendReq(req);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Network failure codes each show their own toast; the buttons were already
                    // enabled again above.
                    case NetInterface.Net_IO_Error:
                        Toast.makeText(PayActivity.this, R.string.str_error_net_io, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_Submit_Data_Error:
                        Toast.makeText(PayActivity.this, R.string.str_error_net_submit, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_URL_Error:
                        Toast.makeText(PayActivity.this, R.string.str_error_net_url, Toast.LENGTH_SHORT).show();
                        break;
                    case NetInterface.Net_Exception_Error:
                        Toast.makeText(PayActivity.this, R.string.str_error_network, Toast.LENGTH_SHORT).show();
                        break;
                }
            }catch (NumberFormatException e){
                e.printStackTrace();
                Toast.makeText(PayActivity.this, R.string.str_error_data_format, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Asks the server for the itemized charges of order_sn for the current user; the reply arrives
     * as Net_Indent_GetData.
     */
    Runnable Get_Order = new Runnable() {
        public void run() {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            datas.put("out_trade_no", String.valueOf(order_sn));//订单编号
            mNetObj.Common(NetInterface.Net_Indent_GetData, datas);
        }
    };

    Runnable Pay_Order = new Runnable() {//通过订单编号获得支付宝提交订单的信息
        public void run() {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("out_trade_no", String.valueOf(order_sn));//订单编号
            datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            // The reply comes back as Net_alpay, which starts the Alipay worker thread.
            mNetObj.Common(NetInterface.Net_alpay, datas);
        }
    };

    Runnable WXPay_Order = new Runnable() {//通过订单编号获得微信提交订单的信息
        public void run() {
            Map<String, String> datas = new HashMap<String, String>();
            datas.put("out_trade_no", String.valueOf(order_sn));//订单编号
            datas.put("user_table_id", String.valueOf(SysApp.getMe().getUserInfo().UID));
            // The reply comes back as Net_Wxpay, which is parsed into the PayReq sent through api.
            mNetObj.Common(NetInterface.Net_Wxpay, datas);
        }
    };
}
