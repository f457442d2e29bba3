/*
 * Shows a user profile screen, either the signed-in user's own or another user's when a uid extra
 * is passed, and keeps it in step with follow, like and profile events. initData wires the
 * toolbar, pull-to-refresh, music indicator and pager. loadUser then fetches the account through
 * Retrofit on a new thread, and bindUser fills the header, builds the tab row and appends pager
 * fragments on the main thread. The fields user, tabIndex and fragments are shared state: the
 * action sheet and event handlers read user, the tab listener and onResume share tabIndex, and the
 * pager adapter serves whatever fragments holds. EventBus registration happens in initData and is
 * undone in onDestroy, and several handlers read counts back out of the tab titles, so they rely
 * on the title format bindUser writes.
 */
package com.tornenor.main.setting.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.pedant.SweetAlert.SweetProgressDialog

import com.baoyz.actionsheet.ActionSheet
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.flyco.roundview.RoundLinearLayout
import com.flyco.roundview.RoundTextView
import com.tornenor.main.R
import com.tornenor.main.common.activities.BaseActivity
import com.tornenor.main.login.LoginActivity
import com.tornenor.main.login.LoginService
import com.tornenor.main.player.PlayerActivity
import com.tornenor.main.relation.activities.RelationActivity
import com.tornenor.main.setting.fragment.SwitchRecyclerFragment
import com.tornenor.main.setting.views.CustomViewPager

import io.github.rockerhieu.emojicon.EmojiconTextView

import java.net.HttpURLConnection
import java.util.TreeMap

import org.greenrobot.eventbus.ThreadMode

import rx.schedulers.Schedulers

import uikit.NimUIKit

import unnamed.ApiClient
import unnamed.AppContext
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import unnamed.DialogUtils
import org.greenrobot.eventbus.EventBus
import unnamed.ReloadEvent
import unnamed.PauseEvent
import unnamed.PrefKeys
import unnamed.ProfileUpdatedEvent
import unnamed.ScreenUtils
import org.greenrobot.eventbus.Subscribe
import unnamed.ToastUtils
import unnamed.TypedResponse
import unnamed.UserAccount
import unnamed.UserActionEvent
import unnamed.UserActionRequest
import unnamed.UserSessionManager
import unnamed.VerifiedBadgeSpan

/**
 * Implements OnRefreshListener so the SwipeRefreshLayout pull gesture calls onRefresh on this
 * activity.
 */
class SettingActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Last account fetched; it stays null until a fetch succeeds, and while it is null the
     * right-icon sheet offers only the report entry.
     */
    private var user: UserAccount? = null
    /**
     * Position of the last tab that switched the pager; it is written only from the pager branches
     * of the tab listener, and onResume reselects it.
     */
    private var tabIndex = 0
    /**
     * Assigned in initData after EventBus registration; the PauseEvent handler explains how that
     * order is handled.
     */
    private lateinit var musicAnim: AnimationDrawable
    override fun getLayoutId() = R.layout.activity_setting
    /**
     * These colors and icons are resolved once at construction from the application context; sex 1
     * picks the male pair and any other value the female pair.
     */
    private val maleColor = ContextCompat.getColor(AppContext.getContext(), R.color.color_a8b9ff)
    private val maleIcon = ContextCompat.getDrawable(AppContext.getContext(), R.mipmap.ic_setting_male)
    private val femaleColor = ContextCompat.getColor(AppContext.getContext(), R.color.color_ff36b5)
    private val femaleIcon = ContextCompat.getDrawable(AppContext.getContext(), R.mipmap.ic_setting_female)
    private val greyColor = ContextCompat.getColor(AppContext.getContext(), R.color.color_585858)
    /**
     * Uid of the profile being shown; empty means the signed-in user, which loadUser and the right
     * icon branch on, and it is passed on to each pager fragment.
     */
    private var targetUid: String = ""

    /**
     * Reselects the remembered pager tab on return, for example after a relation tab opened
     * RelationActivity and left that tab highlighted.
     */
    override fun onResume() {
        super.onResume()
        (findViewById(R.id.tabs) as TabLayout).getTabAt(tabIndex)?.select()
    }

    /**
     * 初始化数据
     */
    override fun initData() {
        // Registering a subscriber that is already registered makes EventBus throw, so the check
        // guards against that.
        if (!EventBus.getDefault().isRegistered(this@SettingActivity)) {
            EventBus.getDefault().register(this@SettingActivity)
        }

        // A missing extra becomes an empty string, which later code reads as the own profile.
        targetUid = intent.getStringExtra(PrefKeys.userId) ?: ""

        /*** init toolBar */
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        (findViewById(R.id.toolbar) as Toolbar).setNavigationIcon(R.mipmap.ic_back)
        (findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
            finish()
        }

        setupRightIcon()

        // The cast requires music_loop to be an animation-list drawable; in this activity it is
        // started and stopped only from the PauseEvent handler.
        musicAnim = ContextCompat.getDrawable(this, R.drawable.music_loop) as AnimationDrawable
        (findViewById(R.id.music_loop) as ImageView).setImageDrawable(musicAnim)
        (findViewById(R.id.music_loop) as ImageView).setVisibility(View.VISIBLE)
        (findViewById(R.id.music_loop) as ImageView).setOnClickListener{
            PlayerActivity.start(this)
        }

        (findViewById(R.id.swipe) as SwipeRefreshLayout).setProgressBackgroundColorSchemeResource(android.R.color.white)
        (findViewById(R.id.swipe) as SwipeRefreshLayout).setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light)
        (findViewById(R.id.swipe) as SwipeRefreshLayout).setOnRefreshListener(this)
        (findViewById(R.id.appBarLayout) as AppBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // Swipe refresh is enabled only while the app bar is fully expanded (offset 0); once
            // it collapses, the offset goes negative, so a downward scroll expands the bar instead
            // of triggering a refresh.
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

                (findViewById(R.id.swipe) as SwipeRefreshLayout).setEnabled(verticalOffset >= 0)
            }
        })

        (findViewById(R.id.content) as CustomViewPager).setAdapter(pagerAdapter)
        (findViewById(R.id.content) as CustomViewPager).setCurrentItem(0)
        (findViewById(R.id.content) as CustomViewPager).setSwipeEnabled(false)
        // The pager starts with an empty fragments list and swiping is disabled, so pages change
        // only through the tab listener; loadUser fills the list asynchronously.
        loadUser()
    }

    /**
     * Pull-to-refresh reloads only the pager fragments, not the header; the spinner is stopped by
     * the ReloadEvent handler.
     */
    override fun onRefresh() {
        refreshFragments()
    }

    private fun loadUser() {
        // 如果没有从意图中获取用户的UID，则获取本人信息，否则获取用户信息
        if (targetUid.isBlank()) {
            loadSelfInfo()
        } else {
            loadOtherUser(targetUid)
        }
    }

    /**
     * On the own profile the right icon opens MoreSettingActivity; on someone else's profile it
     * shows an action sheet whose entries depend on the follow state cached in user.
     */
    private fun setupRightIcon() {
        // 为右边图标生成点击事件
        (findViewById(R.id.right_icon) as ImageView).setVisibility(View.VISIBLE)
        (findViewById(R.id.right_icon) as ImageView).setOnClickListener {
            if (targetUid.isBlank()) {
                val moreSettingActivityIntent = Intent(this@SettingActivity, MoreSettingActivity::class.java)
                this@SettingActivity.startActivity(moreSettingActivityIntent)
            } else {
                val builder = ActionSheet.createBuilder(this@SettingActivity, supportFragmentManager)
                // With attention 1 the sheet has two entries: index 0 unfollows through
                // attentionUser with type 0, and index 1 reports. Otherwise the single entry
                // reports, whatever index arrives.
                if (user != null && user!!.attention == 1) {
                    builder.setOtherButtonTitles(
                        "取消关注",
                        "举报"
                    )
                    builder.setListener(object : ActionSheet.ActionSheetListener {
                        override fun onOtherButtonClick(actionSheet: ActionSheet?, index: Int) {
                            when (index) {
                                0 -> attentionUser(targetUid, 0)
                                1 -> SetReportActivity.launch(this@SettingActivity, targetUid)
                            }
                        }

                        override fun onDismiss(actionSheet: ActionSheet?, isCancel: Boolean) {}
                    })
                } else {
                    builder.setOtherButtonTitles(
                        "举报"
                    )
                    builder.setListener(object : ActionSheet.ActionSheetListener {
                        override fun onOtherButtonClick(actionSheet: ActionSheet?, index: Int) {
                            SetReportActivity.launch(this@SettingActivity, targetUid)
                        }

                        override fun onDismiss(actionSheet: ActionSheet?, isCancel: Boolean) {}
                    })
                }
                builder.setCancelButtonTitle("取消")
                builder.setCancelableOnTouchOutside(true)
                builder.show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters so the bus stops delivering to this finished activity; the check mirrors the
        // one in initData.
        if (EventBus.getDefault().isRegistered(this@SettingActivity)) {
            EventBus.getDefault().unregister(this@SettingActivity)
        }
    }

    /**
     * Fetches the signed-in account with only the token; a reply counts only with code 200 and
     * non-null data, anything else is dropped silently, and errors go to UserInfoErrorLogger.
     */
    private fun loadSelfInfo() {
        val requestParams = TreeMap<String, Any>()
        requestParams.put(PrefKeys.token, UserSessionManager.getToken())
        ApiClient.createRetrofit().create(LoginService::class.java).userInfo(requestParams)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Action1<TypedResponse<UserAccount?>?> {

                override fun call(userTypedResponse: TypedResponse<UserAccount?>?) {
                    if (userTypedResponse != null && 200 == userTypedResponse.code && userTypedResponse.data != null) {
                        user = userTypedResponse.data
                        // Only the own-profile path writes the fetched account back into the
                        // session.
                        UserSessionManager.setUserInfo(user!!)
                        bindUser(userTypedResponse.data!!)
                    }
                }
            }, UserInfoErrorLogger.instance)
    }

    /**
     * Same flow as loadSelfInfo, but the target uid is added and the session is not updated.
     */
    private fun loadOtherUser(uid: String) {
        val requestParams = TreeMap<String, Any>()
        requestParams.put(PrefKeys.token, UserSessionManager.getToken())
        requestParams.put(PrefKeys.uid, uid)
        ApiClient.createRetrofit().create(LoginService::class.java).otherUserInfo(requestParams)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ otherUserDataTypedResponse ->
                if (otherUserDataTypedResponse != null && 200 == otherUserDataTypedResponse.code && otherUserDataTypedResponse.data != null) {
                    user = otherUserDataTypedResponse.data
                    bindUser(otherUserDataTypedResponse.data!!)
                }
            }, OtherUserErrorLogger.instance)
    }

    /**
     * Populates the whole header and rebuilds the tab row and pager from an account; it runs on
     * the main thread after a successful fetch.
     */
    @SuppressLint("SetTextI18n")
    private fun bindUser(user: UserAccount) {
        //需要trim（）用户名
        (findViewById(R.id.name) as EmojiconTextView).setText(user.nickname?.trim()?.toString() ?: "")
        showVerifiedBadge(user.verified)
        (findViewById(R.id.introduction) as EmojiconTextView).setText(user.info?.introduction ?: "")
        // The own profile hides the follow and message row. For others, the message button shows,
        // and the attention button is made visible only when attention is 0; otherwise its
        // visibility is left as it was.
        if (user.uid == UserSessionManager.getUserId()) {
            (findViewById(R.id.layoutAttentionAndMessage) as LinearLayout).setVisibility(View.GONE)
            (findViewById(R.id.message) as RoundTextView).setVisibility(View.GONE)
            (findViewById(R.id.attention) as RoundTextView).setVisibility(View.GONE)
        } else {
            (findViewById(R.id.layoutAttentionAndMessage) as LinearLayout).setVisibility(View.VISIBLE)
            (findViewById(R.id.message) as RoundTextView).setVisibility(View.VISIBLE)
            if (user.attention == 0) {
                (findViewById(R.id.attention) as RoundTextView).setVisibility(View.VISIBLE)
            }
        }

        (findViewById(R.id.message) as RoundTextView).setOnClickListener { NimUIKit.startP2PSession(this@SettingActivity, user.neteaseId) }
        (findViewById(R.id.attention) as RoundTextView).setOnClickListener { attentionUser(user.uid, 1) }

        (findViewById(R.id.age) as TextView).text = user.info?.userAge?.toString() ?: ""
        // Sex 1 picks the male color and icon; any other value, including a null info, falls to
        // the female branch.
        if (user.info?.sex == 1) {
            (findViewById(R.id.age_layout) as RoundLinearLayout).delegate.solidColor = maleColor
            (findViewById(R.id.age_img) as ImageView).setImageDrawable(maleIcon)
        } else {
            (findViewById(R.id.age_layout) as RoundLinearLayout).delegate.solidColor = femaleColor
            (findViewById(R.id.age_img) as ImageView).setImageDrawable(femaleIcon)
        }

        // Skipped when the avatar url is null or empty, leaving whatever the view already shows;
        // the request sizes the image to 125dp, shows a tenth-size thumbnail first and crops to a
        // circle.
        if (!TextUtils.isEmpty(user.avatar?.image)) {
            Glide
                .with((findViewById(R.id.head_img) as ImageView).context)
                .load(user.avatar?.image)
                .override(ScreenUtils.dp2px((findViewById(R.id.head_img) as ImageView).context, 125f))
                .thumbnail(0.1f)
                .centerCrop()
                .apply(RequestOptions.circleCropTransform())
                .into(findViewById(R.id.head_img) as ImageView)
        }

        (findViewById(R.id.head_img) as ImageView).setOnClickListener {
            // Below Lollipop the viewer starts without a shared-element transition; from Lollipop
            // on, the head image is passed as the shared element under the transition_test name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val activityTransitionToActivityIntent = Intent(this@SettingActivity, ActivityTransitionToActivity::class.java)
                activityTransitionToActivityIntent.putExtra(PrefKeys.url, user.avatar?.image)
                this@SettingActivity.startActivity(activityTransitionToActivityIntent)
            } else {
                val activityTransitionToActivityIntent = Intent(this@SettingActivity, ActivityTransitionToActivity::class.java)
                activityTransitionToActivityIntent.putExtra(PrefKeys.url, user.avatar?.image)
                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    this@SettingActivity,
                    (findViewById(R.id.head_img) as ImageView),
                    getString(R.string.transition_test)
                )
                this@SettingActivity.startActivity(activityTransitionToActivityIntent, options.toBundle())
            }
        }

        (findViewById(R.id.tabs) as TabLayout).clearOnTabSelectedListeners()
        (findViewById(R.id.tabs) as TabLayout).removeAllTabs()
        (findViewById(R.id.tabs) as TabLayout).addTab((findViewById(R.id.tabs) as TabLayout).newTab().setText("喜欢" + user.collectCount))
        // Tabs and listeners are cleared just above so a second bind does not stack them. The
        // music tab exists only when musicCount is nonzero, so there are 3 or 4 tabs, and later
        // handlers find the follow and fans tabs from the end: 4 tabs gives positions 2 and 3, 3
        // tabs gives 1 and 2.
        if (user.musicCount != 0) {
            (findViewById(R.id.tabs) as TabLayout).addTab((findViewById(R.id.tabs) as TabLayout).newTab().setText("音乐" + user.musicCount))
        }
        (findViewById(R.id.tabs) as TabLayout).addTab((findViewById(R.id.tabs) as TabLayout).newTab().setText("关注" + user.attentionCount))
        (findViewById(R.id.tabs) as TabLayout).addTab((findViewById(R.id.tabs) as TabLayout).newTab().setText("粉丝" + user.fansCount))

        if (user.info?.sex == 1) {
            (findViewById(R.id.tabs) as TabLayout).setSelectedTabIndicatorColor(maleColor)
            (findViewById(R.id.tabs) as TabLayout).setTabTextColors(greyColor, maleColor)
        } else {
            (findViewById(R.id.tabs) as TabLayout).setSelectedTabIndicatorColor(femaleColor)
            (findViewById(R.id.tabs) as TabLayout).setTabTextColors(greyColor, femaleColor)
        }

        (findViewById(R.id.tabs) as TabLayout).getTabAt(tabIndex)?.select()
        (findViewById(R.id.tabs) as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // The stored tab is selected before this listener is attached, so that selection does
            // not fire it. Positions are tested from the end first: with four tabs, 3 opens
            // RelationActivity with 0, 2 opens it with 1, and 0 and 1 switch the pager and are
            // stored in tabIndex. With three tabs, position 1 equals tabCount - 2, so only
            // position 0 reaches the pager.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab?.position ?: 0 == (findViewById(R.id.tabs) as TabLayout).tabCount - 1) {
                    // If user is null, the elvis return leaves the handler without navigating.
                    RelationActivity.start(this@SettingActivity, this@SettingActivity.user?.uid ?: return, 0)
                } else if (tab?.position ?: 0 == (findViewById(R.id.tabs) as TabLayout).tabCount - 2) {
                    RelationActivity.start(this@SettingActivity, this@SettingActivity.user?.uid ?: return, 1)

                } else if (tab?.position ?: 0 == 0) {
                    (findViewById(R.id.content) as CustomViewPager).setCurrentItem(0, true)
                    tabIndex = tab?.position ?: 0
                } else if (tab?.position ?: 0 == 1) {
                    (findViewById(R.id.content) as CustomViewPager).setCurrentItem(1, true)
                    tabIndex = tab?.position ?: 0
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        buildFragments(user)
    }

    /**
     * Pager pages in tab order; buildFragments appends to this list and the adapter reads it
     * directly, so its order has to match the first tabs.
     */
    private val fragments = ArrayList<SwitchRecyclerFragment>()
    /**
     * Adds the likes page with kind 1 and, only when musicCount is nonzero, the music page with
     * kind 2, matching the tab row; a missing sex defaults to 1 here. notifyDataSetChanged then
     * makes the pager pick up the new list.
     */
    private fun buildFragments(user: UserAccount) {
        fragments.add(SwitchRecyclerFragment.create(this@SettingActivity.targetUid, user.info?.sex ?: 1, 1))
        if (user.musicCount != 0) {
            fragments.add(SwitchRecyclerFragment.create(this@SettingActivity.targetUid, user.info?.sex ?: 1, 2))
        }
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * Asks every page to reload its own list; the header is not refetched.
     */
    private fun refreshFragments() {
        for (f in this.fragments) {
            f.reloadChildren()
        }
    }

    /**
     * The attention button passes type 1 and the sheet's 取消关注 entry passes 0. Without a session it
     * opens LoginActivity and sends nothing.
     */
    private fun attentionUser(uid: String, type: Int) {
        if (!UserSessionManager.loadSession()) {
            startActivity(Intent(this@SettingActivity, LoginActivity::class.java))
            return
        }

        // The dialog is dismissed after every reply, whatever its code, and by NetworkErrorHandler
        // on failure.
        val dialog = DialogUtils.createProgressDialog(this)

        val param = TreeMap<String, Any>()
        val token = UserSessionManager.getToken()
        // A blank token or uid is left out of the request rather than sent empty; type is always
        // included.
        if (token.isNotBlank()) {
            param[PrefKeys.token] = token
        }
        if (uid.isNotBlank()) {
            param[PrefKeys.uid] = uid
        }
        param.put(PrefKeys.type, type)
        ApiClient.createRetrofit()
            .create(LoginService::class.java)
            .attentionOther(param)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.code == HttpURLConnection.HTTP_OK) {
                    (findViewById(R.id.attention) as RoundTextView).setVisibility(View.GONE)
                    (findViewById(R.id.message) as RoundTextView).setVisibility(View.GONE)
                    // Both buttons are hidden first; 100 ms later message reappears, and attention
                    // shows again only after an unfollow (type 0).
                    Handler().postDelayed({
                        (findViewById(R.id.attention) as RoundTextView).setVisibility(if (type == 1) View.GONE else View.VISIBLE)
                        (findViewById(R.id.message) as RoundTextView).setVisibility(View.VISIBLE)
                    }, 100)


                    // Keeps the cached follow state in step so the right-icon sheet offers the
                    // matching entries next time, then announces the change; this activity also
                    // receives that UserActionEvent and adjusts its own tab counts.
                    user?.attention = type
                    EventBus.getDefault().post(UserActionEvent(uid, type))
                }
                dialog.dismissWithAnimation()
            }, NetworkErrorHandler(dialog))

    }

    /**
     * Applies a profile edit: it updates name, badge, intro, age, avatar and tab colors and
     * restyles the existing pages, but leaves tabs, counts, buttons and click listeners as
     * bindUser set them.
     */
    @SuppressLint("SetTextI18n")
    private fun refreshUser(user: UserAccount) {
        //需要trim（）用户名
        (findViewById(R.id.name) as EmojiconTextView).setText(user.nickname?.trim()?.toString() ?: "")
        showVerifiedBadge(user.verified)
        (findViewById(R.id.introduction) as EmojiconTextView).setText(user.info?.introduction ?: "")

        (findViewById(R.id.age) as TextView).text = user.info?.userAge?.toString() ?: ""
        if (user.info?.sex == 1) {
            (findViewById(R.id.age_layout) as RoundLinearLayout).delegate.solidColor = maleColor
            (findViewById(R.id.age_img) as ImageView).setImageDrawable(maleIcon)
        } else {
            (findViewById(R.id.age_layout) as RoundLinearLayout).delegate.solidColor = femaleColor
            (findViewById(R.id.age_img) as ImageView).setImageDrawable(femaleIcon)
        }
        if (!TextUtils.isEmpty(user.avatar?.image)) {
            Glide
                .with((findViewById(R.id.head_img) as ImageView).context)
                .load(user.avatar?.image)
                .override(ScreenUtils.dp2px((findViewById(R.id.head_img) as ImageView).context, 125f))
                .centerCrop()
                .into(findViewById(R.id.head_img) as ImageView)
        }
        if (user.info?.sex == 1) {
            (findViewById(R.id.tabs) as TabLayout).setSelectedTabIndicatorColor(maleColor)
            (findViewById(R.id.tabs) as TabLayout).setTabTextColors(greyColor, maleColor)
        } else {
            (findViewById(R.id.tabs) as TabLayout).setSelectedTabIndicatorColor(femaleColor)
            (findViewById(R.id.tabs) as TabLayout).setTabTextColors(greyColor, femaleColor)
        }

        // Pages get the new sex so their list colors match; a missing sex defaults to 1.
        for (f in this.fragments) {
            f.setListStyle(user.info?.sex ?: 1)
        }
    }

    /**
     * Appends the badge after the current name text, so it has to run after the name is set, as
     * both bind paths do; any value other than 1 adds nothing.
     */
    private fun showVerifiedBadge(verified: Int) {
        if (verified == 1) {
            val spannableString = SpannableString(" ")
            val d = ContextCompat.getDrawable(this, R.drawable.ic_v_avatar_large)
            // The bounds keep the drawable's natural size but start 5 px lower, so the icon sits 5
            // px below its default position.
            d!!.setBounds(0, 5, d.intrinsicWidth, d.intrinsicHeight + 5)
            // The span covers the single space of spannableString, so that character is drawn as
            // the badge.
            spannableString.setSpan(VerifiedBadgeSpan(d, -100), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            (findViewById(R.id.name) as EmojiconTextView).append(" ")
            (findViewById(R.id.name) as EmojiconTextView).append(spannableString)
        }
    }

    /**
     * start opens the signed-in user's own profile because it sets no uid extra.
     */
    companion object Launcher {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }

        // 获取其他人的信息，所以要给一个UID参数
        fun startWithUid(context: Context, targetUid: String) {
            val settingActivityIntent = Intent(context, SettingActivity::class.java)
            // initData reads this extra back; a blank value behaves like start.
            settingActivityIntent.putExtra(PrefKeys.userId, targetUid)
            context.startActivity(settingActivityIntent)
        }
    }

    /**
     * Serves pages straight from fragments. Returning POSITION_NONE makes the pager discard and
     * recreate every page on each notifyDataSetChanged instead of keeping pages at old positions.
     */
    private val pagerAdapter = object: FragmentStatePagerAdapter(supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItemPosition(`object`: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }


    /**
     * This and the next two logger classes only print the stack trace, and each is used through
     * its single shared instance.
     */
    private class UserInfoErrorLogger : Action1<Throwable?> {
        override fun call(throwable: Throwable?) {
            logError(throwable!!)
        }

        fun logError(e: Throwable) {
            e.printStackTrace()
        }

        companion object {
            val instance = UserInfoErrorLogger()
        }
    }

    private class OtherUserErrorLogger : Action1<Throwable?> {
        override fun call(throwable: Throwable?) {
            logError(throwable!!)
        }

        fun logError(e: Throwable) {
            e.printStackTrace()
        }

        companion object {
            val instance = OtherUserErrorLogger()
        }

    }

    private class RefreshErrorLogger : Action1<Throwable?> {
        override fun call(throwable: Throwable?) {
            logError(throwable!!)
        }

        fun logError(e: Throwable) {
            e.printStackTrace()
        }

        companion object {
            val instance = RefreshErrorLogger()
        }

    }

    /**
     * Refetches only when the shown profile is the signed-in user's own, then updates the session
     * and applies the result through refreshUser.
     */
    @Subscribe
    fun onEvent(event: ProfileUpdatedEvent) {
        if (user?.uid == UserSessionManager.getUserId()) {
            val requestParams = TreeMap<String, Any>()
            requestParams.put(PrefKeys.token, UserSessionManager.getToken())
            ApiClient.createRetrofit().create(LoginService::class.java).userInfo(requestParams)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<TypedResponse<UserAccount?>?> {

                    override fun call(userTypedResponse: TypedResponse<UserAccount?>?) {
                        if (userTypedResponse != null && 200 == userTypedResponse.code && userTypedResponse.data != null) {
                            user = userTypedResponse.data
                            UserSessionManager.setUserInfo(user!!)
                            refreshUser(userTypedResponse.data!!)
                        }
                    }
                }, RefreshErrorLogger.instance)
        }
    }

    /**
     * Adjusts the like count in tab 0 of the own profile: action 0 subtracts one, and any other
     * action adds one.
     */
    @Subscribe
    fun onEvent(request: UserActionRequest) {
        if (user?.uid == UserSessionManager.getUserId()) {
            // The count is parsed back out of the title by dropping its two-character label, so
            // 喜欢12 gives 12 and then 11 or 13 is written back.
            var likeCount = (findViewById(R.id.tabs) as TabLayout).getTabAt(0)?.text.toString().substring(2, (findViewById(R.id.tabs) as TabLayout).getTabAt(0)?.text.toString().length).toInt()
            if (request.action == 0) {
                likeCount--
            } else {
                likeCount++
            }
            (findViewById(R.id.tabs) as TabLayout).getTabAt(0)?.setText("喜欢" + likeCount)
        }
    }

    @Subscribe
    fun onEvent(event: UserActionEvent) {
        // On the own profile, the follow tab (tabCount - 2) changes because the own follow list
        // grew or shrank; on the affected user's profile, that user's fans tab (tabCount - 1)
        // changes.
        if (user?.uid == UserSessionManager.getUserId()) {
            // Uses the same title parsing as the like handler: with four tabs the follow title
            // sits at position 2, and 关注7 becomes 关注8 after a follow.
            var attentionCount = (findViewById(R.id.tabs) as TabLayout).getTabAt((findViewById(R.id.tabs) as TabLayout).tabCount - 2)?.text.toString().substring(2, (findViewById(R.id.tabs) as TabLayout).getTabAt((findViewById(R.id.tabs) as TabLayout).tabCount - 2)?.text.toString().length).toInt()
            if (event.action == 0) {
                attentionCount--
            } else {
                attentionCount++
            }
            (findViewById(R.id.tabs) as TabLayout).getTabAt((findViewById(R.id.tabs) as TabLayout).tabCount - 2)?.setText("关注" + attentionCount)
        } else if (user?.uid == event.userId) {
            var fansCount = (findViewById(R.id.tabs) as TabLayout).getTabAt((findViewById(R.id.tabs) as TabLayout).tabCount - 1)?.text.toString().substring(2, (findViewById(R.id.tabs) as TabLayout).getTabAt((findViewById(R.id.tabs) as TabLayout).tabCount - 1)?.text.toString().length).toInt()
            if (event.action == 0) {
                fansCount--
            } else {
                fansCount++
            }
            (findViewById(R.id.tabs) as TabLayout).getTabAt((findViewById(R.id.tabs) as TabLayout).tabCount - 1)?.setText("粉丝" + fansCount)
        }
    }

    /**
     * Stops the pull-to-refresh spinner started by onRefresh.
     */
    @Subscribe
    fun onEvent(event: ReloadEvent) {
        (findViewById(R.id.swipe) as SwipeRefreshLayout).setRefreshing(false)
    }

    /**
     * Sticky, so the last posted PauseEvent arrives as soon as initData registers. Posting to the
     * main looper defers the work until the current main-thread task ends, so a sticky event
     * delivered during register runs only after musicAnim has been assigned.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(event: PauseEvent) {
        //在UI线程执行，可直接操作UI
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                // The animation runs while playback is not paused; the isRunning checks skip a
                // stop or start that would change nothing.
                if (event.isPause) {
                    if (musicAnim.isRunning) {
                        musicAnim.stop()

                    }
                } else if (!event.isPause) {
                    if (!musicAnim.isRunning) {
                        musicAnim.start()
                    }
                }
            }
        })
    }

    /**
     * Failure path for attentionUser: it prints the error, shows a network-error toast and closes
     * the progress dialog that the success path would otherwise close.
     */
    private class NetworkErrorHandler(private val dialog: SweetProgressDialog) : Action1<Throwable?> {
        override fun call(throwable: Throwable?) {
            showNetworkError(throwable!!)
        }

        fun showNetworkError(throwable: Throwable) {
            throwable.printStackTrace()
            ToastUtils.showToastResource(R.string.str_tips_action_error_by_network)
            dialog.dismissWithAnimation()
        }

    }

}
