package psdi.pluss.common.command;

import com.ibm.json.java.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ShowCurRecXYCommand extends ShowCurRecCommand {

	private Double x;
	private Double y;
	private Boolean isCoordinatesLatLong;
	/**
	 * Each instance has its own df, as DecimalFormat is not thread-safe. Every constructor applies
	 * the same settings.
	 */
	private DecimalFormat df = new DecimalFormat();
	private DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	

	public ShowCurRecXYCommand() {
		super();
		// Grouping is off and the separator is '.', so output does not vary with the default
		// locale. For example, 1234567.5 gives "1234567.5", and 0.123456789012 gives "0.123456789"
		// (ten digits, trailing zero dropped).
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(10);
		// DecimalFormat keeps its own copy of the symbols, so the separator must be set before
		// setDecimalFormatSymbols is called.
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
	}

	public ShowCurRecXYCommand(Double x, Double y, Boolean isCoordinatesLatLong) {
		super();
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(10);
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		this.x = x;
		this.y = y;
		this.isCoordinatesLatLong = isCoordinatesLatLong;
	}


	/**
	 * Getter for x.
	 *
	 * @return the x
	 */
	public Double getX() {
		return x;
	}


	/**
	 * Setter for x.
	 *
	 * @param x the x to set
	 */
	public void setX(Double x) {
		this.x = x;
	}


	/**
	 * Getter for y.
	 *
	 * @return the y
	 */
	public Double getY() {
		return y;
	}


	/**
	 * Setter for y.
	 *
	 * @param y the y to set
	 */
	public void setY(Double y) {
		this.y = y;
	}


	@Override
	public JSONObject toJson() {
		JSONObject result = super.toJson();
		JSONObject params = (JSONObject)result.get("params");
		// Coordinates are sent as strings. A null x or y makes format throw
		// IllegalArgumentException.
		params.put("x", df.format(this.x));
		params.put("y", df.format(this.y));
		params.put("isCoordinatesLatLong", this.isCoordinatesLatLong);
		result.put("params", params);
		// This keeps the inherited params but replaces the operation name.
		result.put("operation", "showCurrentXY");
		return result;
	}
}
