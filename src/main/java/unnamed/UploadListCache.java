/*
 * Keeps the upload list in memory as one SongPlaylist. It is loaded from preference key
 * "upload_list" as Gson JSON on first use and written back as JSON on each save. getUploads hands
 * out the live list, so edits made through it persist only when save is called.
 */
package unnamed;

import com.google.gson.Gson;

import android.text.TextUtils;

import java.util.List;

public class UploadListCache {

    private static  volatile UploadListCache instance;
    private SongPlaylist uploads;
    private static String uploadListKey="upload_list";
    private UploadListCache(){
        uploads=new SongPlaylist();
        // A missing key reads as "", leaving the empty playlist; a null parse result is replaced
        // by an empty playlist too.
        String json=PreferenceHelper.getPreferences(AppContext.getContext()).getString(uploadListKey,"");
        if(!TextUtils.isEmpty(json)){
            SongPlaylist list=new Gson().fromJson(json,SongPlaylist.class);
            if(list!=null){
                uploads=list;
            }else {
                uploads=new SongPlaylist();
            }
        }
    }

    public static  UploadListCache getInstance(){
        if (instance==null){
            synchronized (UploadListCache.class){
                if (instance==null){
                    instance=new UploadListCache();
                }
            }
        }
        return instance;
    }

    public List<MusicItem> getUploads() {
        return uploads.getPlaylist();
    }

    /**
     * items must not be null. The same list object is cleared and refilled, so lists already
     * obtained from getUploads stay current.
     */
    public void replaceUploads(List<MusicItem> items){
        uploads.getPlaylist().clear();
        uploads.getPlaylist().addAll(items);
        save();
    }

    public void save(){
        trimToLimit();
        PreferenceHelper.putString(AppContext.getContext(),uploadListKey,new Gson().toJson(uploads));
    }

    /**
     * Removes the entry at index 0 once per save: 101 items become 100, and 102 become 101.
     */
    private void trimToLimit(){
        if (uploads.getPlaylist().size()>100){
            uploads.getPlaylist().remove(0);
        }
    }
}
