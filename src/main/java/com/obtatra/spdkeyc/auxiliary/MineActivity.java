/*
 * Shows the signed-in user's "mine" screen: the account number, an update row kept only when the
 * stored ifupdate code is above the installed version code, and a red dot kept only when the
 * stored if_new_message flag is nonzero. Clicks open other screens, start the upgrade service at
 * most once, or open a popup whose confirm dialog logs out. Logout broadcasts the
 * "com.obtatra.spdkeyc.finish" action, resets fields of the user info held by SysApp.getMe(),
 * empties its config and opens login. A receiver for that action is registered in onCreate and
 * unregistered in onDestroy; it does nothing on receipt.
 */
package com.obtatra.spdkeyc.auxiliary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtatra.spdkeyc.AppUpgradeService;
import com.obtatra.spdkeyc.LoginActivity;
import com.obtatra.spdkeyc.R;
import com.obtatra.spdkeyc.SysApp;
import com.obtatra.spdkeyc.pay.IndentListActivity;
import com.obtatra.spdkeyc.tools.ExitApplication;
import com.obtatra.spdkeyc.tools.UpdateManager;

public class MineActivity extends Activity {

    private PopupWindow menuPop;
    /**
     * Set on the first update click and never reset, so this activity instance starts the upgrade
     * service at most once.
     */
    private boolean if_update = false;
    private LinearLayout update_app;
    private LinearLayout red_dot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        ExitApplication.getInstance().addActivity(this);

        TextView keyname = (TextView)findViewById(R.id.keyname);
        keyname.setText(getResources().getString(R.string.mine_string));
        TextView account_number = (TextView)findViewById(R.id.account_number);
        // Concatenating with "" turns Account into text whatever its type.
        account_number.setText(""+SysApp.getMe().getUserInfo().Account);

        update_app = (LinearLayout) findViewById(R.id.update_app);
        red_dot = (LinearLayout) findViewById(R.id.red_dot);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obtatra.spdkeyc.finish");
        // This registration is paired with unregisterReceiver in onDestroy.
        registerReceiver(myReceiver, filter);
        String ifupdate = SysApp.getMe().getConfig().getData("ifupdate");
        // A missing or non-numeric stored value falls back to 0, which hides the update row
        // whenever the installed version code is 0 or more.
        try{
            SysApp.getMe().getUserInfo().ifupdate = Integer.parseInt(ifupdate);
        }catch(Exception e){
            SysApp.getMe().getUserInfo().ifupdate = 0;
        }
        // Example: stored "12" with installed version 12 hides the row; stored "13" leaves it
        // visible.
        if(SysApp.getMe().getUserInfo().ifupdate <= UpdateManager.getVersionCode(getApplicationContext())){
            update_app.setVisibility(View.GONE);
        }
        String if_new_message = SysApp.getMe().getConfig().getData("if_new_message");
        // Same fallback as above: an unparsable flag becomes 0, which hides the red dot.
        try{
            SysApp.getMe().getUserInfo().if_new_message = Integer.parseInt(if_new_message);
        }catch(Exception e){
            SysApp.getMe().getUserInfo().if_new_message = 0;
        }
        if(SysApp.getMe().getUserInfo().if_new_message == 0){
            red_dot.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on the clicked view's id; go_property and go_park both open IndentListActivity,
     * and unknown ids do nothing.
     */
    public void ButtonClick(View v){
        switch (v.getId()) {
            case R.id.homepage:
                finish();
                break;
            case R.id.exit_account:
                showMenuList(v);
                break;
            case R.id.keys_list:
                startActivity(new Intent(this, ListKeysActivity.class));
                break;
            case R.id.go_advices:
                Intent intenta = new Intent(this, AdvicesListActivity.class);
                // Started for a result so the red dot can be refreshed in onActivityResult when
                // this screen returns.
                startActivityForResult(intenta, 1);
                break;
            case R.id.go_adlist:
                startActivity(new Intent(this, ListAdActivity.class));
                break;
            case R.id.go_property:
                 startActivity(new Intent(this, IndentListActivity.class));
                break;
            case R.id.go_park:
                startActivity(new Intent(this, IndentListActivity.class));
                break;
            case R.id.go_usinghelp:
                 startActivity(new Intent(this, UsinghelpActivity.class));
                break;
            case R.id.go_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.update_app:
                if(!if_update){
                    if_update = true;
                    Intent intent = new Intent(this,AppUpgradeService.class);
                    intent.putExtra("downloadUrl", SysApp.getMe().getUserInfo().downloadUrl);
                    startService(intent);
                }
                break;
            default:
                break;
        }

    }
    //弹出创建菜单
    public void showMenuList(View v){

        // Inflated with no parent because the view becomes the popup's content.
        View view = LayoutInflater.from(this).inflate(R.layout.view_pop_menuitem, null);

        TextView MenuItemtextView = (TextView)view.findViewById(R.id.MenuItemtextView);
        MenuItemtextView.setText(getResources().getString(R.string.logout));

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MineActivity.this)
                        .setTitle(getResources().getString(R.string.reminder_str))
                        .setMessage(getResources().getString(R.string.exit_account))
                        .setPositiveButton(getResources().getString(R.string.confirm_str),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The broadcast goes out before user state is cleared, so
                                        // every receiver registered for this action hears it.
                                        Intent mIntent = new Intent("com.obtatra.spdkeyc.finish");
                                        sendBroadcast(mIntent);
                                        SysApp.getMe().getUserInfo().UID = 0;
                                        SysApp.getMe().getUserInfo().keying = 0;
                                        SysApp.getMe().getConfig().emptydata();
                                        startActivity(new Intent(MineActivity.this, LoginActivity.class));
                                        finish();
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.cancel_str),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show();

                // Dismissing the popup leaves the already shown dialog open, since the dialog
                // belongs to the activity.
                menuPop.dismiss();
            }
        });

        int popW = (int) this.getResources().getDimension(R.dimen.one_hundred_twentydp);
        // Created non-focusable, then made focusable below; the popup is shown only after these
        // calls, so the settings apply when it appears.
        menuPop = new PopupWindow(view, popW, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        ColorDrawable dw = new ColorDrawable( 0xFF333333 );//popmenu的背景颜色
        // A background drawable lets outside touches dismiss the popup on older platform versions.
        menuPop.setBackgroundDrawable(dw);
        menuPop.setOutsideTouchable(true);
        menuPop.update();
        menuPop.setFocusable(true);

        //算出弹出位置
        int location[] = new int[2];
        v.getLocationOnScreen(location);

        int nX = (int) this.getResources().getDimension(R.dimen.fivedp);
        // Places the popup just under the anchor. Example: anchor top at 100 px, height 48 px, 5dp
        // equal to 10 px gives nY = 158, with the popup 10 px in from the right edge.
        int nY = location[1] + v.getHeight() + nX;
        menuPop.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, nX, nY);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; the dot is refreshed from the in-memory if_new_message
        // value, not from the stored config.
        if(resultCode == 1){
            if(SysApp.getMe().getUserInfo().if_new_message == 0){
                red_dot.setVisibility(View.GONE);
            }else{
                red_dot.setVisibility(View.VISIBLE);
            }
        }
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate so the receiver does not outlive the activity.
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
    }
}
