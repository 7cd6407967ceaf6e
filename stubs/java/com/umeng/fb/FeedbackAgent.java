// Stand-in for Umeng's feedback agent (com.umeng.fb.FeedbackAgent): a feedback dialog; what the user sends is kept on the device (prefs "umeng_fb").
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    /**
     * Shows a dialog on the given context instead of starting Umeng's feedback activity, so the
     * context must have a window, such as an Activity.
     */
    public void startFeedbackActivity() {
        final EditText input = new EditText(mContext);
        input.setHint("请输入您的意见或建议");
        input.setMinLines(3);
        new AlertDialog.Builder(mContext)
                .setTitle("意见反馈")
                .setView(input)
                .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = input.getText().toString().trim();
                        if (TextUtils.isEmpty(text)) {
                            Toast.makeText(mContext, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        SharedPreferences prefs = mContext.getSharedPreferences("umeng_fb", Context.MODE_PRIVATE);
                        String sent = prefs.getString("sent", "");
                        prefs.edit().putString("sent", sent + System.currentTimeMillis() + "\t" + text + "\n").apply();
                        Toast.makeText(mContext, "感谢您的反馈！", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
