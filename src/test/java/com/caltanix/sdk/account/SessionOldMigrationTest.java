/*
 * Serializes a CGSessionOld and renames its class inside the stream to CGSession. It then stores
 * the result Base64-encoded under "session" and expects it to be migrated like a saved CGSession.
 */
package com.caltanix.sdk.account;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import android.util.Base64;

import com.caltanix.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SessionOldMigrationTest {
    /** Old apps stored the CGSessionOld field layout under the class name CGSession. */
    @Test
    public void oldLayoutUnderCGSessionNameMovesToAccountSession() throws Exception {
        TestSupport.launch();
        CGSessionOld old = new CGSessionOld();
        old.setFpid("fpid-10001");
        old.setSessionKey("sk-1");
        old.setAccountType(CGAccountType.Facebook);
        old.setSnsId("fb:fb-uid-10001");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(old);
        }
        String from = CGSessionOld.class.getName(), to = CGSession.class.getName();
        // Java serialization writes a class name as a two-byte length followed by its bytes. For
        // names shorter than 256 characters the high length byte is 0, so "\0", the length and the
        // name together match the descriptor. ISO-8859-1 maps each byte to one char and back, so
        // the other bytes survive the string edit.
        String stream = new String(bytes.toByteArray(), ISO_8859_1)
                .replace("\0" + (char) from.length() + from, "\0" + (char) to.length() + to);
        // Flag 0 is Base64.DEFAULT.
        RemovalSupport.prefs().edit().putString("session", Base64.encodeToString(stream.getBytes(ISO_8859_1), 0)).commit();
        RemovalSupport.assertMigrated();
    }
}
