/*
 * Stand-in for the browser-helper library's delegation service base (obfuscated as j0.e_2), which
 * no reachable registry serves. The browser that binds it is the device's; it keeps the extra
 * command handlers that it is given and invents no command protocol.
 */
package j0;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import i0.b_2;

import java.util.ArrayList;
import java.util.List;

public class e_2 extends Service {

    /** The registered extra command handlers, in the order given. */
    public final List<b_2> handlers = new ArrayList<>();

    /** Registers an extra command handler. */
    public void k(b_2 handler) {
        handlers.add(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
