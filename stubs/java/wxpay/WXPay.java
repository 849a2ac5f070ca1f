// Stand-in for WeChat Pay: the merchant's unified-order service that issues a prepay id for an
// order, and the WeChat app that then takes the payment. Neither is available here. It always
// answers unpaid: no prepay id is issued, so no payment is made. It has no setting that changes
// this.
package wxpay;

/**
 * Places a WeChat Pay order for an account and amount and answers how it ended.
 */
public class WXPay
{
	/**
	 * Answer codes, as WeChat Pay's: 0 paid, -1 not paid (error).
	 */
	public static final int ERR_OK = 0;
	public static final int ERR_COMM = -1;

	/**
	 * How an order ended: errCode, and a reason when it was not paid.
	 */
	public static class PayResp
	{
		public final int errCode;
		public final String errStr;

		public PayResp(int errCode, String errStr)
		{
			this.errCode = errCode;
			this.errStr = errStr;
		}
	}

	/**
	 * Asks for a prepay id for the order (amount for account cli) and pays it. Answers unpaid.
	 */
	public PayResp Pay(String cli, String amount)
	{
		return new PayResp(ERR_COMM, "no prepay id was issued; the order is unpaid");
	}
}
