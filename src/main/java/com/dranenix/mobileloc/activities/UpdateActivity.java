/*
 * Downloads a new APK from the URL passed in the launching Intent, shows its progress and hands
 * the finished file to the installer. onClick starts a fresh DownloadTask for each download and
 * swaps the download and stop buttons. The task streams the file on a background thread. The
 * volatile mIsStopped flag, shared with the stop button, lets the user end the loop between
 * chunks. A published progress of 100 installs the file and closes the screen, while onPostExecute
 * resets the controls after a stopped or failed run. An Intent extra marking the update as forced
 * makes back exit every activity.
 */
package com.dranenix.mobileloc.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranenix.acmn.abs.AbsBaseActivity;
import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.FileStorage;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.utils.VidUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新
 * 
 */
public class UpdateActivity extends AbsVidActivity implements View.OnClickListener {

    /** 下载按钮 */
    private Button mDownloadBtn;
    /** 停止按钮 */
    private Button mStopBtn;
    /** 进度文本 */
    private TextView mPercentTxt;
    /** 文本加载提示 */
    private TextView mLoadingTxt;
    /** 进度条 */
    private SeekBar mSeekBar;
    /** 下载远程链接 */
    private HttpURLConnection mConn;
    /** DownloadTask 异步任务 */
    private DownloadTask mTask;

    /**
     * Opened by the running task and closed in its finally block.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /** 将要保存的下载文件路径 */
    private File mApkFile;
    /**
     * Starts true so no download counts as running. doInBackground clears it, and the stop button,
     * a failure or reaching 100 percent set it again.
     */
    private volatile boolean mIsStopped = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        initTitle();

        mDownloadBtn = (Button) findViewById(R.id.download);
        mStopBtn = (Button) findViewById(R.id.stop);
        mPercentTxt = (TextView) findViewById(R.id.percent);
        mLoadingTxt = (TextView) findViewById(R.id.loading);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mSeekBar.setEnabled(false);

        mDownloadBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);

        // A leftover APK from an earlier run is deleted so an old file is not reused; the download
        // case deletes it again before each new attempt.
        mApkFile = new File(VLib.getSdcardDir(), FileStorage.buildApkPath(Config.APK_NAME + ".apk"));
        if (mApkFile.exists()) {
            mApkFile.delete();
        }

    }

    private void initTitle() {
        ImageButton back = (ImageButton) findViewById(R.id.nav_left);
        back.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        TextView title = (TextView) findViewById(R.id.title);
        findViewById(R.id.nav_right).setVisibility(View.GONE);

        title.setText("更新程序");

        back.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        // 下载
        case R.id.download:
            if (mApkFile.exists()) {
                mApkFile.delete();
            }
            mLoadingTxt.setText("正在下载新版本...");
            mTask = new DownloadTask();
            // Only the first argument is read by doInBackground as the download address.
            mTask.execute(getIntent().getStringExtra("com.dranenix.extra.UPDATE_URL"));

            mStopBtn.setVisibility(View.VISIBLE);
            mDownloadBtn.setVisibility(View.GONE);
            break;

        // 停止
        case R.id.stop:
            // Only raises the flag. The background loop checks it before the next read and ends,
            // then onPostExecute shows the waiting state.
            mIsStopped = true;
            mDownloadBtn.setVisibility(View.VISIBLE);
            mStopBtn.setVisibility(View.GONE);
            break;
        case R.id.nav_left:
            onBackPressed();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the launching Intent marks the update as forced, leaving this screen exits every
        // activity rather than returning to the previous one.
        boolean isForce = getIntent().getBooleanExtra("com.dranenix.extra.UPDATE_FORCE", false);
        if (isForce) {
            AbsBaseActivity.exitAll();
        } else {
            super.onBackPressed();
        }
    }

    /** 异步下载更新 */
    class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Per-task counters; a new task is created for each download, so current starts at 0 each
         * time.
         */
        private int total, current, progress;

        /** onPostExecute方法中的String参数对应这里的返回类型String */
        @Override
        protected String doInBackground(String... url) {
            mIsStopped = false;
            URL apkUrl;
            try {

                apkUrl = new URL(url[0]);
                mConn = (HttpURLConnection) apkUrl.openConnection();
                mInputStream = mConn.getInputStream();
                mOutputStream = new FileOutputStream(mApkFile);

                total = mConn.getContentLength();
                byte[] buff = new byte[1024];
                int len = 0;
                // Reads 1024-byte chunks until the stream ends or the flag is raised. Progress
                // uses long arithmetic: with total 2,000,000 and current 500,000 it gives 500,000
                // * 100 / 2,000,000 = 25, while int math would overflow once current passed about
                // 21 MB.
                while (mIsStopped == false && (len = mInputStream.read(buff)) > 0) {
                    current += len;

                    mOutputStream.write(buff, 0, len);
                    // Without a content length the percentage stays 0 until the end.
                    progress = total > 0 ? (int) (current * 100L / total) : 0;
                    // onProgressUpdate()中的Integer[]参数取决于
                    // publishProgress(progress)发布的内容类型
                    publishProgress(progress);
                }
                // With an unknown length (total not positive) the loop never reaches 100, so a
                // completed, unstopped download publishes 100 here to trigger installation.
                if (total <= 0 && !mIsStopped) {
                    publishProgress(progress = 100);
                }
            } catch (Exception e) {
                VLog.e("test", e);
                // onPostExecute shows the failure and offers the download again.
                mIsStopped = true;
                return null;
            } finally {
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                } catch (IOException e) {
                    VLog.e("test", e);
                }
            }
            // Any non-null result means the task ended without an exception.
            return progress + "";
        }

        /**
         * 运行在主线程,当AsyncTask的线程执行后调用此方法.
         */
        @Override
        protected void onPostExecute(String result) {
            // Resets the controls when the run ended with the flag raised. A null result means an
            // exception and shows the failure text; a non-null one shows the waiting text.
            if (mIsStopped) {
                mLoadingTxt.setText(result == null ? "下载失败" : "等待下载");
                mPercentTxt.setText("0");
                mSeekBar.setProgress(0);
                mDownloadBtn.setVisibility(View.VISIBLE);
                mStopBtn.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // 100 means the whole file has been written. The installer is launched with mApkFile
            // and this screen finishes, and raising the flag keeps onPostExecute on its reset
            // path.
            if (values[0] == 100) {
                mLoadingTxt.setText("下载完成");
                mStopBtn.setVisibility(View.GONE);
                VidUtil.installApk(mApkFile);
                mIsStopped = true;
                finish();
            } else {
                mPercentTxt.setText(values[0] + "%");
                mSeekBar.setProgress(progress);
            }
        }
    }
}
