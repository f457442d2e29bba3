/*
 * Keeps the liked list in memory as one SongPlaylist. It is loaded from preference key "like_list"
 * as Gson JSON on first use and written back as JSON on each save. getLikes hands out the live
 * list, so edits made through it persist only when save is called.
 */
package unnamed;

import com.google.gson.Gson;

import android.text.TextUtils;

import java.util.List;

public class LikeListCache {

    private static  volatile LikeListCache instance;
    private SongPlaylist likes;
    private static String likeListKey="like_list";
    private LikeListCache(){
        likes=new SongPlaylist();
        // A missing key reads as "", which leaves the empty playlist in place.
        String json=PreferenceHelper.getPreferences(AppContext.getContext()).getString(likeListKey,"");
        if(!TextUtils.isEmpty(json)){
            SongPlaylist list=new Gson().fromJson(json,SongPlaylist.class);
            if(list!=null){
                likes=list;
            }else {
                likes=new SongPlaylist();
            }
        }
    }

    public static  LikeListCache getInstance(){
        if (instance==null){
            synchronized (LikeListCache.class){
                instance=new LikeListCache();
            }
        }
        return instance;
    }

    public List<MusicItem> getLikes() {
        return likes.getPlaylist();
    }

    /**
     * items must not be null, since addAll would throw. The same list object is kept, so lists
     * already obtained from getLikes stay current.
     */
    public void replaceLikes(List<MusicItem> items){
        likes.getPlaylist().clear();
        likes.getPlaylist().addAll(items);
        save();
    }

    public void save(){
        trimToLimit();
        PreferenceHelper.putString(AppContext.getContext(),likeListKey,new Gson().toJson(likes));
    }

    /**
     * Removes the entry at index 0 once per save: 101 items become 100, and 102 become 101.
     */
    private void trimToLimit(){
        if (likes.getPlaylist().size()>100){
            likes.getPlaylist().remove(0);
        }
    }
}
