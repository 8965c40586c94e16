package com.alleren.base;

import android.content.Intent;
import android.os.Looper;

import com.alleren.base.models.server.PhoneNumber;
import com.alleren.base.providers.DataProvider;
import com.twilio.client.Connection;
import com.twilio.client.Device;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// temporary check by the stubs helper; to be deleted
public class ZzStubsScratchCheck extends AppTestBase {
    final StringBuilder log = new StringBuilder();

    @Test
    public void phone() throws Exception {
        signIn();
        PhoneNumber n = server.data().getJSONArray("phones").getJSONObject(0).toJavaObject(PhoneNumber.class);
        DataProvider.Numbers.insert(app, n);
        final AllerenPhone phone = AllerenPhone.getInstance();
        Listener l = new Listener();
        phone.setListeners(l, l, l);
        phone.login();
        waitFor(() -> log.indexOf("loginFinished") >= 0 || log.indexOf("loginError") >= 0);
        System.out.println("LOG1 " + log);
        final Device d = Device.latest();
        assertNotNull(d);
        System.out.println("caps " + d.getCapabilities() + " listening " + d.isListening());
        phone.setupNumbers(n.getNumber(), "+15005550006");
        phone.connect();
        waitFor(() -> log.indexOf("connected") >= 0);
        Connection c = d.getLastConnection();
        System.out.println("LOG2 " + log + " params " + c.getParameters() + " state " + phone.getConnectionState());
        phone.sendDigits("12");
        assertEquals("12", c.getSentDigits());
        phone.disconnect();
        waitFor(() -> log.indexOf("disconnected") >= 0);
        System.out.println("LOG3 " + log + " listening " + d.isListening());
        Map<String, String> p = new HashMap<>();
        p.put("From", n.getNumber() + "00110101100" + "+15005550007");
        Connection in = d.receiveIncoming(p);
        assertNotNull(in);
        Intent started = nextStarted();
        System.out.println("started " + started);
        assertTrue(phone.handleIncomingIntent(started, false));
        System.out.println("extras " + started.getExtras().keySet() + " sid " + started.getStringExtra("XTRAS_SID"));
        phone.acceptConnection();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LOG4 " + log + " state " + phone.getConnectionState());
        assertSame(Connection.State.CONNECTED, in.getState());
        phone.logout();
    }

    class Listener implements AllerenPhone.LoginListener, AllerenPhone.BasicConnectionListener, AllerenPhone.BasicDeviceListener {
        public void onLoginStarted() { log.append("loginStarted,"); }
        public void onLoginFinished() { log.append("loginFinished,"); }
        public void onLoginError(Exception e) { log.append("loginError ").append(e).append(","); }
        public void onConnectionConnecting() { log.append("connecting,"); }
        public void onConnectionConnected() { log.append("connected,"); }
        public void onConnectionDisconnected() { log.append("disconnected,"); }
        public void onConnectionFailed(Exception e) { log.append("failed,"); }
        public void onIncomingConnectionDisconnected() { log.append("inDisconnected,"); }
        public void onConnectionDisconnecting() { log.append("disconnecting,"); }
        public void onConnectionFailedConnecting(Exception e) { log.append("failedConnecting ").append(e).append(","); }
        public void onDeviceStartedListening() { log.append("listening,"); }
        public void onDeviceStoppedListening(Exception e) { log.append("stopped,"); }
    }
}
