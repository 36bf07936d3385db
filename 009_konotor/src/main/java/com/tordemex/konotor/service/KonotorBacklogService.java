package com.tordemex.konotor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.tordemex.konotor.config.CommonUtils;
import com.tordemex.konotor.db.BacklogEntry;
import com.tordemex.konotor.db.BacklogStore;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every stored backlog entry once per start request, on a worker thread, and then stops the
 * service. Passes run one after another, so two start requests do not replay the same entries.
 */
public class KonotorBacklogService extends Service {

    public static final String TAG = KonotorBacklogService.class.getName();

    private static final ExecutorService PASSES = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtils.logIntent(intent);
                    BacklogStore store = new BacklogStore(getApplicationContext());
                    List<BacklogEntry> backlog = store.getAll();
                    for (BacklogEntry entry : backlog) {
                        // Each entry has its own try, so one failing entry is logged and the rest
                        // still run. An entry stays in the store unless its own task removes it.
                        try {
                            BacklogTask task = BacklogTaskFactory.create(entry, getApplicationContext());
                            task.execute();
                        }catch (Exception e){
                            CommonUtils.logException(e);
                        }
                    }
                }catch (Exception e){
                    CommonUtils.logException(e);
                }finally{
                    // Runs even if reading the store fails, so the service does not stay running
                    // after a failed pass.
                    try{
                        stopSelf();
                    }catch (Exception e){
                        CommonUtils.logException(e);
                    }
                }
            }
        };
        // onStart is called on the main thread, and the tasks block on network results, so the
        // work runs on the one worker thread of the passes.
        PASSES.execute(r);
    }
}
