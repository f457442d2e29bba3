/*
 * Runs a network check and lets the user upload a debug log. On setup the activity shows a tip and
 * starts a background task. That task runs the system ping command against a host taken from
 * resources and writes the raw output to the debug log. The upload button sends the debug log
 * file, together with the session token, as a multipart request. The local file is deleted once
 * the server responds successfully.
 */
package com.tornenor.main.setting.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tornenor.main.R;
import com.tornenor.main.common.activities.BaseActivity;
import com.tornenor.main.setting.services.SettingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import rx.schedulers.Schedulers;

import unnamed.ApiClient;
import unnamed.ApiData;
import unnamed.TypedResponse;
import unnamed.LogUtils;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import unnamed.ToastUtils;
import unnamed.UserSessionManager;

public class PingActivity extends BaseActivity {
    private Button uploadButton;
    private TextView logTextView;

    @Override
    public void initData() {
        ToastUtils.showToastResource(R.string.str_tips_ping);
       // execute runs pingHost off the main thread; its result is only logged and is never shown
       // in the UI.
       new PingTask().execute(getString(R.string.ping_host));

        uploadButton = findViewById(R.id.upload1);
        logTextView = findViewById(R.id.text);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                logTextView.setVisibility(View.VISIBLE);
                logTextView.setText("正在上传");
                // The tag "debug" is the same one pingHost logs under.
                uploadLogFile("debug");
            }
        });


    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_ping;
    }

    /**
     * Blocks until the ping process exits: -c 3 sends three packets and -w 100 caps the run at 100
     * seconds. Exit status 0 gives "success", any other status gives "faild", and an IO or
     * interrupt error gives the empty string.
     */
    public static String pingHost(String host) {
        String res = "";
        try {
            String cmd = "ping -c 3 -w 100 " + host;
            Process process = Runtime.getRuntime().exec(cmd);
            int status = process.waitFor();
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();

            String line;
            // Lines are joined without separators, so the logged message is one unbroken run of
            // text.
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("fun->");
            sb.append("PingActivity_ping");
            sb.append(": ").append("timestamp->").append(System.currentTimeMillis()).append(" -- ").append("msg->").append(builder.toString());
            LogUtils.log("debug", sb.toString());

            if (status == 0) {
                res = "success";
            } else {
                res = "faild";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Static nested, so the task keeps no reference to the enclosing activity.
     */
    static class PingTask extends AsyncTask<String,String,String> {

        private PingTask() {
        }

        @Override
        protected String doInBackground(String... hosts) {
            String res = "";
            // Only the first host passed to execute is pinged.
            String host = hosts[0];
            res = pingHost(host);
            Log.i("ping", res);
            return res;
        }
    }

    /**
     * Does nothing when no log file exists for the tag; synchronized only covers building the
     * request, since the network call runs after this method returns.
     */
    public synchronized void uploadLogFile(String tag) {
        final File file = LogUtils.getLogFile(tag);
        if (file.exists()) {
            try {
                RequestBody requestFile = RequestBody.create(MediaType.parse("text/plain"), file);
                MultipartBody.Part part = MultipartBody.Part.createFormData("file",file.getName(),requestFile);

                // The token goes as a second text/plain part alongside the file part.
                RequestBody body = RequestBody.create(MediaType.parse("text/plain"), UserSessionManager.INSTANCE.getToken());

                // The request runs on a new thread and the callbacks run on the main thread, where
                // any response that reaches the success callback deletes the file regardless of
                // its content.
                ApiClient.INSTANCE.createRetrofit().create(SettingService.class).uploadFile(part, body)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<TypedResponse<ApiData>>() {
                            @Override
                            public void call(TypedResponse<ApiData> apiDataBaseResponse) {
                                onUploadSuccess(apiDataBaseResponse);
                            }

                            // 上传成功后删除本地日志文件
                            public void onUploadSuccess(TypedResponse<ApiData> response) {
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onUploadFailure(throwable);
                            }

                            public void onUploadFailure(Throwable t) {

                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
