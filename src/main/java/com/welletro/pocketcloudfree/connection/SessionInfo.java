package com.welletro.pocketcloudfree.connection;

import com.welletro.pocketcloudfree.connection.fields.ConnectionField;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.connection.types.VNCSessionInfo;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.util.Comparator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A super-class that provides common methods
 * for the different specializations (RDPSessionInfo, VNCSessionInfo).
 * Uses JSONObject as the backbone. Subclasses probably shouldn't have their own fields,
 * as this class needs to be able to serialize/deserialize all of the information.
 * <p/>
 * When modifying setter methods of this class, make sure to use the JSONObject.put() method
 * rather than setting fields.
 */
public class SessionInfo extends JSONObject implements Comparable<SessionInfo> {

    /**
     * All of these codes share the protocol field, so a session is exactly one of VNC, RDP, View
     * or Android.
     */
    public static final int TYPE_ANDROID = 400;
    public static final int PROTO_VIEW = 300;
    public static final int PROTO_RDP = 200;
    public static final int PROTO_VNC = 100;

    public static final String LOCALHOST = "127.0.0.1";
    public static final int DEFAULT_WYSE_VNC_PORT = 28790;
    public static final int DEFAULT_VNC_PORT = 5900;
    public static final int DEFAULT_RDP_PORT = 3389;
    public static final int DEFAULT_VIEW_SSL_PORT = 443;
    public static final int DEFAULT_VIEW_PORT = 80;
    public static final int MIN_PORT = 0;
    public static final int MAX_PORT = 65535;

    public SessionInfo(final String jsonObject) throws JSONException {
        super(jsonObject);
    }

    public SessionInfo() throws JSONException {
        super();
    }

    public boolean optBoolean(final Enum<? extends ConnectionField> field) {
        return optBoolean(field.name());
    }

    public boolean optBoolean(final Enum<? extends ConnectionField> field, final boolean defValue) {
        return optBoolean(field.name(), defValue);
    }

    /**
     * Returns def when the key is absent. Otherwise optBoolean also falls back to def for values
     * it cannot read as a boolean.
     */
    protected final boolean getBool(final Enum<? extends ConnectionField> key, final boolean def) {
        return has(key.name()) ? optBoolean(key, def) : def;
    }

    public int optInt(final Enum<? extends ConnectionField> field) {
        return optInt(field.name());
    }

    public String optString(final Enum<? extends ConnectionField> field, final String defValue) {
        return optString(field.name(), defValue);
    }

    public int optInt(final Enum<? extends ConnectionField> field, final int def) {
        return optInt(field.name(), def);
    }

    /**
     * A null value is ignored, so passing null never clears an existing key; use remove() for
     * that. The Boolean and Integer overloads behave the same way.
     */
    public void put(final Enum<? extends ConnectionField> field, final String value) {
        if (value == null) {
            LogWrapper.v(field.name() + " has no value, ignoring put()");
            return;
        }
        try {
            put(field.name(), value);
        } catch (JSONException e) {
            LogWrapper.w("Failed to set kv pair: " + field + ", " + value);
        }
    }

    public void put(final Enum<? extends ConnectionField> field, final Boolean value) {
        if (value == null) {
            LogWrapper.v(field.name() + " has no value, ignoring put()");
            return;
        }
        try {
            put(field.name(), value);
        } catch (JSONException e) {
            LogWrapper.w("Failed to set kv pair: " + field + ", " + value);
        }
    }

    public void put(final Enum<? extends ConnectionField> field, final Integer value) {
        if (value == null) {
            LogWrapper.v(field.name() + " has no value, ignoring put()");
            return;
        }
        try {
            put(field.name(), value);
        } catch (JSONException e) {
            LogWrapper.w("Failed to set kv pair: " + field + ", " + value);
        }
    }

    /**
     * Creates a new session info.
     *
     * @param name                 Session name; used for display in the UI.
     * @param protocolVer          Protocol.
     * @param address              Host address.
     * @param port                 Host port.
     * @param fromBonjourDiscovery True if session info was created from a dynamic source.
     * @param hostID               Host id.
     */
    public SessionInfo(final String name, final Integer protocolVer,
                          final Integer opSystem, final String address, final Integer port,
                          final Boolean fromBonjourDiscovery, final String hostID,
                          final String companionVer, final String status, final String jidbase36) {
        // Every value goes through the null-ignoring put, so absent arguments leave their keys
        // unset.
        put(SessionFields.protocol, protocolVer);
        put(SessionFields.name, name);
        put(SessionFields.hostAddress, address);
        put(SessionFields.hostPort, port);
        put(SessionFields.discovered, fromBonjourDiscovery);
        put(SessionFields.hostId, hostID);
        put(SessionFields.operatingSystem, opSystem);

        if (fromBonjourDiscovery) {
            put(SessionFields.companionVersion, companionVer);
            put(SessionFields.fullJID, jidbase36);
            // Discovered sessions overwrite the given address with LOCALHOST, which matches what
            // address() reports for them.
            put(SessionFields.hostAddress, LOCALHOST);
            put(SessionFields.status, status);
        } else {
            remove(SessionFields.fullJID.name());
        }
    }

    /**
     * Calls the validation code for each field that is tagged for validation.
     *
     * @return Resource ID of the string used for displaying an appropriate error string,
     *         or FieldValidator.OK
     */
    public int validate() {
        // Validation follows SessionFields declaration order and stops at the first failure, so
        // reordering the enum changes which error the user sees.
        return fieldIterator(SessionFields.values());
    }

    /**
     * Converts this object into an instance of RDPSessionInfo so that
     * it can have access to RDP-specific methods.
     *
     * @return Returns an instance of the RDPSessionInfo class.
     */
    public RDPSessionInfo getRDPSessionInfo() {
        RDPSessionInfo info = null;
        try {
            // The result is a reparsed copy, so changes to it are not written back to this
            // session. It is null if parsing fails; the View and VNC variants below behave the
            // same way.
            info = new RDPSessionInfo(this.toString());
        } catch (JSONException e) {
            LogWrapper.e("Failed to get RDP Session Info.", e);
        }

        return info;
    }

    /**
     * Converts this object into an instance of ViewSessionInfo so that
     * it can have access to View-specific methods.
     *
     * @return Returns an instace of the ViewSessionInfo class.
     */
    public ViewSessionInfo getViewSessionInfo() {
        ViewSessionInfo info = null;
        try {
            info = new ViewSessionInfo(this.toString());
        } catch (JSONException e) {
            LogWrapper.e("Failed to get View session info.");
        }

        return info;
    }

    /**
     * Converts this object into an instance of VNCSessionInfo so that
     * it can have access to VNC-specific methods.
     *
     * @return Returns an instace of the VNCSessionInfo class.
     */
    public VNCSessionInfo getVNCSessionInfo() {
        VNCSessionInfo info = null;
        try {
            info = new VNCSessionInfo(this.toString());
        } catch (JSONException e) {
            LogWrapper.e("Failed to get VNC Session Info.", e);
        }

        return info;
    }

    /**
     * Iterates over a set of fields and performs validation by
     * calling the classes that handle it.
     *
     * @param fields Set of fields to iterate over.
     * @return Resource ID of the string used for displaying an appropriate error string,
     *         or FieldValidator.OK
     */
    private synchronized int fieldIterator(final ConnectionField[] fields) {

        for (final ConnectionField field : fields) {
            // Only fields that are both tagged for validation and enabled are checked. The cast
            // assumes every field passed in is a SessionFields value.
            if (field.validate() && field.enabled()) {
                final int result = FieldValidator.run(this, (SessionFields) field);
                if (result != FieldValidator.OK) {
                    return result;
                }
            }
        }
        return FieldValidator.OK;
    }

    /**
     * Used to compare sessions for display purposes.
     * Sessions with the same sort id are sorted by label.
     */
    @Override
    public int compareTo(final SessionInfo other) {

        final int sortID = getSortID();
        final int otherSortID = other.getSortID();
        final String thisName = label();
        final String otherName = other.label();

        // Equal sort IDs, including two sessions that both have -1 (no sort ID), fall back to
        // label order.
        if (sortID == otherSortID) {
            // Sort by name
            return thisName.compareTo(otherName);
        }
        // A session with a sort ID sorts before one without. For example, sort ID 2 against -1
        // gives -1.
        if (otherSortID == -1) {
            return -1;
        }
        if (sortID == -1) {
            return 1;
        }

        // Sort by ID
        return (sortID - otherSortID);
    }

    /**
     * Two objects are equal if they have the same host id, type, and if they are automatic.
     *
     * @param other Object to compare.
     * @return True if objects are equal.
     */
    @Override
    public boolean equals(final Object other) {

        if (!(other instanceof SessionInfo)) {
            LogWrapper.w("Not a valid object to compare!");
            return false;
        }

        final SessionInfo c = (SessionInfo) other;

        // Compare the ids.
        if (!hostId().equals(c.hostId())) {
            return false;
        }

        // A missing protocol reads as -1, and such a session is never equal to anything, not even
        // a copy of itself.
        if (protocol() < 0 || c.protocol() < 0) {
            LogWrapper.w("No type specified while comparing objects.");
            LogWrapper.w(this.toStringMin());
            LogWrapper.w(c.toStringMin());
            return false;
        }

        return (protocol() == c.protocol() && automatic() == c.automatic()
                && this.hashCode() == other.hashCode());
    }

    @Override
    public int hashCode() {
        // The hash is 31 * (protocol + 1 if automatic) plus the host ID hash. For example, RDP
        // (200) and automatic gives 31 * 201 = 6231 plus hostId().hashCode(). Like equals, this
        // can generate a host ID.
        int result = protocol();
        result = 31 * (result + (automatic() ? 1 : 0));
        result = result + hostId().hashCode();
        return result;
    }

    /**
     * @return Session name.
     */
    public String name() {
        return optString(SessionFields.name, "");
    }

    /**
     * The label is the name if one is set, otherwise the address, or "user@address" when a
     * username exists.
     */
    public String label() {
        final String uname = getUsername();
        if (!StringUtils.isEmpty(name())) {
            return name();
        } else if (StringUtils.isEmpty(uname)) {
            return address();
        } else {
            return uname + "@" + address();
        }
    }

    /**
     * @return Username.
     */
    public String getUsername() {
        return optString(SessionFields.username.name(), "");
    }

    public void setUsername(final String username) {
        put(SessionFields.username, username);
    }

    /**
     * @return Password.
     */
    public String getPassword() {
        // The password field holds the encrypted form. This getter decrypts it and setPassword
        // encrypts before storing, so never put a plain password into the field directly.
        final String epass = optString(SessionFields.password.name(), "");
        return Crypto.decrypt(epass);
    }

    public void setPassword(final String password) {
        final String epass = Crypto.encrypt(password);
        put(SessionFields.password, epass);
    }

    /**
     * @return Port.
     */
    public int port() {
        // Out-of-range stored ports fall back to the protocol default rather than failing. Use
        // FieldValidator to reject them.
        int tmp = optInt(SessionFields.hostPort, defaultPort());
        if (tmp < MIN_PORT || tmp > MAX_PORT) {
            LogWrapper.w("Ignoring invalid port value " + tmp);
            tmp = defaultPort();
        }
        return tmp;
    }

    public int defaultPort() {
        int port;
        switch (protocol()) {
            case PROTO_VNC:
                if (isWyseVNC()) {
                    port = DEFAULT_WYSE_VNC_PORT;
                } else {
                    port = DEFAULT_VNC_PORT;
                }
                break;
            case PROTO_RDP:
                port = DEFAULT_RDP_PORT;
                break;
            case PROTO_VIEW:
                // A View session without an sslEnabled flag is treated as SSL and gets port 443.
                final boolean ssl = optBoolean(SessionFields.sslEnabled, true);
                port = ssl ? DEFAULT_VIEW_SSL_PORT : DEFAULT_VIEW_PORT;
                break;
            default:
                // Any protocol other than VNC, RDP or View, including -1 when none is set, gets
                // the RDP port 3389.
                LogWrapper.w("Unspecified protocol, defaulting to RDP port " + DEFAULT_RDP_PORT);
                port = DEFAULT_RDP_PORT;
        }
        return port;
    }

    /**
     * @return Host address.
     */
    public String address() {
        // Discovered sessions always report LOCALHOST, whatever hostAddress holds.
        return automatic() ? LOCALHOST : optString(SessionFields.hostAddress, "");
    }

    public boolean isOnline() {
        // Manual and CC-managed sessions always count as online. A discovered session is online
        // unless its status is "offline" in any letter case, or has no status at all.
        final String curStatus = optString(SessionFields.status, "offline").toLowerCase();
        return (!automatic() || !curStatus.equals("offline"));
    }

    public String status() {
        final String curStatus = optString(SessionFields.status, "offline").toLowerCase();
        // Only offline, online and connected are passed through (lower-cased). Any other value is
        // reported as offline.
        if (curStatus.equals("offline") || curStatus.equals("online")
            || curStatus.equals("connected")) {
            return curStatus;
        } else {
            LogWrapper.e("Unknown status: " + curStatus);
            return "offline";
        }
    }

    /**
     * @return True if the session was discovered.
     */
    public boolean automatic() {
        boolean auto = optBoolean(SessionFields.discovered.name());
        boolean ccm = optBoolean(SessionFields.ccmanaged.name(), false);
        // Discovered and ccmanaged should never both be set. If they are, it is logged and both
        // flags are still returned as stored; manual() is then false.
        if (auto && ccm) {
            LogWrapper.e("Bad connection info state!");
        }
        return auto;
    }

    public boolean ccmanaged() {
        boolean auto = optBoolean(SessionFields.discovered.name());
        boolean ccm = optBoolean(SessionFields.ccmanaged.name(), false);
        if (auto && ccm) {
            LogWrapper.e("Bad connection info state!");
        }
        return ccm;
    }

    public boolean manual() {
        return !(ccmanaged() || automatic());
    }

    /**
     * Gets the id that is used to match dynamic sessions to each other.
     * Generates and sets a new ID if none exists.
     *
     * @return Host id.
     */
    public String hostId() {
        // This getter writes to the object: the first call on a session without an ID stores a
        // random UUID, and later calls return the same value.
        String id = optString(SessionFields.hostId.name(), null);
        if (StringUtils.isEmpty(id)) {
            LogWrapper.i("Generating new host id.");
            id = UUID.randomUUID().toString();
            put(SessionFields.hostId, id);
        }
        return id;
    }

    /**
     * @return Protocol.
     */
    public int protocol() {
        return optInt(SessionFields.protocol, -1);
    }

    public boolean isVNC() {
        return PROTO_VNC == optInt(SessionFields.protocol.name());
    }

    public boolean isRDP() {
        return PROTO_RDP == optInt(SessionFields.protocol.name());
    }

    public boolean isView() {
        return PROTO_VIEW == optInt(SessionFields.protocol.name());
    }

    public boolean isAndroid() {
        return TYPE_ANDROID == optInt(SessionFields.protocol.name());
    }

    public int getSortID() {
        return optInt(SessionFields.sortId, -1);
    }

    public void setSortID(final int id) {
        put(SessionFields.sortId, id);
    }

    public int operatingSystem() {
        final int os = optInt(SessionFields.operatingSystem, 0);
        // Negative values clamp to 0, so such sessions count as Windows (0) and not Mac (1).
        return os >= 0 ? os : 0;
    }

    public String companionVersion() {
        return optString(SessionFields.companionVersion, "");
    }

    public String fullJID() {
        return optString(SessionFields.fullJID, "");
    }

    public boolean outdated() {
        return false;
    }

    public boolean isWyseVNC() {
        return optBoolean(SessionFields.wyseVNCEnabled, false);
    }

    public boolean isMac() {
        return operatingSystem() == 1;
    }

    public boolean isWindows() {
        return operatingSystem() == 0;
    }

    /**
     * Prints out the values for key information (minimal) about the connection info.
     *
     * @return String representing the object.
     */
    public String toStringMin() {
        final StringBuilder sb = new StringBuilder();

        sb.append("id: ").append(getSortID());
        sb.append(", name: ").append(name()).append(", ");
        sb.append(", automatic: ").append(automatic()).append(", ");
        sb.append(", type: ").append(protocol()).append(", ");
        if (automatic()) {
            sb.append(", jid: ").append(fullJID());
        } else {
            sb.append(", address: ").append(address());
        }
        sb.append(", port: ").append(port());
        sb.append(", hostID: ").append(hostId());
        return sb.toString();
    }

    public static class Builder {
        private String status;
        private String jid;
        private String address;
        /**
         * Port and protocol default to 0 if never set, and 0 matches none of the protocol
         * constants.
         */
        private int port;
        private int protocol;
        private String name;
        private String hid;
        private int operatingSystem = 0;
        private boolean automatic = false;
        private String companionVersion = null;

        public Builder status(String status) {
            this.status = status;
            return this;
        }

        public Builder fullJID(String jid) {
            this.jid = jid;
            return this;
        }

        public Builder address(String address) {
            this.address = address;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder hostId(String hid) {
            this.hid = hid;
            return this;
        }

        /**
         * A non-empty companion version marks the session as automatic. Calling automatic(false)
         * afterwards undoes that, so call order matters.
         */
        public Builder companionVer(String ver) {
            if (!StringUtils.isEmpty(ver)) {
                this.companionVersion = ver;
                this.automatic = true;
            }
            return this;
        }

        public Builder automatic(boolean auto) {
            this.automatic = auto;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder protocol(int prot) {
            this.protocol = prot;
            return this;
        }

        public Builder operatingSystem(int os) {
            this.operatingSystem = os;
            return this;
        }

        public SessionInfo build() {
            // Manual sessions get a random host ID if none was given, and their companion version
            // is dropped. Automatic sessions keep a null hid, which hostId() fills in later.
            if (!this.automatic) {
                hid = (hid == null) ? UUID.randomUUID().toString() : hid;
                companionVersion = null;
            }

            return new SessionInfo(name, protocol, operatingSystem,
                                   address, port,
                                   automatic, hid, companionVersion, status, jid);
        }

    }

    public static class Comparators {

        public static Comparator<SessionInfo> NAME = new Comparator<SessionInfo>() {
            @Override
            public int compare(final SessionInfo lhs, final SessionInfo rhs) {
                // Compares names case-sensitively, and unnamed sessions sort first.
                return lhs.name().compareTo(rhs.name());
            }
        };

        public static Comparator<SessionInfo> SortID = new Comparator<SessionInfo>() {

            @Override
            public int compare(final SessionInfo lhs, final SessionInfo rhs) {
                // Plain subtraction, so sessions without a sort ID (-1) sort first. For example,
                // -1 against 5 gives -6. This differs from compareTo.
                return lhs.getSortID() - rhs.getSortID();
            }

        };
    }

}
