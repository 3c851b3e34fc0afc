/* Stand-in for the host's database transaction: the sets that are saved together. */
package psdi.txn;

public interface MXTransaction
{
}
