/*
 * Relays notification actions as an in-app "CAST_CONTROL_ACTION" broadcast that carries the action
 * string and, when present, an int position.
 */
package tech.teldavo.emily.dp.pd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CastControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are dropped.
        if (action == null) return;
        Log.d("DLNA_RECV", "通知栏动作: " + action);

        // 将通知栏的动作转发为应用内的 CAST_CONTROL_ACTION 广播
        Intent relay = new Intent("CAST_CONTROL_ACTION");
        relay.putExtra("action", action);
        if (intent.hasExtra("position")) {
            // Copied only when the extra exists.
            relay.putExtra("position", intent.getIntExtra("position", 0));
        }
        // 明确指定包名，只发给本应用
        relay.setPackage(context.getPackageName());
        // Sent only to this package.
        context.sendBroadcast(relay);
    }
}
