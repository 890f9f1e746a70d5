/*
 * Drives an NTRIP account check from one screen: saved host, port, user and password fill the
 * fields, and the start button runs a ping and a TCP check, then downloads the caster's mount
 * point list on a pooled thread. Worker threads append progress text to the shared response string
 * and post numbered messages to mMainHandler, which alone touches the views. Message 1 fills and
 * opens the mount point spinner. Picking an entry starts a second worker that logs in to that
 * mount point with the typed credentials and counts down before re-enabling the button.
 */
package com.example.zeng.hncors_ntrip;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private TextView view;
    private ExecutorService mThreadPool;
    private Handler mMainHandler;
    private EditText Ntrip_UserName,Ntrip_Passward,Ntrip_IP,Ntrip_Port;
    /**
     * Editor for the same preferences as Ntrip_M_ACC; it is fetched afresh on each start press and
     * committed there.
     */
    private SharedPreferences.Editor Ntrip_E_ACC;
    /**
     * Countdown digit that message 5 shows in the button text; written by the login worker just
     * before each message is posted.
     */
    private String sleeptime="";
    private SharedPreferences Ntrip_M_ACC;
    private Spinner mountPointSpinner;
    private ArrayAdapter<String> mountPointAdapter;
    /**
     * Mount point names joined with ";" as returned by getAllMountPoint; the first worker writes
     * it and message 1 splits it.
     */
    String MountPoint = "";
    /**
     * Progress log shared by both workers and the UI; workers append to it, and an exception
     * replaces it with just the exception message.
     */
    String response = "";
    /**
     * 0 means the next spinner callback is the automatic one after a refill and must be ignored; 1
     * means the next callback is the user's pick.
     */
    private int isSpinner=0;
    /**
     * Choice and endpoint saved on each start press so the login worker reuses the host and port
     * that were checked.
     */
    private String select_MountPoint="";
    private String select_ip="";
    private int select_port=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        view = this.findViewById(R.id.NTRIP_Message);
        mountPointSpinner = findViewById(R.id.select_MountPoint);
        mountPointAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_item);
        // Rows in the open list show a check mark, while the closed spinner uses the plain
        // single-line item.
        mountPointAdapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        mountPointSpinner.setAdapter(mountPointAdapter);
        mountPointSpinner.setOnItemSelectedListener(new SpinnerSelectedMountPointListener());
        // Kept hidden; it is only opened programmatically by performClick once mount points
        // arrive.
        mountPointSpinner.setVisibility(View.INVISIBLE);
        // A cached pool starts a new thread when none is idle, so each press or pick gets its own
        // worker.
        mThreadPool = Executors.newCachedThreadPool();
        Ntrip_M_ACC = PreferenceManager.getDefaultSharedPreferences(this);
        Ntrip_UserName = findViewById(R.id.Ntrip_Account);
        Ntrip_Passward = findViewById(R.id.Ntrip_Password);

        Ntrip_IP = findViewById(R.id.Ntrip_IP);
        Ntrip_Port = findViewById(R.id.Ntrip_Port);

        // Missing keys default to empty strings, so a first launch shows blank fields.
        String account = Ntrip_M_ACC.getString("Ntrip_UserName", "");
        String passward = Ntrip_M_ACC.getString("Ntrip_Passward", "");
        String IP = Ntrip_M_ACC.getString("Ntrip_IP", "");
        String Port = Ntrip_M_ACC.getString("Ntrip_Port", "");

        Ntrip_UserName.setText(account);
        Ntrip_Passward.setText(passward);
        Ntrip_IP.setText(IP);
        Ntrip_Port.setText(Port);

        // Handler on the main thread: 0 shows the log and re-enables the button, 1 loads mount
        // points, 2 to 4 show the current step, 5 shows the countdown with the button disabled.
        mMainHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                //更新主界面UI
                switch (msg.what) {
                    // Final state after any failure or after the countdown; the button label
                    // returns to the idle text.
                    case 0:
                        view.setText(response);
                        Button Startbtn = MainActivity.this.findViewById(R.id.start);
                        Startbtn.setText("开始检查");
                        Startbtn.setEnabled(true);
                        break;
                    case 1:
                        // Rearms the skip so the selection the spinner makes by itself after the
                        // refill is not taken as a choice.
                        isSpinner=0;
                        mountPointAdapter.clear();
                        // For MountPoint "A;B;C" this adds three rows; an empty string would give
                        // one empty row, but the worker sends 0 instead of 1 when the list is
                        // under two characters.
                        String[] MountPoints = MountPoint.split(";");
                        for(int i=0;i<MountPoints.length;i++){
                            mountPointAdapter.add(MountPoints[i]);
                        }
                        // Opens the hidden spinner's dropdown straight away so the user must pick
                        // a mount point next.
                        mountPointSpinner.performClick();
                        Button Startbtn5 = MainActivity.this.findViewById(R.id.start);
                        Startbtn5.setText("开始检查");
                        Startbtn5.setEnabled(true);
                        break;
                    case 2:
                        Button Startbtn1 = MainActivity.this.findViewById(R.id.start);
                        view.setText(response);
                        Startbtn1.setText("正在检查网络延迟");
                        Startbtn1.setEnabled(false);
                        break;
                    case 3:
                        Button Startbtn2 = MainActivity.this.findViewById(R.id.start);
                        view.setText(response);
                        Startbtn2.setText("正在建立TCP连接");
                        break;
                    case 4:
                        Button Startbtn3 = MainActivity.this.findViewById(R.id.start);
                        view.setText(response);
                        Startbtn3.setText("正在获取挂载点");
                        break;
                    // Sent three times by the login worker with sleeptime 3, 2 and 1, one second
                    // apart, before message 0 restores the button.
                    case 5:
                        Button Startbtn4 = MainActivity.this.findViewById(R.id.start);
                        view.setText(response);
                        Startbtn4.setEnabled(false);
                        Startbtn4.setText("开始检查（"+sleeptime+"）");
                        break;
                }
            }
        };

        Button start_on = MainActivity.this.findViewById(R.id.start);
        //给Button添加事件响应函数
        start_on.setOnClickListener(new MyButtonStart());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if(id==R.id.action_cart){
            showDialog();
        }

        return super.onOptionsItemSelected(item);
    }
    //显示对话框的方法
    private void showDialog(){
        // Shows a static help text with one button whose listener does nothing, so pressing it
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.icon2);//图标
        builder.setTitle("使用说明");//标题
        builder.setMessage("APP用于模拟流动站连接贵州CORS，测试账号能否正常登陆，帮助用户排除故障。主要功能有：\r\n（1）测试网络延迟和丢包率；\r\n（2）与贵州CORS建立TCP/IP连接；\r\n（3）获取挂载点；\r\n（4）登录并发送GGA数据；\r\n输入账号密码，点击开始检查即可，当网络、CORS平台、账号都正常时，最后会显示您的账号可以正常使用，若任意一环节出错，最后一行都会显示。一般来讲网络延迟大于200毫秒，或丢包率大于10%，说明当前网络状况较差。");//内容
        builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击确定的动作
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Start button handler: reads and saves the four fields, then hands the checks to a pool
     * thread.
     */
    private class MyButtonStart implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //判断是哪个Button被按
            if (v.getId() == R.id.start) {
                try{
                    // Clears the log so each run starts fresh; the worker appends to it from here
                    // on.
                    response="";
                    String acc = Ntrip_UserName.getText().toString();
                    String pass = Ntrip_Passward.getText().toString();
                    String ip = Ntrip_IP.getText().toString();
                    String port = Ntrip_Port.getText().toString();

                    select_ip= Ntrip_IP.getText().toString();
                    // An empty or non-numeric port throws NumberFormatException here, before
                    // anything is saved, and lands in the catch that asks for all four fields.
                    select_port = Integer.parseInt(Ntrip_Port.getText().toString());

                    Ntrip_E_ACC = Ntrip_M_ACC.edit();

                    Ntrip_E_ACC.putString("Ntrip_UserName", acc);
                    Ntrip_E_ACC.putString("Ntrip_Passward", pass);
                    Ntrip_E_ACC.putString("Ntrip_IP", ip);
                    Ntrip_E_ACC.putString("Ntrip_Port", port);
                    // commit writes synchronously, so the values are stored before the worker
                    // starts.
                    Ntrip_E_ACC.commit();


                    mThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Ends up as msg.what: 1 only if TCP and the mount point list both
                            // succeed, otherwise 0.
                            int flag=0;
                            try {
                                response+="正在检查网络延迟\r\n";
                                Message msg1 = Message.obtain();
                                msg1.what = 2;
                                // Message 2 also disables the button so a second run cannot start
                                // while this one is busy.
                                mMainHandler.sendMessage(msg1);

                                // The host is passed as a single argument so it cannot add options
                                Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "4", select_ip});
                                BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
                                String str;
                                while ((str = buf.readLine()) != null) {
                                    // For a summary like "4 packets transmitted, 4 received, 0%
                                    // packet loss", i+10 skips "received, " and the substring runs
                                    // through the percent sign, giving "0%".
                                    if (str.contains("packet loss")) {
                                        int i = str.indexOf("received");
                                        int j = str.indexOf("%");
                                        response+="丢包率:" + str.substring(i + 10, j + 1)+"\r\n";
                                    }
                                    // For "rtt min/avg/max/mdev = 10.123/12.456/15.789/2.1 ms",
                                    // the first slash at or after index 20 follows the min value,
                                    // and the text up to the next dot is the whole-millisecond
                                    // avg, "12".
                                    if (str.contains("avg")) {
                                        int i = str.indexOf("/", 20);
                                        int j = str.indexOf(".", i);
                                        response+="网络延迟:" + str.substring(i + 1, j) + "毫秒"+"\r\n";
                                    }
                                }
                                // Stops the ping process once its output is fully read.
                                p.destroy();

                                response+="正在建立TCP连接\r\n";
                                Message msg2 = Message.obtain();
                                msg2.what = 3;
                                mMainHandler.sendMessage(msg2);

                                Ntrip np = new Ntrip();
                                np.setNtrip_IP_Port(select_ip, select_port);
                                String tcpre =  np.getTCP();
                                response+=tcpre;
                                // The success test is a substring match, and the failure text from
                                // getTCP never contains it, so any exception message routes here
                                // to the else branch.
                                if(tcpre.contains("TCP连接成功")){
                                    response+="正在获取挂载点\r\n";
                                    Message msg3 = Message.obtain();
                                    msg3.what = 4;
                                    mMainHandler.sendMessage(msg3);
                                    flag=1;
                                    // getSource must follow getTCP on the same object, and
                                    // getAllMountPoint reads what getSource parsed.
                                    response+=np.getSource();
                                    MountPoint = np.getAllMountPoint();
                                    // A list shorter than two characters, such as "" when no STR
                                    // lines were found, counts as failure and keeps the spinner
                                    // closed.
                                    if (MountPoint.length()<2){
                                        flag=0;
                                        response+="获取挂载点失败，请检查网络状况或联系HNCORS中心查询挂载点是否正常\r\n";
                                    }
                                }else{
                                    response+="请检查网络\r\n";
                                }
                                Message msg = Message.obtain();
                                msg.what = flag;
                                mMainHandler.sendMessage(msg);
                            } catch (Exception e) {
                                // Replaces the whole log, so earlier progress lines are lost and
                                // only the exception message is shown.
                                response = e.getMessage();
                                Message msg = Message.obtain();
                                msg.what = 0;
                                mMainHandler.sendMessage(msg);
                            }

                        }
                    });
                }catch (Exception e1){
                    // Reached when the port field does not parse; no worker is started and message
                    // 0 shows this prompt.
                    response="请输入IP、端口、用户名和密码";
                    Message msg = Message.obtain();
                    msg.what = 0;
                    mMainHandler.sendMessage(msg);
                }

            }
        }

        public void run() {
        }
    }

    /**
     * Reacts to spinner selections; only the second callback after each refill starts the login
     * check.
     */
    private class SpinnerSelectedMountPointListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View itemView, int position,
                                   long id) {
            // First callback after a refill: the dropdown is hidden again and the flag is set so
            // the next callback is treated as the user's pick.
            if(isSpinner==0){
                mountPointSpinner.setVisibility(View.INVISIBLE);
                isSpinner=1;
                try{
                    // Through reflection, sets the previous-position record to -1 so that choosing
                    // the same row as before still reaches this listener; any failure is ignored.
                    Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                    field.setAccessible(true);//设置mOldSelectedPosition可访问
                    field.setInt(mountPointSpinner, -1);//设置mOldSelectedPosition的值
                }catch(Exception e1){}
            } else{
                try{
                    Field field = AdapterView.class.getDeclaredField("mOldSelectedPosition");
                    field.setAccessible(true);//设置mOldSelectedPosition可访问
                    field.setInt(mountPointSpinner, -1);//设置mOldSelectedPosition的值
                }catch(Exception e1){}
                isSpinner=0;
                // The pick is logged and shown at once on the main thread, before the worker
                // starts.
                select_MountPoint=mountPointSpinner.getSelectedItem().toString();
                response+="您选择的挂载点是："+select_MountPoint+"\r\n";
                view.setText(response);
                // Keeps the button disabled until message 0 arrives after the countdown or an
                // error.
                findViewById(R.id.start).setEnabled(false);

                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Opens a new connection because the earlier Ntrip object and its
                            // socket are not kept.
                            Ntrip np = new Ntrip();
                            np.setNtrip_IP_Port(select_ip, select_port);
                            String tcpre =np.getTCP() ;
                            if(tcpre.contains("TCP连接成功")){
                                np.setMountPiont(select_MountPoint);
                                // Credentials come from the fields as they are now, not from the
                                // saved preferences.
                                String UserName=getAccount();
                                String Passward=getPassward();
                                np.setUser(UserName,Passward);
                                String con = np.ConnectMountPoint();
                                response+=con;
                                // Only a 200 status leads to the countdown; a 401 or other reply
                                // is logged and goes straight to message 0.
                                if (con.contains("挂载点连接成功")){
                                    response+="您的账号可以正常使用";
                                    sleeptime="3";
                                    Message msg = Message.obtain();
                                    msg.what = 5;
                                    mMainHandler.sendMessage(msg);
                                    Thread.sleep(1000);
                                    sleeptime="2";
                                    Message msg2 = Message.obtain();
                                    msg2.what = 5;
                                    mMainHandler.sendMessage(msg2);
                                    Thread.sleep(1000);
                                    sleeptime="1";
                                    Message msg1 = Message.obtain();
                                    msg1.what = 5;
                                    mMainHandler.sendMessage(msg1);
                                    Thread.sleep(1000);

                                }
                            }
                            Message msg = Message.obtain();
                            msg.what = 0;
                            mMainHandler.sendMessage(msg);
                        }catch (Exception e){
                            response = e.getMessage();
                            Message msg = Message.obtain();
                            msg.what = 0;
                            mMainHandler.sendMessage(msg);
                        }

                    }
                });
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        /**
         * Reads the account field on the worker thread by id; the password getter below does the
         * same.
         */
        private String getAccount(){
            EditText editText1 = findViewById(R.id.Ntrip_Account);
            return editText1.getText().toString();
        }

        private String getPassward(){
            EditText editText2 = findViewById(R.id.Ntrip_Password);
            return editText2.getText().toString();
        }
    }

}
