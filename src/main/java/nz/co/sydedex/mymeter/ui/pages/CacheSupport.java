/*
 * Final class with no members; ConsumerPage creates an instance but calls nothing on it.
 */
package nz.co.sydedex.mymeter.ui.pages;

public final class CacheSupport {
}
