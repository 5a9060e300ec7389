package com.moengage.receiver;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.moengage.push.MoEPushWorker;

public class MoEInstanceIDListener extends InstanceIDListenerService {
    public MoEInstanceIDListener() {
    }

    public void onTokenRefresh() {
        Intent intent = new Intent(this.getApplicationContext(), MoEPushWorker.class);
        intent.putExtra("MOE_REG_REQ", true);
        this.startService(intent);
    }
}
