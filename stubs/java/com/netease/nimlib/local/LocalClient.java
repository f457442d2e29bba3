/*
 * Accounts, profiles and messages live only in this process's memory. They are lost when it ends
 * and never reach another device, unlike the NIM SDK, which keeps a local message database synced
 * with NetEase's servers.
 */
package com.netease.nimlib.local;

import android.text.TextUtils;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the NetEase NIM SDK (no NetEase server): the in-process IM client behind
 * AuthService and MsgService; one logged-in account, the accounts' profiles and an in-memory
 * message store per session.
 */
public final class LocalClient implements AuthService, MsgService {
    public static final LocalClient INSTANCE = new LocalClient();

    private static final Comparator<IMMessage> BY_TIME = new Comparator<IMMessage>() {
        @Override
        public int compare(IMMessage a, IMMessage b) {
            return Long.compare(a.getTime(), b.getTime());
        }
    };

    private String account;
    /** The IM accounts NetEase's server knows, with their tokens. */
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, NimUserInfo> profiles = new HashMap<>();
    private MsgAttachmentParser parser;
    private final Map<String, List<IMMessage>> sessions = new LinkedHashMap<>();

    private LocalClient() {
    }

    public synchronized String getAccount() {
        return account;
    }

    /**
     * NetEase's server side: the app's server creates an IM account with the user's name and
     * avatar, or gives it a new token.
     */
    public synchronized void createAccount(String account, String token, String name, String avatar) {
        accounts.put(account, token);
        profiles.put(account, new Profile(account, name, avatar));
    }

    /** The profile NetEase's server keeps for the account, or null for an account it doesn't know. */
    public synchronized NimUserInfo getUserInfo(String account) {
        return profiles.get(account);
    }

    @Override
    public synchronized InvocationFuture<LoginInfo> login(LoginInfo info) {
        if (info == null || TextUtils.isEmpty(info.getToken()) || !info.getToken().equals(accounts.get(info.getAccount()))) {
            return LocalFuture.failure(302);
        }
        account = info.getAccount();
        return LocalFuture.success(info);
    }

    @Override
    public synchronized InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        if (account == null) {
            return LocalFuture.failure(1);
        }
        store(message);
        return LocalFuture.success(null);
    }

    @Override
    public synchronized void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        this.parser = parser;
    }

    @Override
    public synchronized List<RecentContact> queryRecentContactsBlock() {
        List<IMMessage> latest = new ArrayList<>();
        for (List<IMMessage> list : sessions.values()) {
            latest.add(0, list.get(list.size() - 1));
        }
        // stable: sessions stored to last come first among equal times
        Collections.sort(latest, Collections.reverseOrder(BY_TIME));
        List<RecentContact> out = new ArrayList<>();
        for (IMMessage m : latest) {
            out.add(new Recent(m));
        }
        return out;
    }

    @Override
    public synchronized InvocationFuture<List<IMMessage>> queryMessageList(String account, SessionTypeEnum sessionType,
                                                                           long offset, int limit) {
        List<IMMessage> list = sessions.get(sessionType + "/" + account);
        List<IMMessage> out = new ArrayList<>();
        if (list != null) {
            int from = (int) Math.min(Math.max(offset, 0), list.size());
            out.addAll(list.subList(from, (int) Math.min((long) from + limit, list.size())));
        }
        return LocalFuture.success(out);
    }

    /** Keeps a copy; a custom attachment is round-tripped through the parser as on receipt. */
    private void store(IMMessage message) {
        LocalMessage copy = new LocalMessage(message);
        MsgAttachment attachment = copy.getAttachment();
        if (copy.getMsgType() == MsgTypeEnum.custom && attachment != null && parser != null) {
            copy.attachment = parser.parse(attachment.toJson(false));
        }
        String key = copy.getSessionType() + "/" + copy.getSessionId();
        List<IMMessage> list = sessions.remove(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        sessions.put(key, list);
        list.add(copy);
        Collections.sort(list, BY_TIME);
    }

    private static final class Profile implements NimUserInfo {
        private final String account;
        private final String name;
        private final String avatar;

        Profile(String account, String name, String avatar) {
            this.account = account;
            this.name = name;
            this.avatar = avatar;
        }

        @Override
        public String getAccount() {
            return account;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAvatar() {
            return avatar;
        }
    }

    private static final class Recent implements RecentContact {
        private final IMMessage m;

        Recent(IMMessage m) {
            this.m = m;
        }

        @Override
        public String getContactId() {
            return m.getSessionId();
        }

        @Override
        public String getContent() {
            if (!TextUtils.isEmpty(m.getContent())) {
                return m.getContent();
            }
            return m.getPushContent() == null ? "" : m.getPushContent();
        }

        @Override
        public long getTime() {
            return m.getTime();
        }
    }
}
