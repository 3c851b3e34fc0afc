/*
 * Static holder shared by every caller in the JVM for map service tokens keyed by service URL,
 * together with two helpers. getUrlService cuts a layer URL down to its MapServer or FeatureServer
 * service URL, which is the form the token map's keys take. getMapManMbo looks up a site's map
 * manager record as the system user. The map and the two limits are public, static and mutable.
 */
package psdi.pluss.security;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MboRemote;
import psdi.pluss.app.plussgis.PlusSGISService;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The tokens of secured map services, per service URL: each entry holds "tokenValue", "expires"
 * (ms) and "urlTokenSecure".
 */
public class TokenAuthentication
{
	/**
	 * A ConcurrentHashMap lets threads read and write entries without locking; it rejects null
	 * keys and values, so an entry needs both a URL and an info map.
	 */
	public static Map<String, HashMap> mapServiceTokenInfo = new ConcurrentHashMap<String, HashMap>();

	/** A token counts as expired this long (ms) before its expiry. */
	public static long tokenExpireResetLimit = 60000;

	/** How long (ms) the map keeps a token of a non-secured service. */
	public static long nonSecureResetLimit = 60000;

	/** The error codes of the map server and portal: invalid token, token required, sign-in (OAuth2) required. */
	public static final long INVALIDTOKENCODE = 498;
	public static final long TOKENREQUIREDCODE = 499;
	public static final long OAUTHREQUIREDCODE = 403;

	/**
	 * The service URL of a layer URL: up to its MapServer or FeatureServer, e.g.
	 * ".../Electric/MapServer/3" gives ".../Electric/MapServer"; null for any other URL.
	 */
	public static String getUrlService(String layerUrl)
	{
		// The greedy ^.* reaches the last MapServer or FeatureServer segment, and the lookahead
		// accepts only a whole segment, so ".../MapServerX/1" gives null; a null URL is matched as
		// empty and also gives null.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^.*/(MapServer|FeatureServer)(?=/|$)").matcher(layerUrl == null ? "" : layerUrl);
		return m.find() ? m.group() : null;
	}

	/** The map manager record of the site's map, null when the site has none. */
	public static MboRemote getMapManMbo(String siteid) throws MXException, RemoteException
	{
		// Runs as the system user, so the result does not depend on the rights of whoever asks.
		return PlusSGISService.getMapOfSite(siteid, MXServer.getMXServer().getSystemUserInfo());
	}
}
