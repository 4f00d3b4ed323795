/*
 * Stand-in for the customer-service chat SDK's chat screen: it shows who is asking and that no
 * agent is reachable here.
 */
package chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatActivity extends Activity {

    public static final String EXTRA_VISITOR = "chat.visitor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String visitor = getIntent().getStringExtra(EXTRA_VISITOR);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Customer service (stand-in)\nVisitor: " + (visitor == null ? "guest" : visitor)
                + "\nNo agent is reachable here.");
        setContentView(text);
    }
}
