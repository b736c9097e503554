/*
 * A debug screen that lets a user trigger a metrics upload and watch the outcome. Pressing the
 * button broadcasts an upload request and shows a pending status. A MetricsDebugBroadcastReceiver
 * registered for upload-result broadcasts is given this activity, and the public setters and
 * constructResultString let it update the two text views. The receiver lives on the application
 * context from onCreate until onDestroy.
 */
package com.amazon.client.metrics;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amazon.dp.logger.DPLogger;

public class MetricsDebugActivity extends Activity {

    private static final DPLogger log = new DPLogger("MetricsDebugActivity");
    private TextView mStatisticsTextView;
    private TextView mUploadStatusTextView;
    private Button mUploadMetricsButton;
    private MetricsDebugBroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The receiver is registered on the application context rather than the activity. It must
        // therefore be unregistered from the same context in onDestroy, or it would keep receiving
        // results after the activity is gone.
        mBroadcastReceiver = new MetricsDebugBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.amazon.intent.action.METRICS_UPLOAD_RESULT");
        getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);

        mStatisticsTextView = findViewById(R.id.textView1);
        mUploadStatusTextView = findViewById(R.id.textView2);

        mUploadMetricsButton = findViewById(R.id.button1);
        mUploadMetricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // upload metrics
                Intent intent = new Intent("com.amazon.intent.action.UPLOAD_METRICS");
                // Only receivers holding UPLOAD_METRICS get this broadcast. The status stays
                // "pending" until a result broadcast updates it.
                getApplicationContext().sendBroadcast(intent, Manifest.permission.UPLOAD_METRICS);
                log.info("onClick", "Upload Metrics intent sent.");
                setTextForUploadStatus(getString(R.string.upload_pending));
            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        log.info("onCreate", "MetricsDebugActivity created");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Unregistering from the application context matches the registration in onCreate; using
        // the activity context here would not find the receiver.
        getApplicationContext().unregisterReceiver(mBroadcastReceiver);
    }

    public void setTextForUploadStatus(String message){
        mUploadStatusTextView.setText(message);
    }

    public void appendTextForUploadStatus(String message){
        // Each appended message goes on a new line, so earlier status text is kept.
        mUploadStatusTextView.append("\n" + message);
    }

    public void setTextForStatistics(String message){
        mStatisticsTextView.setText(message);
    }

    /**
     * The count is appended with no separator. If the resource reads "Uploaded: " and numBatches
     * is 3, the result is "Uploaded: 3".
     */
    public String constructResultString(int stringResourceId, int numBatches){
        String message = getString(stringResourceId);
        message = message + numBatches;
        return message;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

}
