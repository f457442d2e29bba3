/*
 * Fills the discover header. When the response has a recommend list, bind starts a recommend
 * request, shows the head layout and loads up to three images with Glide. Each image goes into its
 * own slot, and a slot becomes visible only when its image is ready. The request runs on a new
 * thread and returns on the main thread. On code 200 with a non-empty item list, it sets a click
 * listener on the head that stores the list in AppHelper and opens PlayerActivity at index 0 with
 * the RECOMMEND source. Every bind with a recommend list starts a new request.
 */
package unnamed

import rx.functions.Action1
import rx.android.schedulers.AndroidSchedulers
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.flyco.roundview.RoundFrameLayout
import com.tornenor.main.R
import com.tornenor.main.main.MainService
import com.tornenor.main.player.PlayerActivity
import java.util.TreeMap
import rx.schedulers.Schedulers

class RecommendHeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {
    companion object {
        val layoutId = R.layout.view_discover_header
    }
    val context: Context = itemView.context
    fun bind(head: RecommendResponse) {
        // With a null recommend list, no request, image load or visibility change happens.
        if (head.recommend != null) {
            loadRecommend()
            val linearLayout = itemView.findViewById<LinearLayout>(R.id.head)
            linearLayout.visibility = View.VISIBLE
            // getOrNull avoids an index exception for short lists. With two entries, index 2
            // yields null instead of throwing.
            Glide.with(context).load(head.recommend?.getOrNull(0)).centerCrop().into(object :
                SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, animation: Transition<in Drawable>?) {
                    val linear = itemView.findViewById<RoundFrameLayout>(R.id.layout_one)
                    // The slot is shown only from onResourceReady, so an image that never becomes
                    // ready leaves the slot as the layout set it.
                    linear.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ic_one)
                        .setImageDrawable(resource)
                }
            })

            // The second slot follows the same pattern with index 1.
            Glide.with(context).load(head.recommend?.getOrNull(1)).centerCrop().into(object :
                SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, animation: Transition<in Drawable>?) {
                    val linear = itemView.findViewById<RoundFrameLayout>(R.id.layout_two)
                    linear.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ic_two)
                        .setImageDrawable(resource)
                }
            })


            // The third slot follows the same pattern with index 2.
            Glide.with(context).load(head.recommend?.getOrNull(2)).centerCrop().into(object :
                SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, animation: Transition<in Drawable>?) {
                    val linear = itemView.findViewById<RoundFrameLayout>(R.id.layout_third)
                    linear.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.ic_third)
                        .setImageDrawable(resource)
                }
            })

        }
    }

    private fun loadRecommend() {
        val map = TreeMap<String, String>()
        // The token is sent only when the session has a non-empty one, so without it the request
        // goes out with an empty map.
        if (!TextUtils.isEmpty(UserSessionManager.getToken())) {
            map[PrefKeys.token] = UserSessionManager.getToken()
        }
        ApiClient.createRetrofit().create(MainService::class.java).getRecommend(map)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Action1<TypedResponse<MusicResponse>> {
                if (it.code == 200) {
                    // This assumes a 200 response carries data, because a null data throws at the
                    // !! operator.
                    val items = it.data!!.items

                    if (items != null && !items.isEmpty() && itemView != null) {

                        itemView.findViewById<LinearLayout>(R.id.head)
                            .setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    val intent = Intent(context, PlayerActivity::class.java)
                                    // The intent carries only the index and the source. The list
                                    // itself is passed through AppHelper.
                                    AppHelper.get().setPlayList(items)
                                    // Playback starts from the first item.
                                    intent.putExtra("musicClickPosition", 0)
                                    // The source travels as the enum's toString text.
                                    intent.putExtra("playPageType", PlaySource.RECOMMEND.toString())
                                    context.startActivity(intent)
                                }
                            })
                    }
                }
            }, Action1<Throwable> {
                // Failures are only printed, so the head gets no click listener from this request.
                it.printStackTrace()
            })
    }


}
