package psdi.pluss.common.action;

/**
 * The outcome of a linking action on the record side.
 */
public interface MXGISActionResult
{
}
