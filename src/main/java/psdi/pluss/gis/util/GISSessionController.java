package psdi.pluss.gis.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * This class was created as a proxy of sorts to add and remove attributes to the user session; its written explicitly
 * for novel use cases and should not be used for any other access of the session.<br/>
 * 
 * The benefit of this being a HashMap rather than discrete session items is conservation of session memory map space.
 * This way only one item is registered in the HTTPSession, and memory is managed by having them all in a single java
 * map. <br/>
 * 
 * <b>NOTE: </b>To avoid issues with casting, the use of Enums is expected.
 */
public class GISSessionController {

    /**
     * The following are all the allowed session key types, individual attributes should be expressly provided here.
     */
    public enum SessionKeys {
        /**
         * Stored values are keyed by name(), so renaming a constant orphans anything already
         * stored under the old name.
         */
        LASTEXTENT, CREATE_GEOMETRY, STORED_COMMANDS, MAP_CONTEXT;
    }

    /**
     * The session key for the spatial data stored by this class.
     */
    private static final String SPATIAL_SESSION_KEY = "SPATIAL_SESSION_KEY";

    /**
     * Returns an arbitrary attribute from the session object, null if none found. Should not be uses for writable items
     * -- see retrieveAttribute instead
     * 
     * @param session
     *            The JSP session associated with the session.
     * @param key
     *            The attribute name
     * @return The attribute stored with key, null if nothing found.
     */
    public static Object getAttribute(HttpSession session, String key) {
        // On a session with no map yet this reads from a fresh empty map, which is never stored,
        // so a read never adds the session attribute.
        return getSpatialObject(session).get(key);
    }

    /**
     * Returns an arbitrary attribute from the session object, null if none found. Should not be uses for writable items
     * -- see retrieveAttribute instead
     * 
     * @param session
     *            The JSP session associated with the session.
     * @param key
     *            The attribute name
     * @return The attribute stored with key, null if nothing found.
     */
    public static Object getAttribute(HttpSession session, SessionKeys key) {
        // The String and enum overloads share one map, so the String "LASTEXTENT" reaches the same
        // entry as SessionKeys.LASTEXTENT.
        return getAttribute(session, key.name());
    }

    /**
     * Eliminates the requested attributed from the session.
     * 
     * @param session
     *            The JSP session associated with the session.
     * @param key
     *            The attribute name to retrieve
     * @return The attribute, null if it is not found.
     */
    public static Object retrieveAttribute(HttpSession session, String key) {
        Map<String, Object> spatialObj = getSpatialObject(session);
        Object toReturn = spatialObj.get(key);
        // The value is returned and removed in one call, so a second retrieve of the same key
        // returns null.
        spatialObj.remove(key);
        // Writing the map back is what registers it when getSpatialObject has just created it;
        // without this the change would be lost.
        storeSession(spatialObj, session);
        return toReturn;
    }

    /**
     * Eliminates the requested attributed from the session.
     * 
     * @param session
     *            The JSP session associated with the session.
     * @param key
     *            The attribute name to retrieve
     * @return The attribute, null if it is not found.
     */
    public static Object retrieveAttribute(HttpSession session, SessionKeys key) {
        return retrieveAttribute(session, key.name());
    }

    /**
     * Adds an attribute to the spatial session object.
     * 
     * @param session
     *            The JSP session associated with the session
     * @param key
     *            The key to store this attribute with
     * @param value
     *            The attribute itself
     */
    public static void setAttribute(HttpSession session, String key, Object value) {
        Map<String, Object> spatialObj = getSpatialObject(session);
        spatialObj.put(key, value);
        storeSession(spatialObj, session);
    }

    /**
     * Adds an attribute to the spatial session object.
     * 
     * @param session
     *            The JSP session associated with the session
     * @param key
     *            The key to store this attribute with
     * @param value
     *            The attribute itself
     */
    public static void setAttribute(HttpSession session, SessionKeys key, Object value) {
        setAttribute(session, key.name(), value);
    }

    /**
     * Stores the provided Map into the 'SPATIAL_SESSION_KEY' session attribute, overwriting anything previously stored
     * there.
     */
    private static void storeSession(Map<String, Object> obj, HttpSession session) {
        // The whole map is replaced under one attribute, so every write goes through this single
        // key.
        session.setAttribute(SPATIAL_SESSION_KEY, obj);
    }

    /**
     * Retrieves the Map stored at the 'SPATIAL_SESSION_KEY' session attribute. This will create a new Map if None have
     * previously been stored. <br/>
     * 
     * Its strongly encouraged that all non-prototypical methods be written to avoid calling this and simply calling into
     * this class in the case of ease of readability.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getSpatialObject(HttpSession session) {
        // Anything other than a Map stored under this key elsewhere makes this cast throw
        // ClassCastException.
        Map<String, Object> obj = (Map<String, Object>) session.getAttribute(SPATIAL_SESSION_KEY);
        if (obj == null) {
            // The new map is not stored here; callers that write must follow with storeSession.
            obj = createSessionObject();
        }

        return obj;
    }

    /**
     * Creates the base 'SPATIAL_SESSION_KEY' map.
     */
    private static Map<String, Object> createSessionObject() {
        return new HashMap<String, Object>();
    }

    /**
     * Spatial Session controller is a static class that serves to simply aid session usage, it is explicitly non
     * -instantiable.
     */
    private GISSessionController() {

    }
}
