// Stand-in for the external event-record service (com.sellevia.ers/.ERService) that
// ERServiceClient binds: keeps every record it is sent, as "add:TYPE:DATA" style entries.
package com.sellevia.ers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.EventRecordService;

public class ERService extends Service {
    public static final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public IBinder onBind(Intent intent) {
        return new EventRecordService.Stub() {
            public void addRecord(String type, String data) {
                records.add("add:" + type + ":" + data);
            }

            public void removeRecord(String type, String data) {
                records.add("remove:" + type + ":" + data);
            }

            public void updateRecord(String type, String data) {
                records.add("update:" + type + ":" + data);
            }

            public void addRecordWithTime(String type, String data, long minElapsed) {
                records.add("addWithTime:" + type + ":" + data + ":" + minElapsed);
            }

            public IBinder asBinder() {
                return this;
            }
        };
    }
}
