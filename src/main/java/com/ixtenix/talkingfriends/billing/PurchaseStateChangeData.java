package com.ixtenix.talkingfriends.billing;

/**
 * One order as the store reported it.
 */
public class PurchaseStateChangeData {
}
