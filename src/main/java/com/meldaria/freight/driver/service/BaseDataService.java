/*
 * Keeps two locally cached data sets, base data and periodical data, in step with server versions,
 * then stops itself. Work runs as a chain of handler messages: 1 fetches the version list, 2
 * parses it and sends 10 for the base entry and 11 for the periodical entry. Cases 10 and 11
 * compare each server version with the cached file's version and either mark that set done or
 * request a download with 3 or 5, whose results 4 and 6 write to file. Finishing steps send -1,
 * which stops the service once isBase and isPeriodical are both set.
 */
package com.meldaria.freight.driver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.meldaria.freight.driver.util.NetWorkUtils;
import com.meldaria.freight.driver.util.ReadOrWriteData;
import com.meldaria.freight.driver.util.down.DownData;
import com.meldaria.freight.driver.vo.BaseData;
import com.meldaria.freight.driver.vo.DataVersion;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BaseDataService extends Service {
    /**
     * File names used when saving downloads in cases 4 and 6 and when reading the cached versions
     * in cases 10 and 11.
     */
    public static final String BASEDATA = "asfp_basedata.txt";
    public static final String PERIODICAL = "asfp_periodical.txt";
    /**
     * Completion flags for the two data sets; case -1 stops the service only when both are true,
     * so a set that never finishes keeps the service running.
     */
    private boolean isBase;
    private boolean isPeriodical;
    private boolean isFrist;// 是否是第一次启动

    /**
     * Network callbacks only post messages here, so every state change below happens on this
     * handler's thread, in message order.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("static-access")
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                // The callback forwards the raw body as message 2, or -1 on failure; that -1 does
                // not stop the service because neither flag is set yet.
                case 1:
                    // 网络请求获取版本信息
                    DownData.instance().downDataGet("http://www.freightapp.example/freight-driver/base/data/getBaseDataVersion.do?terminalType=20&belongProduct=FREIGHT-DRIVER",
                            new DownData.onDownListener() {

                        @Override
                        public void getValue(boolean isSueccess, String value) {
                            if (isSueccess) {
                                handler.sendMessage(handler.obtainMessage(2,
                                        value));
                            } else {
                                handler.sendMessage(handler.obtainMessage(-1));
                            }
                        }
                    });
                    break;

                case 2:
                    // 对获取的json数据解析
                    String value = (String) msg.obj;
                    Gson gson = new Gson();
                    DataVersion vs = null;
                    try {
                        // A malformed body marks base as done and sends -1; vs stays null, so the
                        // parsing below is skipped and isPeriodical stays unset.
                        vs = gson.fromJson(value, DataVersion.class);
                    } catch (JsonSyntaxException e) {
                        isBase = true;
                        handler.sendMessage(handler.obtainMessage(-1));
                    }

                    if (vs != null) {
                        // A missing list sends -1 without setting either flag.
                        List<DataVersion.versions> l = vs.getBaseDatas();
                        if (l == null) {
                            handler.sendMessage(handler.obtainMessage(-1));
                            break;
                        }
                        for (int i = 0; i < l.size(); i++) {
                            // Each version is stored before its check message is queued, so case
                            // 10 or 11 reads the value from this response; entries with other
                            // codes are ignored, and a missing entry leaves its flag unset.
                            if (l.get(i).getDataCode().equals("BASE_DATA")) {
                                dataVersion = l.get(i).getVersion();
                                handler.sendMessage(handler.obtainMessage(10));
                            }

                            if (l.get(i).getDataCode().equals("PERIODICAL_DATA")) {
                                periodicalVersion = l.get(i).getVersion();
                                handler.sendMessage(handler.obtainMessage(11));
                            }
                        }
                    }
                    break;
                case 3:
                    // 获取所有的基础数据的字典数据
                    DownData.instance().downDataGet(
                            "http://www.freightapp.example/freight-driver/base/data/getAllDictVals.do?",
                            new DownData.onDownListener() {
                                @Override
                                public void getValue(boolean isSueccess, String value) {
                                    if (isSueccess) {
                                        // An empty body queues nothing, so isBase stays unset.
                                        int length = value.length();
                                        if (length > 0) {
                                            handler.sendMessage(handler.obtainMessage(
                                                    4, value));
                                        }

                                    } else {
                                        handler.sendMessage(handler.obtainMessage(-1));
                                    }
                                }
                            });
                    break;
                case 4:
                    // 获取基础数据 写入本地
                    String data = (String) msg.obj;
                    // Logs the whole downloaded body.
                    Log.i("database", data);

                    // A write failure is only printed; the set is still marked done below.
                    try {
                        ReadOrWriteData.saveToSDCard(getApplicationContext(),
                                data, BASEDATA);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("SUCCESS", "获取到基础数据\t 写入本地  发送广播");
                    isBase = true;
                    handler.sendMessage(handler.obtainMessage(-1));
                    break;
                case 5:
                    // 获取期刊数据
                    DownData.instance().downDataGet(
                            "http://www.freightapp.example/freight-driver/base/data/getPeriodicals.do?terminalType=20&belongProduct=FREIGHT-DRIVER",
                            new DownData.onDownListener() {

                                @Override
                                public void getValue(boolean isSueccess, String value) {
                                    if (isSueccess) {
                                        int length = value.length();
                                        // An empty body queues nothing, so isPeriodical stays
                                        // unset.
                                        if (length > 0) {
                                            handler.sendMessage(handler.obtainMessage(
                                                    6, value));
                                        }
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(-1));
                                    }
                                }
                            });
                    break;
                case 6:
                    // 获取期刊数据 写入本地
                    String periodicalData = (String) msg.obj;

                    try {
                        ReadOrWriteData.saveToSDCard(getApplicationContext(),
                                periodicalData, PERIODICAL);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("SUCCESS", "获取到期刊数据\t 写入本地  发送广播");
                    // 发送获取期刊广播
                    Intent intent = new Intent();
                    intent.setAction("com.lzz.periodical.success");
                    getApplicationContext().sendBroadcast(intent);

                    isPeriodical = true;
                    handler.sendMessage(handler.obtainMessage(-1));
                    break;
                // Reached after each finished step and after several failures; it stops the
                // service only when both flags are set and otherwise does nothing.
                case -1:
                    if (isPeriodical && isBase) {
                        getApplicationContext().stopService(
                                new Intent(getApplicationContext(),
                                        BaseDataService.class));
                    }
                    break;
                case 10:
                    // 判断基础数据文件是否存在
                    Gson gb = new Gson();
                    // Creates an empty cache file if it is absent so the read below has a file to
                    // open; a creation failure is only printed.
                    File file = new File(getApplicationContext()
                            .getExternalFilesDir("data"), BASEDATA);
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String base_data = ReadOrWriteData.readSDCard(
                            getApplicationContext(), BASEDATA);
                    // An empty cached file falls back to NetWorkUtils.readBaseData before the
                    // version is compared.
                    if (base_data == null || "".equals(base_data)) {
                        base_data = NetWorkUtils.readBaseData(getApplicationContext());
                    }
                    // Every branch below ends in break, so control never falls into case 11.
                    if (base_data != null && !base_data.equals("")) {
                        BaseData bd = gb.fromJson(base_data, BaseData.class);
                        // The cached JSON's dataVersion must equal the server version stored in
                        // case 2: cached "3" against server "3" ends the base path, while "2"
                        // against "3", a missing version or a null parse sends 3 to download
                        // again.
                        if (bd != null && dataVersion.equals(bd.getDataVersion())) {
                            System.out.println("版本一致");
                            isBase = true;
                            handler.sendMessage(handler.obtainMessage(-1));
                            break;
                        } else {
                            // 如果版本不一致或者版本号为空 回调获取基础数据方法
                            handler.sendMessage(handler.obtainMessage(3));
                            break;
                        }
                    } else {
                        // 从本地读取的时候为空的情况下 网络获取
                        handler.sendMessage(handler.obtainMessage(3));
                        break;
                    }
                case 11:
                    // 判断期刊文件是否存在
                    Gson gs = new Gson();
                    File files = new File(getApplicationContext()
                            .getExternalFilesDir("data"), PERIODICAL);
                    if (!files.exists()) {
                        try {
                            files.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    String periodical_data = ReadOrWriteData.readSDCard(
                            getApplicationContext(), PERIODICAL);
                    if (periodical_data == null || "".equals(periodical_data)) {
                        periodical_data = NetWorkUtils.readPeridicalData(getApplicationContext());
                    }

                    if (periodical_data != null && !periodical_data.equals("")) {
                        BaseData bd = gs.fromJson(periodical_data, BaseData.class);
                        if (bd != null && periodicalVersion.equals(bd.getDataVersion())) {
                            System.out.println("版本一致");
                            isPeriodical = true;
                            handler.sendMessage(handler.obtainMessage(-1));
                            break;
                        } else {
                            // 如果版本不一致或者版本号为空 回调获取期刊数据方法
                            handler.sendMessage(handler.obtainMessage(5));
                            break;
                        }
                    } else {
                        // 从本地读取的时候为空的情况下 网络获取
                        handler.sendMessage(handler.obtainMessage(5));
                        break;
                    }
                default:
                    break;
            }
        };
    };

    /**
     * Server versions from the latest version list, written in case 2 and read in cases 10 and 11.
     */
    private String dataVersion;
    private String periodicalVersion;

    /**
     * Returns null: the service is started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Compares the version name stored under the "frist" preferences with the app version;
     * deleFile runs before message 1 is handled, since sendMessage only queues it on this same
     * thread.
     */
    public void onCreate() {

        SharedPreferences spf = getSharedPreferences("frist",
                Context.MODE_PRIVATE);
        String versionName = spf.getString("versionName", "");
        String version = NetWorkUtils.getVersion(BaseDataService.this);
        if (versionName.equals(version)) {
            isFrist = false;
        } else {
            isFrist = true;
        }
        data();

        NetWorkUtils.deleFile(getApplicationContext());
    }

    private void data() {
        // Without a network nothing is queued, so neither flag is set and this code never stops
        // the service.
        if (NetWorkUtils.isAvailable(BaseDataService.this)) {

            // Both branches send message 1, so isFrist does not change the flow.
            if (isFrist) {
                handler.sendMessage(handler.obtainMessage(1));
            } else {
                handler.sendMessage(handler.obtainMessage(1));
            }
        }
    }

    /**
     * Adds nothing to Service's teardown; messages still queued on the handler are left in place.
     */
    public void onDestroy() {

        super.onDestroy();
    }

}
