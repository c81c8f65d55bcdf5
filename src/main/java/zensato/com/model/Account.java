/*
 * Plain data holder for one stored account row: id, email, number, billing settings and mobile
 * bandwidth totals.
 */
package zensato.com.model;

public class Account {
	
	public String cert = Account.class.getSimpleName();

	public int id;
	/**
	 * account's email name
	 */
	public String email;
	
	/**
	 * account's number
	 */

	public String ocsNumber;
	
	public long timeSetBillingDate;

	public int billingDate;
	
	public long mobilebw;

	public long totalMobileBw;

}
