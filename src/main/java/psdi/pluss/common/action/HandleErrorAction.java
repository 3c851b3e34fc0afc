package psdi.pluss.common.action;

/**
 * What the linker does when linking a record to a feature fails.
 */
public interface HandleErrorAction
{
}
