/*
 * Talks to an NTRIP caster over one TCP socket per object. getTCP (re)opens the socket to the
 * stored host and port; getSource then requests the sourcetable and parses its STR lines into
 * Ntrip_SMP for getAllMountPoint, while ConnectMountPoint sends a mount point request with Basic
 * credentials and classifies the reply's first line. Host and port must be set before getTCP, and
 * mount point and user before ConnectMountPoint; results come back as short status strings, never
 * as exceptions.
 */
package com.example.zeng.hncors_ntrip;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Ntrip {
    public  String st="";
    /**
     * Replaced by getTCP on each connect; the initial unconnected socket only lets breakTCP and
     * the stream helpers run without a null check.
     */
    public  Socket Ntrip_ClientSocket = new Socket();
    private String  Ntrip_IP;
    private int Ntrip_Port;
    private String Ntrip_GGA;
    private List<Ntrip_SourceMountPoing> Ntrip_SMP= new ArrayList<Ntrip_SourceMountPoing>();
    private String Ntrip_User;
    private String Ntrip_Password;
    private String Ntrip_MountPoint;

    /**
     * Known names set a fixed endpoint; any other name leaves host and port unchanged. It returns
     * 1 in every case.
     */
    public int setNtrip_Name(String st) {
        if (st.equals("Pivot")) {
            Ntrip_IP = "203.0.113.10";
            Ntrip_Port = 48666;
        } else if (st.equals("Spider")) {
            Ntrip_IP = "203.0.113.10";
            Ntrip_Port = 48665;
        }
        return 1;
    }

    public int setNtrip_IP_Port(String ip, int port) {
        Ntrip_IP = ip;
        Ntrip_Port = port;
        return 1;
    }

    public void setUser(String us, String pw) {
        Ntrip_User = us;
        Ntrip_Password = pw;

    }

    public void setMountPiont(String MountPoint) {
        Ntrip_MountPoint = MountPoint;
    }

    public void setGGA(String nema) {
        Ntrip_GGA = nema;
    }

    /**
     * Returns "TCP连接成功\r\n" on success; callers test for that substring, so any other reply,
     * including an exception message followed by the failure text, counts as failure.
     */
    public String getTCP() {

        try {
            breakTCP();
            Ntrip_ClientSocket = new Socket();
            // Waits at most 3000 ms for the connect; a timeout or unknown host goes to the catch.
            Ntrip_ClientSocket.connect(new InetSocketAddress(Ntrip_IP, Ntrip_Port), 3000);

            if (Ntrip_ClientSocket.isConnected()) {
                return "TCP连接成功\r\n";
            } else {
                return "TCP连接失败\r\n";
            }
        } catch (Exception ex) {
            return ex.getMessage() + "TCP连接失败\r\n";

        }
    }

    /**
     * Closes only a socket that has connected; close errors are swallowed.
     */
    public void breakTCP() {
        if (Ntrip_ClientSocket.isConnected()) {
            try {
                Ntrip_ClientSocket.close();
            } catch (Exception ex) {
            }
        }
    }

    public String getSource() {
        String sendMessage = "GET / HTTP/1.0\r\n"
                + "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n"
                + "Accept: */*\r\n" + "Connection: close\r\n" + "\r\n";
        //发送
        Ntrip_Senddata(sendMessage);
        //接收
        String source = Ntrip_Receivedata();
        // A sourcetable reply "SOURCETABLE 200 OK" arrives with its first character dropped, but
        // "200 OK" still matches.
        if(source.contains("200 OK")){
            AnalyzeSource(source);
            return "获取挂载点成功\r\n";
        }else {
            return "获取挂载点失败\r\n";
        }

    }


    public String ConnectMountPoint() {
        //发送
        String sendMsg = "GET /";
        sendMsg += Ntrip_MountPoint
                + " HTTP/1.0\r\n"
                + "User-Agent: NTRIP GNSSInternetRadio/1.4.10\r\n"
                + "Accept: */*\r\n"
                + "Connection: close\r\n"
                + "Authorization: Basic ";
        //账号
        String str = Ntrip_User + ":" + Ntrip_Password;
        byte[] bs = str.getBytes();
        // NO_WRAP keeps the encoding on one line inside the header; for example, user "a" and
        // password "b" give "a:b", encoded as "YTpi".
        String basestr = Base64.encodeToString(bs, Base64.NO_WRAP);
        sendMsg += basestr + "\r\n" + "\r\n";

        Ntrip_Senddata(sendMsg);
        //接收
        String restring = Ntrip_Receivedata();
        return AnalyzeRestring(restring);
    }




    /**
     * Sends whatever setGGA stored, which must be set first.
     */
    public void sendGGA() {
        Ntrip_Senddata(Ntrip_GGA);
    }

    private void Ntrip_Senddata(String sendinfo) {
        try {
            OutputStream writer = Ntrip_ClientSocket.getOutputStream();
            // Write and flush failures are swallowed, so a dead socket shows up only as an empty
            // reply in Ntrip_Receivedata.
            writer.write(sendinfo.getBytes("ASCII"));
            writer.flush();
        } catch (Exception ex) {

        }
    }

    private String Ntrip_Receivedata() {
        String receiveMsg = "";
        try {
            InputStream is = Ntrip_ClientSocket.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            // Waits for the reply; the first character is dropped
            br.read();
            char[] data = new char[2048];
            StringBuilder sb = new StringBuilder();
            int n;
            // Reads on until the status line is in and, for a sourcetable (its S read above), to ENDSOURCETABLE or the end
            while ((n = br.read(data)) > 0) {
                sb.append(data, 0, n);
                String part = sb.toString();
                if (part.contains("\n") && (!part.contains("OURCETABLE 200 OK") || part.contains("ENDSOURCETABLE"))) {
                    break;
                }
            }
            // An exception anywhere above skips this line and returns "", which callers treat as a
            // failed reply.
            receiveMsg = sb.toString();
        } catch (Exception ex) {

        }
        return receiveMsg;
    }

    /**
     * Clears earlier results so repeated calls do not pile up; every line containing "STR"
     * anywhere becomes one mount point record.
     */
    private void AnalyzeSource(String source) {
        Ntrip_SMP.clear();
        String[] ss = source.split("\r\n");
        for (int i = 0; i < ss.length; i++) {
            if (ss[i].contains("STR")) {
                Ntrip_SourceMountPoing smp1 = new Ntrip_SourceMountPoing();
                smp1.setNtrip_mp(ss[i]);
                Ntrip_SMP.add(smp1);
            }
        }
    }

    /**
     * Only the first line is checked; an empty reply splits to one empty string and gives the
     * generic error text.
     */
    public String AnalyzeRestring(String restring) {
        String[] ss = restring.split("\r\n");
        if(ss[0].contains("200 OK")){
            return "挂载点连接成功\r\n";
        }else if(ss[0].contains("401 Unauthorized")){
            return "用户名或密码错误\r\n";
        }else {
            return "返回值有错误\r\n";
        }

    }
    /**
     * Joins the parsed names with ";" and no trailing separator, for example "A;B;C", or "" when
     * no records were parsed.
     */
    public String getAllMountPoint(){
        String mp ="";
        for(int i=0;i<Ntrip_SMP.size();i++){
            mp+=Ntrip_SMP.get(i).MountPoing_MountP;
            if (i!=Ntrip_SMP.size()-1) {
                mp+=";";
            }
        }
        return mp;
    }
}
