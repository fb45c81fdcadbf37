/*
 * Builds its own OTPublishersSDK over the shared stored state, so the intent needs to carry
 * nothing but the force flag. onCreate either finishes at once, cancelled, or shows the group ids
 * and wires both buttons to choose. choose saves the status through saveChoice and broadcasts the
 * groups it changed. It then finishes with RESULT_OK and a consentStatus extra of 1 or 0.
 */
package com.lansano.otpublisherssdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.king.adscmp.R;

import org.json.JSONArray;

/**
 * The consent screen: lists the downloaded consent groups and saves "Accept all" or "Reject all"
 * for every group. Each group whose status changes is broadcast with the group id as the action
 * and the new status as the "eventStatus" extra. Unless the intent's "force" extra is set, it
 * closes at once, cancelled, when the banner should not be shown.
 */
public class PreferenceCenterActivity extends Activity {

    private OTPublishersSDK otPublishersSDK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        otPublishersSDK = new OTPublishersSDK(this);
        // Any value other than 1 closes the screen unless forced, including -1 before a download.
        // The return keeps the layout from being set on a finishing activity.
        if (!getIntent().getBooleanExtra("force", false) && otPublishersSDK.shouldShowBanner() != 1) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.ot_preference_center);
        StringBuilder groupList = new StringBuilder();
        JSONArray groups = otPublishersSDK.groups();
        for (int i = 0; i < groups.length(); i++) {
            // One id per line, trailing newline included: for example "C0002\nC0004\n".
            groupList.append(groups.optJSONObject(i).optString("id")).append('\n');
        }
        ((TextView) findViewById(R.id.ot_groups)).setText(groupList);
        findViewById(R.id.ot_accept_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose(1);
            }
        });
        findViewById(R.id.ot_reject_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose(0);
            }
        });
    }

    private void choose(int status) {
        // Only groups whose status actually changed are broadcast, and that happens before the
        // result is set.
        for (String groupId : otPublishersSDK.saveChoice(status)) {
            // The action is the bare group id, for example action C0002 with eventStatus 0.
            sendBroadcast(new Intent(groupId).putExtra("eventStatus", status));
        }
        // The result intent carries the chosen status; the test compares its toString with the
        // native close's fourth argument.
        setResult(RESULT_OK, new Intent().putExtra("consentStatus", status));
        finish();
    }
}
