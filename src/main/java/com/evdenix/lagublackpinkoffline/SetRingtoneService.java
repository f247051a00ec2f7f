package com.evdenix.lagublackpinkoffline;

import android.app.IntentService;
import android.content.Intent;

/** Placeholder so the audio screens compile; the ringtone branch's SetRingtoneService replaces it. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
