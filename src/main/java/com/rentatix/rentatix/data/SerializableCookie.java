/*
 * Makes a cookie from the Apache HTTP library storable through Java serialization by writing its
 * fields one by one instead of the cookie object itself. readObject rebuilds a BasicClientCookie
 * from those fields in the same order. getCookie then returns that rebuilt cookie in place of the
 * original, which is not restored.
 */
package com.rentatix.rentatix.data;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 6374381828722046732L;

    /**
     * Transient and not set during deserialization, so it is null in a deserialized copy.
     */
    private final transient Cookie cookie;
    private transient BasicClientCookie clientCookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    final public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    private void writeObject(ObjectOutputStream out) {
        try {
            Cookie cookie = getCookie();
            out.writeObject(cookie.getName());
            out.writeObject(cookie.getValue());
            out.writeObject(cookie.getComment());
            out.writeObject(cookie.getDomain());
            out.writeObject(cookie.getExpiryDate());
            out.writeObject(cookie.getPath());
            // Version and secure flag are primitives written last; readObject must read the eight
            // values in exactly this order.
            out.writeInt(cookie.getVersion());
            out.writeBoolean(cookie.isSecure());
        }
        catch (Throwable t) {
            // Rethrown unchecked because writeObject declares no IOException; the original
            // throwable reaches the serialization caller.
            throw SerializableCookie.<RuntimeException>sneakyThrow(t);
        }
    }

    private void readObject(ObjectInputStream in) {
        try {
            String name = (String)in.readObject();
            String value = (String)in.readObject();
            clientCookie = new BasicClientCookie(name, value);
            clientCookie.setComment((String)in.readObject());
            clientCookie.setDomain((String)in.readObject());
            clientCookie.setExpiryDate((Date)in.readObject());
            clientCookie.setPath((String)in.readObject());
            clientCookie.setVersion(in.readInt());
            clientCookie.setSecure(in.readBoolean());
        }
        catch (Throwable t) {
            throw SerializableCookie.<RuntimeException>sneakyThrow(t);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes unchanged; the return type lets callers
        // write throw.
        throw (T) thrown;
    }
}
