/*
 * Stand-in for the customer-service chat SDK, which the app's ChatHelper hands on to and which no
 * served package provides. It keeps who the visitor is and opens a plain chat screen; it reaches
 * no chat server.
 */
package chat;

import android.content.Context;
import android.content.Intent;

public class ChatService {

    private static String visitorName;

    /**
     * Identifies the visitor; null for both after a logout.
     */
    public static void login(Context context, String id, String name) {
        visitorName = name;
    }

    public static void open(Context context) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(ChatActivity.EXTRA_VISITOR, visitorName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
