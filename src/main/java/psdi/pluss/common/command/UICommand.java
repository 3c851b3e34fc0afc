/*
 * Base class for commands sent to a map client. A subclass names its public no-argument getters in
 * getParamMethods. getParams, getParamClasses and the default toJson look up those names by
 * reflection in the same order, so values, return types and JSON keys line up index by index. A
 * subclass may instead override toJson with its own layout.
 */
package psdi.pluss.common.command;

import com.ibm.json.java.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import psdi.pluss.common.MxIdHolder;
import psdi.pluss.util.SpatialLogger;

public abstract class UICommand {

	public final Object[] getParams() {
		Method[] paramMethods = this.getMethodArray();
		Object[] params = new Object[paramMethods.length];
		try {
			for (int i = 0; i < params.length; i++) {
				// Any lookup or invocation failure is logged and rethrown unchecked, so one
				// misspelled name in getParamMethods fails the whole call.
				params[i] = paramMethods[i].invoke(this);
			}
			return params;
		}
		catch (Exception e) {
			SpatialLogger.getLogger().error(e);
			throw new RuntimeException(e);
		}
	}

	public final Class[] getParamClasses() {
		Method[] paramMethods = this.getMethodArray();
		Class[] paramClasses = new Class[paramMethods.length];
		for (int i = 0; i < paramMethods.length; i++) {
			paramClasses[i] = paramMethods[i].getReturnType();
		}
		return paramClasses;
	}

	private Method[] getMethodArray() {
		String[] paramMethods = this.getParamMethods();
		Method[] methods = new Method[paramMethods.length];
		try {
			for (int i = 0; i < paramMethods.length; i++) {
				// getMethod finds only public methods that take no parameters, inherited ones
				// included.
				methods[i] = this.getClass().getMethod(paramMethods[i]);
			}
			return methods;
		}
		catch (NoSuchMethodException e) {
			SpatialLogger.getLogger().error(e);
			throw new RuntimeException(e);
		}
	}

	public abstract String[] getParamMethods();

	/**
	 * Logs each getter name with its value and return type at debug level; main runs it on three
	 * subclasses as a quick check.
	 */
	public void test() {
		String[] paramMethods = this.getParamMethods();
		Class[] paramClasses = this.getParamClasses();
		Object[] params = this.getParams();
		for (int i = 0; i < paramMethods.length; i++) {
			SpatialLogger.getLogger().debug(
					new StringBuilder().append(paramMethods[i]).append(" invoke gives ").append(params[i]).append(
							" of type ").append(paramClasses[i]));
		}
	}

	public String getType() {
		return this.getClass().getName();
	}

	public static void main(String[] args) {
		ClearCurRecCommand ccrc = new ClearCurRecCommand();
		ccrc.test();
		HighlightFeaturesCmd hfc = new HighlightFeaturesCmd();
		hfc.setIdHolder(new MxIdHolder());
		hfc.test();
		LoadQueryCommand lqc = new LoadQueryCommand();
		lqc.setLayerId(1);
		lqc.setMapName("default");
		lqc.setQuery("mxassetuid is not null");
		lqc.test();
	}

	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		result.put("operation", this.getClass().getSimpleName());
		JSONObject params = new JSONObject();
		for (int i = 0; i < this.getParamMethods().length; i++) {
			String paramMethod = this.getParamMethods()[i];
			try {
				Object value = this.getClass().getMethod(paramMethod).invoke(this);
				if (value == null)
					value = ""; //empty string represents path to null
				// Keys drop the "is" or "get" prefix, so "isAutolocate" becomes "Autolocate" and
				// "getLayerId" becomes "LayerId"; every value is written with toString. Any name
				// that does not start with "is" loses its first three characters.
				if ( paramMethod.startsWith("is"))
					params.put( paramMethod.substring(2), value.toString() );
				else
					params.put( paramMethod.substring(3), value.toString() );
			}
			catch (IllegalArgumentException e) {
				// Unlike getParams, a failing getter here is only logged. Its key is left out and
				// the rest of the message is still built.
				SpatialLogger.getLogger().error(e);
			}
			catch (IllegalAccessException e) {
				SpatialLogger.getLogger().error(e);
			}
			catch (InvocationTargetException e) {
				SpatialLogger.getLogger().error(e);
			}
			catch (NoSuchMethodException e) {
				SpatialLogger.getLogger().error(e);
			}
		}
		result.put("params", params);
		return result;
	}

}
