/*
 * Keeps a most-recent-first list as one SongPlaylist. It is loaded from preference key
 * "recent_list" as Gson JSON on first use and saved back as JSON after each addition or explicit
 * save.
 */
package unnamed;

import com.google.gson.Gson;

import android.text.TextUtils;

import java.util.List;

public class RecentListCache {

    private static  volatile RecentListCache instance;
    private SongPlaylist recents;
    private static String recentListKey="recent_list";
    private RecentListCache(){
        recents=new SongPlaylist();
        String json=PreferenceHelper.getPreferences(AppContext.getContext()).getString(recentListKey,"");
        if(!TextUtils.isEmpty(json)){
            SongPlaylist list=new Gson().fromJson(json,SongPlaylist.class);
            if(list!=null){
                recents=list;
            }else {
                recents=new SongPlaylist();
            }
        }
    }

    public static  RecentListCache getInstance(){
        if (instance==null){
            synchronized (RecentListCache.class){
                instance=new RecentListCache();
            }
        }
        return instance;
    }

    public List<MusicItem> getRecents() {
        return recents.getPlaylist();
    }

    /**
     * Drops existing entries with the same non-empty uniId, then puts the item at index 0 and
     * saves. Example: [A, B, C] plus B gives [B, A, C]. Items with an empty uniId never match, so
     * they can appear more than once.
     */
    public void addRecent(MusicItem item){
        for (int i=0;i<recents.getPlaylist().size();i++){
            if (!TextUtils.isEmpty(item.getUniId())&&item.getUniId().equals(recents.getPlaylist().get(i).getUniId())){
                recents.getPlaylist().remove(i);
            }
        }
        recents.getPlaylist().add(0,item);
        save();
    }

    public void save(){
        trimToLimit();
        PreferenceHelper.putString(AppContext.getContext(),recentListKey,new Gson().toJson(recents));
    }

    /**
     * Removes the last entry, once per save. Since addRecent grows the list by at most one, the
     * list stays at 100 when addRecent is its only writer.
     */
    private void trimToLimit(){
        if (recents.getPlaylist().size()>100){
            recents.getPlaylist().remove(recents.getPlaylist().size()-1);
        }
    }
}
