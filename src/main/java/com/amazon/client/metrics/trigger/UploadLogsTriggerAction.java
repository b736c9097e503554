package com.amazon.client.metrics.trigger;

import android.content.Context;
import android.content.Intent;

import com.amazon.client.metrics.MetricEntry;

/**
 * Asks for the device's logs to be uploaded, naming the rule and the entry that matched it.
 */
public class UploadLogsTriggerAction implements TriggerAction {
    public static final String ACTION_UPLOAD_LOGS = "com.amazon.intent.action.UPLOAD_LOGS";

    private final Context mContext;

    public UploadLogsTriggerAction(Context context) {
        mContext = context;
    }

    @Override
    public void execute(String triggerRuleId, MetricEntry entry) {
        mContext.sendBroadcast(new Intent(ACTION_UPLOAD_LOGS)
                .putExtra("TRIGGER_RULE_ID", triggerRuleId)
                .putExtra("PROGRAM", entry.getProgram())
                .putExtra("SOURCE", entry.getSource()));
    }
}
