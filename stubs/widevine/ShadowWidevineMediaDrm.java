package widevine;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the device's Widevine module, which Robolectric does not have: a Robolectric shadow
 * of android.media.MediaDrm, named in robolectric.properties. It supports the Widevine scheme only,
 * opens sessions, makes a key request that carries the stream's init data (its PSSH box) to the
 * licence server, and keeps the server's answer as the session's licence. It decrypts nothing.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineMediaDrm {

    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");

    private final Map<String, byte[]> licences = new HashMap<>();
    private int sessionCount;

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName) throws UnsupportedSchemeException {
        ByteBuffer bytes = ByteBuffer.wrap(uuid);
        if (!WIDEVINE.equals(new UUID(bytes.getLong(), bytes.getLong()))) {
            throw new UnsupportedSchemeException("only Widevine is supported");
        }
    }

    @Implementation
    protected byte[] openSessionNative(int securityLevel) {
        byte[] sessionId = ("session" + ++sessionCount).getBytes(StandardCharsets.UTF_8);
        licences.put(key(sessionId), new byte[0]);
        return sessionId;
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        licences.remove(key(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        checkOpen(scope);
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        checkOpen(scope);
        if (response == null || response.length == 0) {
            throw new DeniedByServerException("empty licence");
        }
        licences.put(key(scope), response);
        return new byte[0];
    }

    private void checkOpen(byte[] sessionId) {
        if (!licences.containsKey(key(sessionId))) {
            throw new IllegalStateException("session not opened");
        }
    }

    private static String key(byte[] sessionId) {
        return new String(sessionId, StandardCharsets.UTF_8);
    }
}
