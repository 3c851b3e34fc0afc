/*
 * Loads each href as a classpath resource next to this class and ignores base.
 */
package psdi.pluss.webclient.beans.interoper;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

class LocalFileResolver implements URIResolver {

	public Source resolve(String href, String base) {
		return new StreamSource(getClass().getResourceAsStream(href));
	}
}
