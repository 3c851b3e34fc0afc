/*
 * Logs each transformer warning, error and fatal error through SpatialLogger and then rethrows it,
 * so even a warning stops the transformation. A warning is logged only when warn level is on, but
 * it is rethrown either way.
 */
package psdi.pluss.webclient.beans.interoper;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import psdi.pluss.util.SpatialLogger;

class XSLConverterErrorListener implements ErrorListener {

	public void warning(TransformerException exception) throws TransformerException {
		if (SpatialLogger.getLogger().isWarnEnabled()) {
			SpatialLogger.getLogger().warn("XSL KML 2 JSMD warnining", exception);
		}
		
		throw exception;
	}

	public void error(TransformerException exception) throws TransformerException {
		SpatialLogger.getLogger().error("XSL KML 2 JSMD error", exception);
		throw exception;
	}

	public void fatalError(TransformerException exception) throws TransformerException {
		SpatialLogger.getLogger().error("XSL KML 2 JSMD error", exception);
		throw exception;
	}

}
