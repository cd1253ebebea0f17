/*
 * Lists the plan types a usage entry can carry; Gson maps the text ampt to the single constant.
 */
package nz.co.sydedex.mymeter.beans;

/**
 * PlanType.
 */
public enum PlanType {

	ampt
}
