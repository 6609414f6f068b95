/*
 * Holds the base URLs and query-parameter prefixes for the call-history and balance-transfer
 * requests; callers append a value after each "&name=" prefix.
 */
package com.app.rflSmart;

public class MyConstants {
	public static final String CALL_HISTORY_LIST = "http://203.0.113.10/welcome/api/callHistoryApi.jsp" + "?service_type=1";
	/**
	 * Ends in "?service_type=1&user=", so appending a user name yields a complete first parameter.
	 */
	public static final String CALL_HISTORY_NONCE = CALL_HISTORY_LIST + "&user=";
	public static final String BALANCE_TRANSFER_URL = "http://203.0.113.10/welcome/api/addFundAPI.jsp" + "?type=balanceTransfer";
	public static final String BALANCE_TRANSFER_NONCE = BALANCE_TRANSFER_URL + "&user=";
	public static final String USER = "&user=";
	public static final String FROM_TIME = "&from_time=";
	public static final String TO_TIME = "&to_time=";
	public static final String PASSWORD = "&password=";
	public static final String NONCE = "&nonce=";
	public static final String CURRENT_TIME = "&current_time=";
	public static final String TRANSFER_AMOUNT = "&transferAmount=";
	public static final String PIN_TO_RECHARGE = "&pinNoToRecharge=";
}
