/*
 * Static entry points to ChatService: one opens it with the app context from AppSession, the other
 * logs a visitor in.
 */
package com.jallavan.cycares.helper;

import android.content.Context;

import com.jallavan.cycares.common.AppSession;
import com.jallavan.cycares.model.User;

import chat.ChatService;

/**
 * The online customer-service chat.
 */
public class ChatHelper {

    /**
     * Opens the chat.
     */
    public static void initChat() {
        ChatService.open(AppSession.getContext());
    }

    /**
     * Tells the chat who the visitor is; a null id or name is taken from the logged-in user, and
     * stays null when nobody is logged in.
     */
    public static void startChat(Context context, String userId, String nickname) {
        User user = AppSession.isLoggedIn() ? AppSession.getLoginUser() : null;
        if (user != null) {
            // With no id given and a logged-in user whose id is 42, the chat gets "42"; values
            // passed in are kept as they are.
            userId = userId == null ? String.valueOf(user.getId()) : userId;
            nickname = nickname == null ? user.getNickname() : nickname;
        }
        ChatService.login(context, userId, nickname);
    }
}
