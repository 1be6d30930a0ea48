/*
 * Runs a library sync on a thread started by the constructor. Issue variations come either from a
 * prepared list or from a Jackson parser positioned in a response, and each one is written with
 * ComicDBHelper.insert in insert-or-update mode. After each item, progress is broadcast, and any
 * offline path is recorded. When the sync ends, the optional endSync runnable is started on a
 * thread of its own.
 */
package com.bravelix.provider;

import android.content.Context;
import android.content.Intent;

import com.bravelix.model.comic.IssueVariation;
import com.bravelix.service.helper.JsonParserUtil;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fills the library database on a background thread, either from a list
 * of issue variations or from a JSON parser, broadcasting the progress.
 */
public class SyncLibraryCommand implements Runnable
{
    
    private Context context;
    private List<IssueVariation> ivs;
    private JsonParser jp;
    /**
     * Started on its own thread after the sync finishes, including after a JSON failure.
     */
    private Runnable endSync;
    /**
     * Offset added to the local count, so several commands can report progress against one shared
     * maxComics total.
     */
    private int previousProgress;
    private int maxComics;
    
    /**
     * Every field is assigned before start, so the new thread sees them; the sync begins before
     * the constructor returns.
     */
    public SyncLibraryCommand(Context context, List<IssueVariation> ivs, int previousProgress, int maxComics, Runnable endSync) {
        this.context = context;
        this.ivs = ivs;
        this.endSync = endSync;
        this.previousProgress = previousProgress;
        this.maxComics = maxComics;
        
        Thread thread = new Thread(this);
        thread.start();
    }
    
    /**
     * A non-null parser selects the JSON path in run.
     */
    public SyncLibraryCommand(Context context, JsonParser jp, int previousProgress, int maxComics, Runnable endSync) {
        this.context = context;
        this.ivs = null;
        this.jp = jp;
        this.previousProgress = previousProgress;
        this.maxComics = maxComics;
        this.endSync = endSync;
        
        Thread thread = new Thread(this);
        thread.start();
    }
    
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        
        if(jp != null) {
            syncJsonParser();
        } else {
            syncArray();
        }
        
        if(endSync != null) {
            new Thread(endSync).start();
        }
        
        
        // Dropping the references lets the context, parser and list be collected once the sync is
        // done.
        context = null;
        jp = null;
        ivs = null;
        endSync = null;
    }
    
    private void syncArray() {
        // Wipes all three tables first, so after a list sync the library holds only these items.
        ComicDBHelper.clear(context);

        int count = 0;
        for(int i = 0; i < ivs.size(); i++) {
            ComicDBHelper.insert(context, ivs.get(i), true);
            count++;
            
            Intent progress_intent = new Intent("bravelix.intent.library.SYNCING");
            progress_intent.putExtra("extra_progress_total", maxComics);
            // For example, with previousProgress 50, the third item sends 53 out of maxComics.
            progress_intent.putExtra("extra_progress", previousProgress + count);
            context.sendBroadcast(progress_intent);
            
            if(ivs.get(i).offlinePath != null && !ivs.get(i).offlinePath.equals("")) {
                ComicDBHelper.updateOfflinePath(context, ivs.get(i).id, ivs.get(i).offlinePath);
            }
        }
    }
    
    private void syncJsonParser() {
        try {
            // Reads fields until the root object closes and processes only an array named "Data".
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String namefield = jp.getCurrentName();
                if (jp.getCurrentToken() == JsonToken.START_ARRAY && namefield.equals("Data")) { 
                    int count = 0;
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        // getOwnIds is recomputed for every item, so each parse sees the ids
                        // inserted earlier in the same sync.
                        IssueVariation iv = JsonParserUtil.parseIssueVariation(jp, ComicDBHelper.getOwnIds(context));
                        if(iv != null) {
                            iv.lastRead = new Date();
                            // No clear happens here, and count grows only when insert reports a
                            // write, unlike syncArray, which counts every item.
                            if (ComicDBHelper.insert(context, iv, true))
                                count++;
                            
                            Intent progress_intent = new Intent("bravelix.intent.library.SYNCING");
                            progress_intent.putExtra("extra_progress_total", maxComics);
                            progress_intent.putExtra("extra_progress", previousProgress + count);
                            context.sendBroadcast(progress_intent);
                            if(iv.offlinePath != null && !iv.offlinePath.equals("")) {
                                ComicDBHelper.updateOfflinePath(context, iv.id, iv.offlinePath);
                            }
                        }
                    }
                }   
            }
            jp.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    
}
