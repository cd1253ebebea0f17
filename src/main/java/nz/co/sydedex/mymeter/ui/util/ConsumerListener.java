package nz.co.sydedex.mymeter.ui.util;

/**
 * The purpose of this interface is for a consumer page to identify the consumer has been updated.
 */
public interface ConsumerListener {

    /**
     * Called after the consumer shown by a page has been updated.
     */
    void consumerUpdated();
}
