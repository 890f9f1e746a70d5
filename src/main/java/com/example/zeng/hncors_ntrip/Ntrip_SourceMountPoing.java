/*
 * Holds one mount point record and fills it by splitting a semicolon-separated line into fixed
 * positional fields, stopping at the first missing or malformed field.
 */
package com.example.zeng.hncors_ntrip;

public  class Ntrip_SourceMountPoing {
    public Ntrip_SourceMountPoing(){}
    public String MountPoing_type;            //类型
    public String MountPoing_MountP;          //挂载点
    public String MountPoing_identifier;      //标识符
    public String MountPoing_difform;         //差分格式
    public String MountPoing_datarate;        //数据速率
    public int MountPoing_signal;           //信号类型〈L1 L2 L5 B1 B2……>
    public String MountPoing_navsys;          //导航系统<GPS GLONASS 北斗 Galileo……>
    public String MountPoing_net;             //网络
    public String MountPoing_con;             //国家
    public double MountPoing_l;               //纬度
    public double MountPoing_b;               //经度
    public int MountPoing_nmea;             //Nmea<0或1>
    public int MountPoing_basetype;         //基准站类型<0 非移动基准站 1 移动基准站>
    public String MountPoing_soft;            //软件
    public String MountPoing_compress;        //压缩加密
    public String MountPoing_VisitProT;       //认证
    public String MountPoing_Visitopen;       //费用
    public int MountPoing_bit;              //理论通信码率

    /**
     * Fields are assigned in index order 0 to 17, so a failure at index k leaves fields k onward
     * with their previous values; the return is 1 in every case.
     */
    public int setNtrip_mp(String info){   //将所有挂载点信息都放到挂载头里面去
        String[] buf ;
        // split drops trailing empty parts, so "STR;A;;" gives only two elements and reading index
        // 2 throws.
        buf = info.split(";");
        try {
            MountPoing_type = buf[0];
            MountPoing_MountP = buf[1];
            MountPoing_identifier = buf[2];
            MountPoing_difform = buf[3];
            MountPoing_datarate = buf[4];
            // Non-numeric text throws NumberFormatException here, so navsys and every later field
            // stay unassigned.
            MountPoing_signal = Integer.valueOf(buf[5]);
            MountPoing_navsys =buf[6];
            MountPoing_net =buf[7];
            MountPoing_con =buf[8];
            MountPoing_l =Double.parseDouble(buf[9]);
            MountPoing_b =Double.parseDouble(buf[10]);
            MountPoing_nmea = Integer.valueOf(buf[11]);
            MountPoing_basetype = Integer.valueOf(buf[12]);
            MountPoing_soft = buf[13];
            MountPoing_compress=buf[14];
            MountPoing_VisitProT=buf[15];
            MountPoing_Visitopen=buf[16];
            // Reaching this line requires at least 18 parts.
            MountPoing_bit = Integer.valueOf(buf[17]);
        }catch (Exception e){
            //字段缺失或格式错误时，其后的字段保持原值
        }

        return 1;
    }
}
