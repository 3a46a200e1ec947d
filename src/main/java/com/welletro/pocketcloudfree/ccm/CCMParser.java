/*
 * Converts CCM server JSON into session records for the app's connection list, and has two entry
 * points for two payload shapes. parseConnections reads an array of objects that each hold a
 * "configurationItems" list; parseJSONField uses ConfigFieldPair to map each item's numeric
 * catalog type to a SessionFields name. parseResult reads an array of flat key/value objects and
 * rebuilds RDP-file text, which ConnectionReader then parses. Both entry points mark each result
 * as CCM-managed, not discovered and online, and skip elements that yield nothing.
 */
package com.welletro.pocketcloudfree.ccm;

import com.welletro.halo.utils.StringUtils;
import com.welletro.pocketcloudfree.autodiscovery.ConnectionReader;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.helper.ConnectionFromFile;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.Crypto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static typesafe parsing methods for obtaining a list of SessionInfo objects
 * from CCM
 *
 */
public class CCMParser {

    /**
     * Catalog type codes that fromCatalogType compares with each item's
     * configurationParamCatalogType. Code 10006 is used by two enum entries, and no constant for
     * 10007 is declared.
     */
    private static final int PocketCloudConnectionName = 10001;
    private static final int PocketCloudHostAddr = 10002;
    private static final int PocketCloudUserName = 10003;
    private static final int PocketCloudPassword = 10004;
    private static final int PocketCloudDomain = 10005;
    private static final int PocketCloudResolution = 10006;
    private static final int PocketCloudSessionColorDepth = 10008;
    private static final int PocketCloudKeyboardLayout = 10009;
    private static final int PocketCloudPort = 10010;
    private static final int PocketCloudRDGateway = 10011;
    private static final int PocketCloudNLASwitch = 10012;
    private static final int PocketCloudConsoleMode = 10013;
    private static final int PocketCloudAudio = 10014;
    private static final int PocketCloudDisableFullWindowDrag = 10015;
    private static final int PocketCloudDisableScreenshots = 10016;
    private static final int PocketCloudSaveOnAgent = 10017;
    private static final int PocketCloudDesktopWidth = 10018;
    private static final int PocketCloudDesktopHeight = 10019;

    /**
     * Interface for identifying a field from CCM
     */
    interface ICCMKey {
        String getName();

        /**
         * The numeric catalog code that fromCatalogType uses to find the entry for an incoming
         * item.
         */
        int keyCode();
    }

    /**
     * Parses the CCM session list result for the desired details and creates
     * {@link SessionInfo} objects from it.
     */
    public static ArrayList<SessionInfo> parseConnections( String json ) {
        // the payload carries session passwords, so it is not logged
        LogWrapper.d( "Parsing json." );

        // The returned list is never null. Bad input gives an empty list or a partial one.
        ArrayList<SessionInfo> list = new ArrayList<SessionInfo>();

        try {
            // Throws if the payload is not a JSON array, so the catch below returns the empty
            // list.
            JSONArray configs = new JSONArray( json );
            for( int i = 0; i < configs.length(); i++ ) {
                // Null means the element had no mapped fields, so it adds nothing to the list.
                RDPSessionInfo tmp = parseConfigurationItems( configs.getJSONObject( i ) );
                if( tmp != null ) {
                    list.add( tmp );
                }
            }
        } catch( Exception e ) {
            // Any exception ends the whole loop, but sessions added before it stay in the returned
            // list.
            LogWrapper.e( "Failed to prase json.", e );
        }

        return list;
    }
    
    /**
     * Obtains the configuration data from each element of json array returned from server.
     * 
     * @param configItems The object which contains the elements of each connection.
     * @return a new {@link RDPSessionInfo} containing the session details.
     * @throws JSONException
     */
    @SuppressWarnings( "null" )
    private static RDPSessionInfo parseConfigurationItems( JSONObject configItems ) throws JSONException {

        // A missing "configurationItems" array throws here. The exception reaches
        // parseConnections, which stops processing the remaining elements.
        JSONArray configFields = configItems.getJSONArray( "configurationItems" );

        SessionInfo item = new SessionInfo();
        // These markers are put before any item, so they are present even when only a single field
        // maps.
        item.put( SessionFields.ccmanaged, true );
        item.put( SessionFields.discovered, false );
        item.put( SessionFields.status, "online" );

        // Records whether at least one item mapped to a session field. Without it, an element of
        // unknown items would still become a session with only the markers.
        boolean set = false;

        for( int i = 0; i < configFields.length(); i++ ) {
            JSONObject fieldObject = configFields.getJSONObject( i );
            String[] keyValue = parseJSONField( fieldObject );

            if( keyValue != null ) {
                set = true;
                item.put( keyValue[0], keyValue[1] );
            }
        }

        // The session is rebuilt from its string form. For example, items with codes 10006 and
        // 10016 map to null fields, so set stays false and the element is dropped.
        return ( set ) ? new RDPSessionInfo( item.toString() ) : null;
    }

    /**
     * Parse the name/value fields for the session configuration. Note that this
     * exists in case the map between the field and the underlying name are
     * different.
     */
    private static String[] parseJSONField( JSONObject o ) throws JSONException {

        // Each of the three keys is required. A missing one throws and aborts the caller's
        // parsing.
        int configurationParamCatalogType = o.getInt( "configurationParamCatalogType" );
        String sField = o.getString( "configurationParamCatalogName" );
        String itemValue = o.getString( "itemValue" );

        String res[] = null;

        // A code with no entry returns null here and is dropped without any log message.
        ConfigFieldPair kvp = ConfigFieldPair.fromCatalogType( configurationParamCatalogType );
        if( kvp != null ) {
            // Entries that are recognized but have no target field are logged with their CCM name
            // and then dropped.
            if( kvp.getField() == null ) {
                LogWrapper.w( "Unmapped catalog type " + configurationParamCatalogType );
                LogWrapper.w( "CCM catalog field name '" + sField + "'" );
            } else if( kvp.getField().equals( SessionFields.password ) ) {
                res = new String[2];
                LogWrapper.v( "Mapped CCM field to encrypted " + kvp.getField().name() );
                res[0] = kvp.getField().name();
                // Only the password is stored through Crypto.encrypt. Every other mapped value is
                // kept as the raw itemValue string.
                res[1] = Crypto.encrypt( itemValue );
            } else {
                res = new String[2];
                LogWrapper.v( "Mapped CCM field to " + kvp.getField().name() );
                res[0] = kvp.getField().name();
                res[1] = itemValue;
            }
        }

        return res;
    }

    /**
     * Expects a JSON array whose elements are flat objects of RDP-file keys and values. Like
     * parseConnections, it returns whatever was parsed before an exception.
     */
    public static ArrayList<SessionInfo> parseResult( String json ) {
        // the payload may carry credentials, so it is not logged
        LogWrapper.d( "parseResult json." );
        ArrayList<SessionInfo> list = new ArrayList<SessionInfo>();

        try {
            JSONArray rdpList = new JSONArray( json );
            for( int i = 0; i < rdpList.length(); i++ ) {
                SessionInfo item = parseJSONRDP( rdpList.getJSONObject( i ) );
                // Elements with no content come back null and are skipped, as in parseConnections.
                if( item != null ) {
                    list.add( item );
                }
            }
        }
        catch( Exception e ) {
            LogWrapper.e( "Bad JSON result.", e );
        }

        return list;
    }

    /**
     * Method parses a litteral RDP file and creates a new
     * {@link SessionInfo}.
     * 
     * @param rdpFile JSON obj for a single server.
     * @return a SessionInfo integrating the values of each server in the JSON object.
     */
    private static SessionInfo parseJSONRDP( JSONObject rdpFile ) {
        // Each rebuilt line ends with the platform separator, giving ConnectionReader
        // line-oriented RDP-file text.
        final String separator = System.getProperty( "line.separator" );
        StringBuilder builder = new StringBuilder();
        SessionInfo item = null;
        final String customResolution = "custom resolution";
        final String no = "no";
        final String yes = "yes";
        boolean isNotCustom = false;
        final String UseRdpCredential = "use rdp credential";
        boolean isUseRDPCredential = false;
        boolean isAutomatic = false;
        final String automatic = "automatic";
        final String zero = "0";
        try {
            @SuppressWarnings( "unchecked" )
            Iterator<String> keys = rdpFile.keys();
            String key, value;
            while( keys.hasNext() ) {
                String rawKey = keys.next();
                // Locale.US keeps lower-casing independent of the device locale. The original key
                // is kept for the lookup on the next line, because the lower-cased name may not
                // exist in the object.
                key = rawKey.toLowerCase( Locale.US );
                LogWrapper.d( "CCMParser key:" + key );
                value = rdpFile.getString( rawKey );
                // check for custom resolution to bypass auto
                if( key.contains( customResolution ) ) {
                    // This is a substring test, so any value containing "no" counts. If several
                    // keys match, the last one read sets the flag.
                    isNotCustom = value.toLowerCase( Locale.US ).contains( no );
                }
                // check for use rdp credential
                if( key.contains( UseRdpCredential ) ) {
                    isUseRDPCredential = value.toLowerCase( Locale.US ).contains( yes );
                }
                // Only an exact key match, ignoring case, decides isAutomatic. A value of
                // "automatic" or "0" sets it, and any other value clears it.
                if( key.compareToIgnoreCase( "resolution:s:" ) == 0 ) {
                    if( ( value.compareToIgnoreCase( automatic ) == 0 ) || ( value.compareToIgnoreCase( zero ) == 0 ) ) {
                        isAutomatic = true;
                    }
                    else {
                        isAutomatic = false;
                    }
                }
                // Key and value are joined with no delimiter. For example, key "Full Address:s:"
                // with value "host1" becomes the line "full address:s:host1".
                builder.append( key ).append( value ).append( separator );
            }
        } catch( Exception e ) {
            // The lines appended before the failure are still parsed below.
            LogWrapper.e( "Failed to parse rdp-json obj!", e );
        }

        String content = builder.toString();
        // Content is empty only when no key was appended. In that case item stays null and the
        // method returns null.
        if( !StringUtils.isEmpty( content ) ) {
            ConnectionFromFile file = ConnectionReader.parseConnection( content );
            file.PROTOCOL = SessionInfo.PROTO_RDP;
            item = file.toSessionInfo();
            // The same CCM markers as parseConfigurationItems, along with the protocol set after
            // conversion.
            item.put( SessionFields.protocol, 200 );
            item.put( SessionFields.ccmanaged, true );
            item.put( SessionFields.discovered, false );
            item.put( SessionFields.status, "online" );
        }
        if( item == null ) {
            return null;
        }
        // Check if Resolution need to be set to automatic
        if( isNotCustom && isAutomatic ) {
            item.put( SessionFields.resolutionHeight, 0 );
            item.put( SessionFields.resolutionWidth, 0 );
        }
        // Check if the RDP GW Credential to be used at RDP Level
        if( isUseRDPCredential ) {
            // When the gateway is told to use the RDP credentials, the separate gateway domain,
            // password and username are removed from the session.
            item.remove( SessionFields.gatewayDomain.name() );
            item.remove( SessionFields.gatewayPassword.name() );
            item.remove( SessionFields.gatewayUsername.name() );
        }
        LogWrapper.d( "parseJSONRDP item parsed." );
        return item;
    }

    /**
     * Maps CCM configuration key values to our existing fields.
     */
    enum ConfigFieldPair implements ICCMKey {

        /**
         * Each entry holds a catalog code, the CCM display name and the target session field. A
         * null field means the code is recognized but its value is discarded with a warning.
         */
        connectionName( PocketCloudConnectionName, "Connection Name", SessionFields.name ),
        hostAddress( PocketCloudHostAddr, "Host Address", SessionFields.hostAddress ),
        username( PocketCloudUserName, "Session Username", SessionFields.username ),
        password( PocketCloudPassword, "Session Password", SessionFields.password ),
        domain( PocketCloudDomain, "Session Domain", SessionFields.domain ),
        desktopColorDepth( PocketCloudSessionColorDepth, "Color depth", SessionFields.desktopColorDepth ),
        hostPort( PocketCloudPort, "Session Port", SessionFields.hostPort ),

        gatewayServer( PocketCloudRDGateway, "Gateway Host", SessionFields.gatewayServer ),

        /**
         * Both entries share one code. fromCatalogType returns the first in declaration order,
         * sessionResolution, so customResolution is never returned.
         */
        sessionResolution( PocketCloudResolution, "Session Resolution", null ),
        customResolution( PocketCloudResolution, "Custom Resolution", null ),

        keyboardLocale( PocketCloudKeyboardLayout, "Keyboard Locale", SessionFields.keyboardLocale ),
        nlaEnabled( PocketCloudNLASwitch, "NLA", SessionFields.nlaEnabled ),
        consoleEnabled( PocketCloudConsoleMode, "Console Mode", SessionFields.consoleEnabled ),
        soundQuality( PocketCloudAudio, "Audio Mode", SessionFields.soundQuality ),
        windowDragginEnabled( PocketCloudDisableFullWindowDrag, "Window Dragging", SessionFields.windowDraggingEnabled ),
        // these appear to be custom fields
        screenShotsEnabled( PocketCloudDisableScreenshots, "Screen Shots", null ),

        save( PocketCloudSaveOnAgent, "Save", null ),
        sessionWidth( PocketCloudDesktopWidth, "Desktop Width", SessionFields.resolutionWidth ),
        sessionHeight( PocketCloudDesktopHeight, "Desktop Height", SessionFields.resolutionHeight );

        ConfigFieldPair( int code, String name, SessionFields field ) {
            this.code = code;
            this.name = name;
            this.field = field;
        }

        // Obtain the field type from CCM
        private SessionFields field = null;
        private String name = null;
        private int code = -1;

        public String getName() {
            return name;
        }

        public int keyCode() {
            return code;
        }

        public SessionFields getField() {
            return field;
        }

        /**
         * A linear scan of values() in declaration order. It returns the first entry whose code
         * matches, or null when none does.
         */
        public static ConfigFieldPair fromCatalogType( int catalogType ) {
            for( ConfigFieldPair kvp : ConfigFieldPair.values() ) {
                if( kvp.keyCode() == catalogType ) {
                    return kvp;
                }
            }
            return null;
        }
    }

}
